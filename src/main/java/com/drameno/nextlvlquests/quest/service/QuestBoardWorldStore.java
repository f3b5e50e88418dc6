/*
 * Keeps the quest boards of one world, each keyed by a long taken from the board's block position,
 * and saves them as an NBT list of board compounds. The player-facing entry points
 * getOrCreateAndMaybeGenerate and forceGenerate first resolve or create the snapshot. When a
 * refresh is due or forced, they rebuild the untaken slots locally from QuestTemplateCatalog, then
 * may start an asynchronous AI generation whose result is merged back through the player's
 * m_20194_() executor. Every merge keeps cards that this player or any online player has ACTIVE or
 * COMPLETED, and refills other slots tier by tier from generated cards and then local fallback
 * cards. A static set shared by all stores stops two generations for one board key from running at
 * once, and older saves that lack newer tags are upgraded in load, readQuest and getOrCreate.
 */
package com.drameno.nextlvlquests.quest.service;

import com.drameno.nextlvlquests.network.ModMessages;
import com.drameno.nextlvlquests.network.packet.SyncQuestBoardStatePacket;
import com.drameno.nextlvlquests.quest.ai.QuestAiService;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;
import com.drameno.nextlvlquests.quest.data.QuestTier;
import com.drameno.nextlvlquests.quest.data.QuestType;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public class QuestBoardWorldStore extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "nextlvl_quests_quest_boards";
    private static final String BOARDS_TAG = "boards";
    private static final String BOARD_KEY_TAG = "board_key";
    private static final String QUESTS_TAG = "quests";
    private static final String AI_GENERATED_TAG = "ai_generated";
    private static final String NEXT_REFRESH_DAY_TIME_TAG = "next_refresh_day_time";
    /**
     * Static and concurrent because keys are added on the calling thread and removed in the async
     * callback; add returning false means a generation for that board key is already running, in
     * any level's store.
     */
    private static final Set<Long> GENERATION_IN_FLIGHT = ConcurrentHashMap.newKeySet();

    /**
     * Board key to its current snapshot; load fills it directly and m_7176_ writes all of it back.
     */
    private final Map<Long, QuestBoardSnapshot> boards = new HashMap<>();

    /**
     * Passes load, the no-argument constructor and DATA_NAME to m_164861_, so callers get the
     * store kept by that level under DATA_NAME.
     */
    public static QuestBoardWorldStore get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                QuestBoardWorldStore::load,
                QuestBoardWorldStore::new,
                DATA_NAME
        );
    }

    /**
     * A missing board gets a default snapshot built from the level's m_46468_ value. An existing
     * one is upgraded only if its flag or schedule would change, so plain reads do not call
     * m_77762_.
     */
    public QuestBoardSnapshot getOrCreate(ServerLevel level, BlockPos boardPos) {
        long boardKey = boardPos.m_121878_();
        QuestBoardSnapshot existing = boards.get(boardKey);
        if (existing == null) {
            existing = QuestBoardSnapshot.createDefaultForBoard(boardKey, level.m_46468_());
            boards.put(boardKey, existing);
            m_77762_();
            return existing;
        }

        // Example: a stored board with the flag false but one card id such as "42_r24000_1" fails
        // legacyIsDefaultBoard, so it is rewritten with aiGenerated true.
        boolean aiGenerated = existing.aiGenerated() || !legacyIsDefaultBoard(boardKey, existing.quests());
        // A schedule of 0 or less, which load leaves when the tag is missing, is replaced by a
        // default computed from the current m_46468_ value.
        long nextRefreshDayTime = existing.nextRefreshDayTime() > 0L
                ? existing.nextRefreshDayTime()
                : QuestBoardSnapshot.defaultNextRefreshDayTime(level.m_46468_());
        if (aiGenerated != existing.aiGenerated() || nextRefreshDayTime != existing.nextRefreshDayTime()) {
            existing = existing.withRefreshSchedule(aiGenerated, nextRefreshDayTime);
            boards.put(boardKey, existing);
            m_77762_();
        }

        return existing;
    }

    /**
     * Returns the board as it stands after any local refresh. An AI result arrives later, only
     * through the sync packet sent from startGeneration. refreshDue can only be true for boards
     * already flagged aiGenerated.
     */
    public QuestBoardSnapshot getOrCreateAndMaybeGenerate(ServerPlayer player, BlockPos boardPos) {
        ServerLevel level = player.m_284548_();
        QuestBoardSnapshot current = getOrCreate(level, boardPos);
        long boardKey = boardPos.m_121878_();
        boolean aiEnabled = QuestAiService.enabled();
        boolean defaultBoard = !current.aiGenerated();
        boolean refreshDue = current.aiGenerated() && current.isRefreshDue(level.m_46468_());
        LOGGER.info(
                "Quest board state resolved: boardKey={}, pos={}, player={}, aiEnabled={}, defaultBoard={}, questCount={}",
                Long.toUnsignedString(boardKey),
                boardPos,
                player.m_36316_().getName(),
                aiEnabled,
                defaultBoard,
                current.quests().size()
        );
        // The local refresh runs before the AI check, so a due board is still rebuilt from the
        // catalog when no endpoint is configured. The merge gives it a new nextRefreshDayTime and
        // sets aiGenerated.
        if (refreshDue) {
            current = applyLocalRefresh(player, boardPos, current, level.m_46468_(), true);
        }
        if (!aiEnabled) {
            LOGGER.warn("Skipping Quest AI generation because AI endpoint is not configured. "
                    + "Set NEXTLVL_QUESTS_AI_URL env var or nextlvl.quests.ai.url system property.");
            return current;
        }

        // add both tests and claims the key, and short-circuiting means it is only tried for
        // default or due boards. The else branch only logs and never claims.
        if ((defaultBoard || refreshDue) && GENERATION_IN_FLIGHT.add(boardKey)) {
            LOGGER.info(
                    "Starting Quest AI generation: boardKey={}, pos={}, player={}",
                    Long.toUnsignedString(boardKey),
                    boardPos,
                    player.m_36316_().getName()
            );
            startGeneration(player, boardPos, boardKey);
        } else if (GENERATION_IN_FLIGHT.contains(boardKey)) {
            LOGGER.info(
                    "Skipping Quest AI generation because generation is already in flight: boardKey={}, pos={}",
                    Long.toUnsignedString(boardKey),
                    boardPos
            );
        }
        return current;
    }

    /**
     * Always performs a local refresh, due or not, before touching the AI. The result is true when
     * AI is disabled or a generation starts, and false only when one is already in flight for this
     * key. The local refresh has still been applied and synced in that case.
     */
    public boolean forceGenerate(ServerPlayer player, BlockPos boardPos) {
        ServerLevel level = player.m_284548_();
        QuestBoardSnapshot current = getOrCreate(level, boardPos);
        applyLocalRefresh(player, boardPos, current, level.m_46468_(), true);
        long boardKey = boardPos.m_121878_();
        if (!QuestAiService.enabled()) {
            return true;
        }
        if (!GENERATION_IN_FLIGHT.add(boardKey)) {
            return false;
        }

        LOGGER.info(
                "Starting forced Quest AI generation: boardKey={}, pos={}, player={}",
                Long.toUnsignedString(boardKey),
                boardPos,
                player.m_36316_().getName()
        );
        startGeneration(player, boardPos, boardKey);
        return true;
    }

    /**
     * boardLevel is captured now, before the async step, so the result is applied to the level
     * holding the board. Exceptions from generateBoard become null, so thenAccept runs for every
     * outcome and frees the key.
     */
    private void startGeneration(ServerPlayer player, BlockPos boardPos, long boardKey) {
        ServerLevel boardLevel = player.m_284548_();
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return QuestAiService.generateBoard(boardKey, player);
                    } catch (Exception exception) {
                        LOGGER.error(
                                "Quest AI generation failed: boardKey={}, pos={}, player={}, message={}",
                                Long.toUnsignedString(boardKey),
                                boardPos,
                                player.m_36316_().getName(),
                                exception.getMessage(),
                                exception
                        );
                        return null;
                    }
                })
                .thenAccept(generated -> {
                    // The key is released before validation, so a null result or a departed player
                    // does not leave the board blocked from later generation.
                    GENERATION_IN_FLIGHT.remove(boardKey);
                    // When the result is null, m_6084_() is false or m_20194_() is null, the
                    // stored board is left as it is.
                    if (generated == null || !player.m_6084_() || player.m_20194_() == null) {
                        LOGGER.warn(
                                "Keeping current board because AI generation did not produce a valid board: boardKey={}, pos={}, player={}",
                                Long.toUnsignedString(boardKey),
                                boardPos,
                                player.m_36316_().getName()
                        );
                        return;
                    }

                    // The merge and every store write run as a task handed to m_20194_().execute,
                    // not on the async callback thread.
                    player.m_20194_().execute(() -> {
                        // The board's own level, not the player's current one: the player may
                        // have changed dimension while generation was running.
                        QuestBoardWorldStore boardStore = QuestBoardWorldStore.get(boardLevel);
                        // The board is read again at apply time because a local refresh or taken
                        // quests may have changed it while generation ran; the merge then sees
                        // current statuses.
                        QuestBoardSnapshot current = boardStore.getOrCreate(boardLevel, boardPos);
                        // The refresh schedule restarts from the board level's current m_46468_
                        // value, not from when generation began.
                        long nextRefreshDayTime = QuestBoardSnapshot.defaultNextRefreshDayTime(boardLevel.m_46468_());
                        QuestBoardSnapshot merged = mergeBoardPreservingTakenQuests(player, current, generated, nextRefreshDayTime, boardLevel.m_46468_());
                        boardStore.setBoard(boardPos, merged);
                        // pruneUnknownQuestIds is given the store after setBoard, so the store it
                        // sees already holds the merged board; progress is refreshed before
                        // statuses and progress are read for the packet.
                        PlayerQuestStateStore.pruneUnknownQuestIds(player, boardStore);
                        PlayerQuestStateStore.migrateLegacyIds(player, merged);
                        QuestProgressLogic.refreshDynamicProgress(player);
                        ModMessages.sendToPlayer(player, new SyncQuestBoardStatePacket(
                                boardPos,
                                merged,
                                PlayerQuestStateStore.readStatuses(player),
                                PlayerQuestStateStore.readProgress(player)
                        ));
                        ActiveQuestOverlayService.sync(player);
                        LOGGER.info(
                                "Replaced current board with AI-generated board: boardKey={}, pos={}, player={}",
                                Long.toUnsignedString(boardKey),
                                boardPos,
                                player.m_36316_().getName()
                        );
                    });
                });
    }

    /**
     * Builds a catalog board seeded by currentDayTime and merges it into the current board,
     * keeping taken cards. The merged board is stored in this store and returned; both callers
     * here pass syncToPlayer as true.
     */
    private QuestBoardSnapshot applyLocalRefresh(
            ServerPlayer player,
            BlockPos boardPos,
            QuestBoardSnapshot current,
            long currentDayTime,
            boolean syncToPlayer
    ) {
        long nextRefreshDayTime = QuestBoardSnapshot.defaultNextRefreshDayTime(currentDayTime);
        // Because currentDayTime is the seed, the same board asked at the same time picks the same
        // templates for a given catalog order, while a later time usually shifts the picks.
        QuestBoardSnapshot generated = createLocalGeneratedSnapshot(current.boardKey(), current, player, currentDayTime);
        QuestBoardSnapshot merged = mergeBoardPreservingTakenQuests(player, current, generated, nextRefreshDayTime, currentDayTime);
        setBoard(boardPos, merged);
        PlayerQuestStateStore.pruneUnknownQuestIds(player, this);
        PlayerQuestStateStore.migrateLegacyIds(player, merged);
        QuestProgressLogic.refreshDynamicProgress(player);
        if (syncToPlayer) {
            ModMessages.sendToPlayer(player, new SyncQuestBoardStatePacket(
                    boardPos,
                    merged,
                    PlayerQuestStateStore.readStatuses(player),
                    PlayerQuestStateStore.readProgress(player)
            ));
            ActiveQuestOverlayService.sync(player);
        }
        return merged;
    }

    /**
     * Produces up to three cards per tier. variedTargetCount switches over exactly EASY, MEDIUM
     * and HARD, so this is at most nine. The snapshot is flagged true with a schedule of 0, since
     * callers pass it to mergeBoardPreservingTakenQuests, which sets the real schedule.
     */
    private QuestBoardSnapshot createLocalGeneratedSnapshot(
            long boardKey,
            QuestBoardSnapshot current,
            ServerPlayer player,
            long seed
    ) {
        // A player's recorded status overrides the status stored on the card, so a card is treated
        // as active when this player has it ACTIVE.
        Map<String, QuestStatus> statuses = PlayerQuestStateStore.readStatuses(player);
        Set<String> preservedActiveTemplates = new HashSet<>();
        Set<String> currentTemplates = new HashSet<>();
        for (QuestCard card : current.quests()) {
            currentTemplates.add(card.templateKey());
            QuestStatus status = statuses.getOrDefault(card.id(), card.status());
            if (status == QuestStatus.ACTIVE) {
                preservedActiveTemplates.add(card.templateKey());
            }
        }

        List<QuestCard> generatedQuests = new ArrayList<>(9);
        int globalIndex = 0;
        for (QuestTier tier : QuestTier.values()) {
            List<QuestTemplateCatalog.QuestTemplate> pool = new ArrayList<>(QuestTemplateCatalog.byTier(tier));
            if (pool.isEmpty()) {
                continue;
            }
            // Example: boardKey 10, seed 3, tier ordinal 1 and a pool of 5 give 10^3=9, 9^131=138,
            // and 138%5=3, so the pool is rotated to start at its fourth template. floorMod keeps
            // a negative XOR result within 0..size-1.
            int startIndex = Math.floorMod((int) ((boardKey ^ seed ^ (tier.ordinal() * 131L)) % pool.size()), pool.size());
            rotate(pool, startIndex);
            List<QuestTemplateCatalog.QuestTemplate> chosen = new ArrayList<>();
            // The three passes relax step by step. The first skips active templates and every
            // template already on the board, the second allows board templates that are not
            // active, and the third allows anything. Example: pool A,B,C,D with A and B on the
            // board and A active gives C and D, then B.
            fillTemplateSelection(chosen, pool, preservedActiveTemplates, currentTemplates, 3);
            fillTemplateSelection(chosen, pool, preservedActiveTemplates, Collections.emptySet(), 3);
            fillTemplateSelection(chosen, pool, Collections.emptySet(), Collections.emptySet(), 3);
            for (int i = 0; i < Math.min(3, chosen.size()); i++) {
                QuestTemplateCatalog.QuestTemplate template = chosen.get(i);
                // The card seed varies with i, the position within its tier, while globalIndex
                // counts across all tiers and ends up in the card id.
                generatedQuests.add(createQuestCard(boardKey, template, tier, globalIndex++, seed + i * 17L));
            }
        }
        return new QuestBoardSnapshot(boardKey, List.copyOf(generatedQuests), true, 0L);
    }

    /**
     * Appends templates in pool order until chosen reaches targetSize, skipping keys already
     * chosen or found in either exclusion set. Calling it again with looser sets tops up the same
     * list without duplicates.
     */
    private void fillTemplateSelection(
            List<QuestTemplateCatalog.QuestTemplate> chosen,
            List<QuestTemplateCatalog.QuestTemplate> pool,
            Set<String> excludedTemplates,
            Set<String> fallbackExcluded,
            int targetSize
    ) {
        Set<String> chosenKeys = new HashSet<>();
        for (QuestTemplateCatalog.QuestTemplate template : chosen) {
            chosenKeys.add(template.key());
        }
        for (QuestTemplateCatalog.QuestTemplate template : pool) {
            if (chosen.size() >= targetSize) {
                return;
            }
            if (chosenKeys.contains(template.key())) {
                continue;
            }
            if (excludedTemplates.contains(template.key()) || fallbackExcluded.contains(template.key())) {
                continue;
            }
            chosen.add(template);
            chosenKeys.add(template.key());
        }
    }

    private QuestBoardSnapshot mergeBoardPreservingTakenQuests(
            ServerPlayer player,
            QuestBoardSnapshot current,
            QuestBoardSnapshot generated,
            long nextRefreshDayTime,
            long refreshSeed
    ) {
        // Only ACTIVE or COMPLETED entries from other players are copied in, so another player's
        // AVAILABLE status never hides this player's own entry.
        Map<String, QuestStatus> statuses = PlayerQuestStateStore.readStatuses(player);
        // Quests that any other online player has taken are kept as well.
        for (ServerPlayer other : player.m_20194_().m_6846_().m_11314_()) {
            PlayerQuestStateStore.readStatuses(other).forEach((id, status) -> {
                if (status == QuestStatus.ACTIVE || status == QuestStatus.COMPLETED) {
                    statuses.put(id, status);
                }
            });
        }
        List<QuestCard> currentQuests = current.quests();
        List<QuestCard> generatedQuests = generated.quests();
        // One queue per tier is created up front, so get never returns null in the loops below. AI
        // cards are queued before local fallback cards, so they are preferred.
        EnumMap<QuestTier, ArrayDeque<QuestCard>> replacementPoolsByTier = new EnumMap<>(QuestTier.class);
        Set<String> excludedTemplateKeys = new HashSet<>();
        for (QuestTier tier : QuestTier.values()) {
            replacementPoolsByTier.put(tier, new ArrayDeque<>());
        }
        // Template keys of taken (active or completed) quests are collected so no replacement card
        // can duplicate a quest a player is currently doing.
        for (QuestCard activeCard : currentQuests) {
            QuestStatus status = statuses.getOrDefault(activeCard.id(), activeCard.status());
            if ((status == QuestStatus.ACTIVE || status == QuestStatus.COMPLETED) && activeCard.templateKey() != null && !activeCard.templateKey().isBlank()) {
                excludedTemplateKeys.add(activeCard.templateKey());
            }
        }
        // Generated cards that reuse a taken template never enter a queue, so a replacement cannot
        // duplicate a quest still held.
        for (QuestCard generatedCard : generatedQuests) {
            if (excludedTemplateKeys.contains(generatedCard.templateKey())) {
                continue;
            }
            replacementPoolsByTier.get(generatedCard.tier()).addLast(generatedCard);
        }

        // The fallback board uses refreshSeed + 97, so when the generated board is itself a local
        // one with the same seed, the fallback rotation differs. Its cards fill queues that the
        // generated board left short, skipping templates already queued in that tier.
        QuestBoardSnapshot fallbackBoard = createLocalGeneratedSnapshot(current.boardKey(), current, player, refreshSeed + 97L);
        for (QuestCard fallbackCard : fallbackBoard.quests()) {
            if (excludedTemplateKeys.contains(fallbackCard.templateKey())) {
                continue;
            }
            ArrayDeque<QuestCard> pool = replacementPoolsByTier.get(fallbackCard.tier());
            boolean alreadyQueued = false;
            for (QuestCard queued : pool) {
                if (queued.templateKey().equals(fallbackCard.templateKey())) {
                    alreadyQueued = true;
                    break;
                }
            }
            if (!alreadyQueued) {
                pool.addLast(fallbackCard);
            }
        }

        List<QuestCard> mergedQuests = new ArrayList<>(currentQuests.size());
        boolean changed = false;
        // Slot order and board size follow the current board; only slots not taken are refilled,
        // each from the queue of its own tier.
        for (int i = 0; i < currentQuests.size(); i++) {
            QuestCard currentQuest = currentQuests.get(i);
            QuestStatus status = statuses.getOrDefault(currentQuest.id(), currentQuest.status());
            if (status == QuestStatus.ACTIVE || status == QuestStatus.COMPLETED) {
                mergedQuests.add(currentQuest);
                continue;
            }

            ArrayDeque<QuestCard> deque = replacementPoolsByTier.get(currentQuest.tier());
            QuestCard replacement = pollReplacement(deque, currentQuest.templateKey());
            if (replacement != null) {
                // The replacement gets a new slot id. Example: board key 42, nextRefreshDayTime
                // 24000 and slot 0 give "42_r24000_1", and this "_r" marker makes
                // legacyIsDefaultBoard treat the board as not default.
                mergedQuests.add(withSlotId(current.boardKey(), replacement, i, nextRefreshDayTime));
                // Only a different template, target count or reward (beyond 0.001) counts as a
                // change; a new id alone does not.
                changed = changed
                        || !replacement.templateKey().equals(currentQuest.templateKey())
                        || replacement.targetCount() != currentQuest.targetCount()
                        || Math.abs(replacement.xpPercent() - currentQuest.xpPercent()) > 0.001D;
            } else {
                mergedQuests.add(currentQuest);
            }
        }
        // An unchanged AI board keeps its existing cards and ids and only gets a new schedule. A
        // default board is always rewritten with the merged list and flagged aiGenerated.
        if (!changed && current.aiGenerated()) {
            return current.withRefreshSchedule(true, nextRefreshDayTime);
        }
        return current.withQuests(mergedQuests, true, nextRefreshDayTime);
    }

    /**
     * Polls each queued card at most once, returning the first whose template differs from the
     * slot's current one and sending same-template cards to the back. If all share it, the first
     * card examined is removed and returned. Example: [A,B] with current A returns B and leaves
     * [A]; an empty or null deque gives null.
     */
    private QuestCard pollReplacement(ArrayDeque<QuestCard> deque, String currentTemplateKey) {
        if (deque == null || deque.isEmpty()) {
            return null;
        }
        QuestCard fallback = null;
        int examined = deque.size();
        for (int i = 0; i < examined; i++) {
            QuestCard candidate = deque.pollFirst();
            if (candidate == null) {
                break;
            }
            if (fallback == null) {
                fallback = candidate;
            }
            if (!candidate.templateKey().equals(currentTemplateKey)) {
                return candidate;
            }
            deque.addLast(candidate);
        }
        if (fallback != null) {
            deque.remove(fallback);
        }
        return fallback;
    }

    /**
     * Copies every field but the id and status; status becomes AVAILABLE and the slot number in
     * the id is 1-based.
     */
    private QuestCard withSlotId(long boardKey, QuestCard quest, int slotIndex, long refreshSeed) {
        String id = Long.toUnsignedString(boardKey) + "_r" + refreshSeed + "_" + (slotIndex + 1);
        return new QuestCard(
                id,
                quest.templateKey(),
                quest.tier(),
                quest.type(),
                quest.titleRu(),
                quest.titleEn(),
                quest.descriptionRu(),
                quest.descriptionEn(),
                quest.xpPercent(),
                QuestStatus.AVAILABLE,
                quest.targetId(),
                quest.targetCount()
        );
    }

    /**
     * The id has the form "<unsigned boardKey>_local_<seed>_<index+1>". The target count is
     * computed first because both the reward hash and the descriptions use it.
     */
    private QuestCard createQuestCard(
            long boardKey,
            QuestTemplateCatalog.QuestTemplate template,
            QuestTier tier,
            int index,
            long seed
    ) {
        int variedTargetCount = variedTargetCount(template, seed, index);
        double variedReward = variedReward(template, seed, index, variedTargetCount);
        return new QuestCard(
                Long.toUnsignedString(boardKey) + "_local_" + seed + "_" + (index + 1),
                template.key(),
                tier,
                template.type(),
                localTitleRu(template),
                localTitleEn(template),
                conciseDescriptionRu(template, variedTargetCount),
                conciseDescriptionEn(template, variedTargetCount),
                variedReward,
                QuestStatus.AVAILABLE,
                template.targetKey(),
                variedTargetCount
        );
    }

    /**
     * CLASS_LEVEL keeps the template count. Other types shift the base by raw in -2..2 steps, with
     * the step a tier fraction of base and at least 1. Example: EASY base 12 gives step 2, so
     * counts 8..16; base 3 gives step 1, and a result below 1 is raised to 1. The step uses
     * template.tier(), not the tier argument.
     */
    private int variedTargetCount(QuestTemplateCatalog.QuestTemplate template, long seed, int index) {
        if (template.type() == QuestType.CLASS_LEVEL) {
            return template.targetCount();
        }

        int base = Math.max(1, template.targetCount());
        int raw = Math.floorMod((int) (seed + (index * 31L) + template.key().hashCode()), 5) - 2;
        int step = switch (template.tier()) {
            case EASY -> Math.max(1, base / 6);
            case MEDIUM -> Math.max(1, base / 5);
            case HARD -> Math.max(1, base / 4);
        };
        return Math.max(1, base + raw * step);
    }

    private double variedReward(QuestTemplateCatalog.QuestTemplate template, long seed, int index, int targetCount) {
        // Shifts bind tighter than XOR, so the index and count are shifted before being mixed into
        // the hash.
        long hash = Math.abs(seed ^ template.key().hashCode() ^ (long) index << 18 ^ (long) targetCount << 7);
        // span has a floor of 0.5, so a template with equal min and max still gives rewards
        // between min and min+0.5.
        double span = Math.max(0.5D, template.maxXp() - template.minXp());
        double ratio = (hash % 1000L) / 999.0D;
        // Example: min 2.0, max 4.0 and hash%1000 = 499 give ratio 0.4995, 2.999, then
        // round(29.99)/10 = 3.0; rounding keeps one decimal place.
        return Math.round((template.minXp() + span * ratio) * 10.0D) / 10.0D;
    }

    /**
     * The title depends only on the quest type, so every card of one type has the same local
     * title.
     */
    private String localTitleRu(QuestTemplateCatalog.QuestTemplate template) {
        return switch (template.type()) {
            case KILL_MOB -> "Охота";
            case COLLECT_ITEM -> "Сбор";
            case BREAK_BLOCK -> "Добыча";
            case CLASS_LEVEL -> "Рост класса";
        };
    }

    private String localTitleEn(QuestTemplateCatalog.QuestTemplate template) {
        return switch (template.type()) {
            case KILL_MOB -> "Hunt";
            case COLLECT_ITEM -> "Collection";
            case BREAK_BLOCK -> "Mining";
            case CLASS_LEVEL -> "Class Growth";
        };
    }

    /**
     * The varied count is placed in the text, so it matches targetCount; CLASS_LEVEL uses the
     * template's objectiveRu unchanged and ignores count.
     */
    private String conciseDescriptionRu(QuestTemplateCatalog.QuestTemplate template, int count) {
        return switch (template.type()) {
            case KILL_MOB -> "Убей " + count + " " + prettyTargetRu(template.targetKey(), template.type());
            case COLLECT_ITEM -> "Собери " + count + " " + prettyTargetRu(template.targetKey(), template.type());
            case BREAK_BLOCK -> "Добудь " + count + " " + prettyTargetRu(template.targetKey(), template.type());
            case CLASS_LEVEL -> template.objectiveRu();
        };
    }

    /**
     * Same layout as conciseDescriptionRu: a verb, the varied count and the English target name,
     * or objectiveEn for CLASS_LEVEL.
     */
    private String conciseDescriptionEn(QuestTemplateCatalog.QuestTemplate template, int count) {
        return switch (template.type()) {
            case KILL_MOB -> "Kill " + count + " " + prettyTargetEn(template.targetKey(), template.type());
            case COLLECT_ITEM -> "Collect " + count + " " + prettyTargetEn(template.targetKey(), template.type());
            case BREAK_BLOCK -> "Mine " + count + " " + prettyTargetEn(template.targetKey(), template.type());
            case CLASS_LEVEL -> template.objectiveEn();
        };
    }

    /**
     * Gives phrasing to follow a number for known target keys; any other key falls back to a
     * generic word chosen by quest type.
     */
    private String prettyTargetRu(String targetKey, QuestType type) {
        return switch (targetKey) {
            case "minecraft:zombie" -> "зомби";
            case "minecraft:spider" -> "пауков";
            case "minecraft:skeleton" -> "скелетов";
            case "minecraft:creeper" -> "криперов";
            case "minecraft:enderman" -> "эндерменов";
            case "minecraft:feather" -> "перьев";
            case "minecraft:rotten_flesh" -> "гнилой плоти";
            case "minecraft:oak_log" -> "дубовых брёвен";
            case "minecraft:birch_log" -> "берёзовых брёвен";
            case "minecraft:spruce_log" -> "еловых брёвен";
            case "minecraft:stone" -> "камня";
            case "minecraft:coal_ore" -> "угольной руды";
            case "minecraft:iron_ore" -> "железной руды";
            case "minecraft:copper_ore" -> "медной руды";
            case "minecraft:redstone_ore" -> "редстоуновой руды";
            case "minecraft:gold_ore" -> "золотой руды";
            case "minecraft:diamond_ore" -> "алмазной руды";
            case "minecraft:nether_quartz_ore" -> "кварцевой руды Незера";
            case "minecraft:obsidian" -> "обсидиана";
            case "minecraft:arrow" -> "стрел";
            case "minecraft:bone" -> "костей";
            case "minecraft:redstone" -> "редстоуна";
            case "minecraft:lapis_lazuli" -> "лазурита";
            case "minecraft:salmon" -> "лососей";
            case "minecraft:quartz" -> "кварца";
            case "minecraft:wheat" -> "пшеницы";
            case "minecraft:sugar_cane" -> "сахарного тростника";
            case "minecraft:pumpkin" -> "тыкв";
            case "minecraft:leather" -> "кожи";
            case "minecraft:string" -> "нити";
            case "minecraft:gunpowder" -> "пороха";
            case "minecraft:ender_pearl" -> "эндер-жемчугов";
            case "minecraft:slime_ball" -> "сгустков слизи";
            case "minecraft:blaze_rod" -> "огненных стержней";
            case "any_hostile" -> "враждебных мобов";
            case "class_level" -> "уровней класса";
            default -> type == QuestType.KILL_MOB ? "целей" : "ресурсов";
        };
    }

    /**
     * Any key not listed becomes "targets" for KILL_MOB and "resources" for every other type.
     */
    private String prettyTargetEn(String targetKey, QuestType type) {
        return switch (targetKey) {
            case "minecraft:zombie" -> "zombies";
            case "minecraft:spider" -> "spiders";
            case "minecraft:skeleton" -> "skeletons";
            case "minecraft:creeper" -> "creepers";
            case "minecraft:enderman" -> "endermen";
            case "minecraft:feather" -> "feathers";
            case "minecraft:rotten_flesh" -> "rotten flesh";
            case "minecraft:oak_log" -> "oak logs";
            case "minecraft:birch_log" -> "birch logs";
            case "minecraft:spruce_log" -> "spruce logs";
            case "minecraft:stone" -> "stone blocks";
            case "minecraft:coal_ore" -> "coal ore blocks";
            case "minecraft:iron_ore" -> "iron ore blocks";
            case "minecraft:copper_ore" -> "copper ore blocks";
            case "minecraft:redstone_ore" -> "redstone ore blocks";
            case "minecraft:gold_ore" -> "gold ore blocks";
            case "minecraft:diamond_ore" -> "diamond ore blocks";
            case "minecraft:nether_quartz_ore" -> "nether quartz ore blocks";
            case "minecraft:obsidian" -> "obsidian blocks";
            case "minecraft:arrow" -> "arrows";
            case "minecraft:bone" -> "bones";
            case "minecraft:redstone" -> "redstone dust";
            case "minecraft:lapis_lazuli" -> "lapis lazuli";
            case "minecraft:salmon" -> "salmon";
            case "minecraft:quartz" -> "quartz";
            case "minecraft:wheat" -> "wheat";
            case "minecraft:sugar_cane" -> "sugar cane";
            case "minecraft:pumpkin" -> "pumpkins";
            case "minecraft:leather" -> "leather";
            case "minecraft:string" -> "string";
            case "minecraft:gunpowder" -> "gunpowder";
            case "minecraft:ender_pearl" -> "ender pearls";
            case "minecraft:slime_ball" -> "slime balls";
            case "minecraft:blaze_rod" -> "blaze rods";
            case "any_hostile" -> "hostile mobs";
            case "class_level" -> "class levels";
            default -> type == QuestType.KILL_MOB ? "targets" : "resources";
        };
    }

    /**
     * A negative distance rotates left, so the element at offset becomes first. Example: [A,B,C,D]
     * with offset 1 becomes [B,C,D,A].
     */
    private void rotate(List<QuestTemplateCatalog.QuestTemplate> pool, int offset) {
        if (pool.isEmpty() || offset == 0) {
            return;
        }
        Collections.rotate(pool, -offset);
    }

    /**
     * Replaces any snapshot under this key and calls m_77762_, as getOrCreate does after its own
     * writes.
     */
    public void setBoard(BlockPos boardPos, QuestBoardSnapshot snapshot) {
        boards.put(boardPos.m_121878_(), snapshot);
        m_77762_();
    }

    /**
     * Searches every board in HashMap order and returns the first card found with that id, or null
     * when no board holds it.
     */
    public QuestCard findQuestById(String questId) {
        for (QuestBoardSnapshot snapshot : boards.values()) {
            QuestCard found = snapshot.findById(questId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Entries that are not compounds are skipped, and quests that readQuest rejects are dropped,
     * not failing the whole load. Missing flags are inferred with legacyIsDefaultBoard, and a
     * missing schedule stays 0 until getOrCreate replaces it.
     */
    public static QuestBoardWorldStore load(CompoundTag tag) {
        QuestBoardWorldStore store = new QuestBoardWorldStore();
        // 10 = compound tag type
        ListTag boardsTag = tag.m_128437_(BOARDS_TAG, 10);
        for (Tag entry : boardsTag) {
            if (!(entry instanceof CompoundTag boardTag)) {
                continue;
            }

            long boardKey = boardTag.m_128454_(BOARD_KEY_TAG);
            ListTag questsTag = boardTag.m_128437_(QUESTS_TAG, 10);
            List<QuestCard> quests = new ArrayList<>();
            for (Tag questTag : questsTag) {
                if (!(questTag instanceof CompoundTag questCompound)) {
                    continue;
                }

                QuestCard card = readQuest(questCompound);
                if (card != null) {
                    quests.add(card);
                }
            }
            // 1 = byte tag type, 4 = long tag type
            boolean aiGenerated = boardTag.m_128425_(AI_GENERATED_TAG, 1)
                    ? boardTag.m_128471_(AI_GENERATED_TAG)
                    : !legacyIsDefaultBoard(boardKey, quests);
            long nextRefreshDayTime = boardTag.m_128425_(NEXT_REFRESH_DAY_TIME_TAG, 4)
                    ? boardTag.m_128454_(NEXT_REFRESH_DAY_TIME_TAG)
                    : 0L;
            store.boards.put(boardKey, new QuestBoardSnapshot(boardKey, List.copyOf(quests), aiGenerated, nextRefreshDayTime));
        }
        return store;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes every board with its key, flag, schedule and quests under the same tag names that
        // load reads.
        ListTag boardsTag = new ListTag();
        for (Map.Entry<Long, QuestBoardSnapshot> entry : boards.entrySet()) {
            CompoundTag boardTag = new CompoundTag();
            boardTag.m_128356_(BOARD_KEY_TAG, entry.getKey());
            boardTag.m_128379_(AI_GENERATED_TAG, entry.getValue().aiGenerated());
            boardTag.m_128356_(NEXT_REFRESH_DAY_TIME_TAG, entry.getValue().nextRefreshDayTime());
            ListTag questsTag = new ListTag();
            for (QuestCard quest : entry.getValue().quests()) {
                questsTag.add(writeQuest(quest));
            }
            boardTag.m_128365_(QUESTS_TAG, questsTag);
            boardsTag.add(boardTag);
        }
        tag.m_128365_(BOARDS_TAG, boardsTag);
        return tag;
    }

    /**
     * Enums are stored by name() so that readQuest can restore them with valueOf.
     */
    private static CompoundTag writeQuest(QuestCard quest) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", quest.id());
        tag.m_128359_("template_key", quest.templateKey());
        tag.m_128359_("tier", quest.tier().name());
        tag.m_128359_("type", quest.type().name());
        tag.m_128359_("title_ru", quest.titleRu());
        tag.m_128359_("title_en", quest.titleEn());
        tag.m_128359_("description_ru", quest.descriptionRu());
        tag.m_128359_("description_en", quest.descriptionEn());
        tag.m_128347_("xp_percent", quest.xpPercent());
        tag.m_128359_("status", quest.status().name());
        tag.m_128359_("target_id", quest.targetId());
        tag.m_128405_("target_count", quest.targetCount());
        return tag;
    }

    /**
     * Older entries without template_key get one from legacyTemplateKey on the id. Missing target
     * fields come from the catalog template, else "" and 1, and a stored target_count is raised to
     * at least 1. An unknown enum name makes valueOf throw IllegalArgumentException, so this
     * returns null and load drops the card.
     */
    private static QuestCard readQuest(CompoundTag tag) {
        try {
            // 8 = string tag type, 3 = int tag type
            String templateKey = tag.m_128425_("template_key", 8)
                    ? tag.m_128461_("template_key")
                    : legacyTemplateKey(tag.m_128461_("id"));
            QuestTemplateCatalog.QuestTemplate fallbackTemplate = QuestTemplateCatalog.get(templateKey);
            String targetId = tag.m_128425_("target_id", 8)
                    ? tag.m_128461_("target_id")
                    : (fallbackTemplate != null ? fallbackTemplate.targetKey() : "");
            int targetCount = tag.m_128425_("target_count", 3)
                    ? Math.max(1, tag.m_128451_("target_count"))
                    : (fallbackTemplate != null ? fallbackTemplate.targetCount() : 1);

            return new QuestCard(
                    tag.m_128461_("id"),
                    templateKey,
                    QuestTier.valueOf(tag.m_128461_("tier")),
                    QuestType.valueOf(tag.m_128461_("type")),
                    tag.m_128461_("title_ru"),
                    tag.m_128461_("title_en"),
                    tag.m_128461_("description_ru"),
                    tag.m_128461_("description_en"),
                    tag.m_128459_("xp_percent"),
                    QuestStatus.valueOf(tag.m_128461_("status")),
                    targetId,
                    targetCount
            );
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * True only when every id starts with "<unsigned key>_" and contains neither "_ai_" nor "_r".
     * For key 42, "42_3" passes and "42_r24000_1" fails; an empty list also counts as default,
     * since allMatch is true on no elements.
     */
    private static boolean legacyIsDefaultBoard(long boardKey, List<QuestCard> quests) {
        String prefix = Long.toUnsignedString(boardKey) + "_";
        return quests.stream().allMatch(q -> q.id().startsWith(prefix) && !q.id().contains("_ai_") && !q.id().contains("_r"));
    }

    /**
     * Takes the text after the first underscore and maps "1" to "9" to fixed template keys;
     * anything else is returned as is. Example: "42_4" gives "medium_skeleton_hunt", "42_custom"
     * gives "custom", and an id with no underscore, or ending in one, is returned whole.
     */
    private static String legacyTemplateKey(String id) {
        String suffix = id;
        int idx = id.indexOf('_');
        if (idx >= 0 && idx + 1 < id.length()) {
            suffix = id.substring(idx + 1);
        }
        return switch (suffix) {
            case "1" -> "easy_zombie_hunt";
            case "2" -> "easy_feather_gathering";
            case "3" -> "easy_coal_mining";
            case "4" -> "medium_skeleton_hunt";
            case "5" -> "medium_arrow_bundle";
            case "6" -> "medium_iron_mining";
            case "7" -> "hard_hostile_purge";
            case "8" -> "hard_string_collection";
            case "9" -> "hard_class_growth";
            default -> suffix;
        };
    }
}
