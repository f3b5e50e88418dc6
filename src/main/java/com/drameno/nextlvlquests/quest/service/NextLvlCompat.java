/*
 * Reads a player's class level and class id and grants class XP through another mod's
 * capabilities. These capabilities are looked up by class name the first time a player method
 * needs them, then cached in static fields. The public methods fall back to 0, "none" or no change
 * when the classes, fields, methods or capability cannot be found or a lookup fails. Granting XP
 * turns a percent of the XP still needed for the next level into points, then calls that mod's
 * syncClassProgress for the player.
 */
package com.drameno.nextlvlquests.quest.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

// Talks to the NextLvl mod through reflection so it stays an optional dependency
public final class NextLvlCompat {
    /**
     * Resolved with Class.forName; if one name in a group fails to load, that group's whole
     * feature set stays off.
     */
    private static final String CLASS_PROGRESS_INTERFACE = "com.drameno.nextlvl.progression.capability.IClassProgress";
    private static final String PLAYER_CLASS_INTERFACE = "com.drameno.nextlvl.playerclass.capability.IPlayerClass";
    private static final String PLAYER_CLASS_ID_TYPE = "com.drameno.nextlvl.playerclass.api.PlayerClassId";
    private static final String PLAYER_DATA_SYNC = "com.drameno.nextlvl.sync.PlayerDataSync";

    /**
     * Filled once by initializeReflection; null means the class-progress side is unavailable.
     */
    private static Capability<?> cachedProgressCapability;
    private static Method cachedGetLevel;
    private static Method cachedGetXpToNextLevel;
    private static Method cachedAddXp;
    private static Method cachedSyncClassProgress;
    private static Capability<?> cachedPlayerClassCapability;
    private static Method cachedGetPlayerClass;
    private static Method cachedGetNetworkId;
    /**
     * Set before the first lookup, so a failed lookup is not retried for the rest of the run.
     */
    private static boolean reflectionTried;

    private NextLvlCompat() {
    }

    public static int getClassLevel(ServerPlayer player) {
        Object progress = getClassProgress(player);
        if (progress == null || cachedGetLevel == null) {
            return 0;
        }

        try {
            Object raw = cachedGetLevel.invoke(progress);
            // Non-Integer results count as 0, and negative levels are clamped to 0.
            return raw instanceof Integer value ? Math.max(0, value) : 0;
        } catch (ReflectiveOperationException ignored) {
            return 0;
        }
    }

    public static String getPlayerClassId(ServerPlayer player) {
        Object playerClass = getPlayerClass(player);
        if (playerClass == null || cachedGetPlayerClass == null) {
            return "none";
        }

        try {
            Object classId = cachedGetPlayerClass.invoke(playerClass);
            if (classId == null) {
                return "none";
            }
            // A non-blank getNetworkId result is preferred; otherwise the value's toString is
            // lowercased, so a value printing as "Mage" gives "mage".
            if (cachedGetNetworkId != null) {
                Object raw = cachedGetNetworkId.invoke(classId);
                if (raw instanceof String networkId && !networkId.isBlank()) {
                    return networkId;
                }
            }
            return classId.toString().toLowerCase(Locale.ROOT);
        } catch (ReflectiveOperationException ignored) {
            return "none";
        }
    }

    public static void addClassXpPercent(ServerPlayer player, float percent) {
        // Non-positive percents grant nothing, and no capability lookup happens for them.
        if (percent <= 0.0F) {
            return;
        }

        Object progress = getClassProgress(player);
        if (progress == null || cachedGetXpToNextLevel == null || cachedAddXp == null) {
            return;
        }

        try {
            Object rawXpToNext = cachedGetXpToNextLevel.invoke(progress);
            // A missing, non-Integer or non-positive requirement means no XP is granted.
            if (!(rawXpToNext instanceof Integer xpToNextLevel) || xpToNextLevel <= 0) {
                return;
            }

            // A rounded share of the XP still needed, with a minimum of 1: 6% of 250 is 15, and
            // 0.1% of 100 rounds to 0 and is raised to 1.
            int amount = Math.max(1, Math.round(xpToNextLevel * (percent / 100.0F)));
            cachedAddXp.invoke(progress, amount);
            // Reached only after addXp returns normally, so a failed grant triggers no sync.
            syncClassProgress(player);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Null when the capability type is unknown or the player has no such capability attached.
     */
    private static Object getClassProgress(ServerPlayer player) {
        initializeReflection();
        if (cachedProgressCapability == null) {
            return null;
        }

        try {
            // The capability's type parameter is unknown at compile time, hence the raw casts; any
            // Throwable from the lookup is treated as no capability.
            @SuppressWarnings("unchecked")
            LazyOptional<Object> optional = (LazyOptional<Object>) (LazyOptional<?>) player.getCapability((Capability) cachedProgressCapability);
            return optional.orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object getPlayerClass(ServerPlayer player) {
        initializeReflection();
        if (cachedPlayerClassCapability == null) {
            return null;
        }

        try {
            @SuppressWarnings("unchecked")
            LazyOptional<Object> optional = (LazyOptional<Object>) (LazyOptional<?>) player.getCapability((Capability) cachedPlayerClassCapability);
            return optional.orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void syncClassProgress(ServerPlayer player) {
        initializeReflection();
        if (cachedSyncClassProgress == null) {
            return;
        }

        try {
            cachedSyncClassProgress.invoke(null, player);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * The two try blocks are independent, so a missing player-class API leaves class progress
     * working, and the reverse. Within a group, a failure resets fields that were already set, so
     * a missing sync class also disables level reads and XP grants.
     */
    private static void initializeReflection() {
        if (reflectionTried) {
            return;
        }
        reflectionTried = true;

        try {
            Class<?> progressInterface = Class.forName(CLASS_PROGRESS_INTERFACE);
            Field capabilityField = progressInterface.getField("CLASS_PROGRESS_CAP");
            cachedProgressCapability = (Capability<?>) capabilityField.get(null);

            cachedGetLevel = progressInterface.getMethod("getLevel");
            cachedGetXpToNextLevel = progressInterface.getMethod("getXpToNextLevel");
            cachedAddXp = progressInterface.getMethod("addXp", int.class);

            Class<?> syncClass = Class.forName(PLAYER_DATA_SYNC);
            cachedSyncClassProgress = syncClass.getMethod("syncClassProgress", ServerPlayer.class);
        } catch (ReflectiveOperationException ignored) {
            cachedProgressCapability = null;
            cachedGetLevel = null;
            cachedGetXpToNextLevel = null;
            cachedAddXp = null;
            cachedSyncClassProgress = null;
        }

        try {
            Class<?> playerClassInterface = Class.forName(PLAYER_CLASS_INTERFACE);
            Field capabilityField = playerClassInterface.getField("PLAYER_CLASS_CAP");
            cachedPlayerClassCapability = (Capability<?>) capabilityField.get(null);
            cachedGetPlayerClass = playerClassInterface.getMethod("getPlayerClass");

            Class<?> playerClassIdType = Class.forName(PLAYER_CLASS_ID_TYPE);
            cachedGetNetworkId = playerClassIdType.getMethod("getNetworkId");
        } catch (ReflectiveOperationException ignored) {
            cachedPlayerClassCapability = null;
            cachedGetPlayerClass = null;
            cachedGetNetworkId = null;
        }
    }
}
