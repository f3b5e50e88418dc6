/*
 * Keeps a client-side list of quest entries and draws them as a stack of cards at the right edge
 * of the HUD, after the hotbar overlay renders. updateEntries collapses duplicates to one entry
 * per key, chosen by status, then progress, then quest id, and publishes an immutable copy through
 * a volatile field. The render handler reads that field once per frame, so each frame works on one
 * stable list. Cards are measured first, then the whole stack is scaled to fit the screen height
 * and drawn inside one transformed pose.
 */
package com.drameno.nextlvlquests.client;

import com.drameno.nextlvlquests.NextLVLQuestsMod;
import com.drameno.nextlvlquests.quest.data.ActiveQuestEntry;
import com.drameno.nextlvlquests.quest.data.QuestStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = NextLVLQuestsMod.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ActiveQuestOverlay {
    /**
     * Upper bound on the card scale: the stack is drawn at this size unless it must shrink further
     * to fit the screen height.
     */
    private static final float USER_SCALE = 0.75f;
    private static final int CARD_SPACING = 4;
    /**
     * Replaced as a whole and never changed in place, so a reader holding the old reference always
     * sees a complete list; starts empty, so nothing is drawn before the first update.
     */
    private static volatile List<ActiveQuestEntry> entries = List.of();

    private ActiveQuestOverlay() {
    }

    public static void updateEntries(List<ActiveQuestEntry> newEntries) {
        entries = List.copyOf(deduplicate(newEntries));
    }

    private static List<ActiveQuestEntry> deduplicate(List<ActiveQuestEntry> rawEntries) {
        // LinkedHashMap keeps each key at the position of its first occurrence, even when a later
        // entry replaces the value, so card order follows first appearance.
        Map<String, ActiveQuestEntry> unique = new LinkedHashMap<>();
        for (ActiveQuestEntry entry : rawEntries) {
            String key = buildKey(entry);
            ActiveQuestEntry existing = unique.get(key);
            if (existing == null || shouldReplace(existing, entry)) {
                unique.put(key, entry);
            }
        }
        return new ArrayList<>(unique.values());
    }

    // Prefer the fingerprint; otherwise identify a quest by its English title, objective and target.
    private static String buildKey(ActiveQuestEntry entry) {
        if (entry.fingerprint() != null && !entry.fingerprint().isBlank()) {
            return entry.fingerprint().trim().toLowerCase(Locale.ROOT);
        }
        // The target is appended unnormalized, so the same title and objective with different
        // targets stay separate cards; a null and an empty title normalize to the same key part.
        return normalize(entry.titleEn()) + "|" + normalize(entry.objectiveEn()) + "|" + entry.target();
    }

    /**
     * Ranks the candidate by status score, then by higher progress, then by a smaller questId. A
     * full tie keeps the existing entry. Example: two ACTIVE copies at progress 3 and 5 keep the
     * one at 5.
     */
    private static boolean shouldReplace(ActiveQuestEntry existing, ActiveQuestEntry candidate) {
        int existingScore = statusScore(existing.status());
        int candidateScore = statusScore(candidate.status());
        if (candidateScore != existingScore) {
            return candidateScore > existingScore;
        }
        if (candidate.progress() != existing.progress()) {
            return candidate.progress() > existing.progress();
        }
        return candidate.questId().compareTo(existing.questId()) < 0;
    }

    /**
     * COMPLETED scores 2, ACTIVE scores 1, and any other status, including null, scores 0.
     */
    private static int statusScore(QuestStatus status) {
        return status == QuestStatus.COMPLETED ? 2 : status == QuestStatus.ACTIVE ? 1 : 0;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        // The handler fires after every overlay; filtering to the hotbar makes the cards draw once
        // per frame.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Skips drawing when the HUD is hidden, no world is loaded, or any screen is open.
        if (minecraft.options.hideGui || minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return;
        }

        // Reads the volatile field once so the whole frame uses one list, even if updateEntries
        // runs meanwhile.
        List<ActiveQuestEntry> snapshot = entries;
        if (snapshot.isEmpty()) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = minecraft.font;
        // The flag is true when the selected language code starts with "ru"; it is passed to each
        // entry's title and objective accessors.
        boolean russian = minecraft.getLanguageManager().getSelected() != null
                && minecraft.getLanguageManager().getSelected().toLowerCase(Locale.ROOT).startsWith("ru");

        int guiWidth = graphics.guiWidth();
        int guiHeight = graphics.guiHeight();
        // The panel is a third of the GUI width, clamped to 132..170: a width of 427 gives 142,
        // and a width of 300 gives 132.
        int basePanelWidth = Math.max(132, Math.min(170, guiWidth / 3));
        // Leaves 24 pixels of the height free, but never counts on less than 80.
        int availableHeight = Math.max(80, guiHeight - 24);

        int totalBaseHeight = 0;
        List<QuestRenderData> renderData = new ArrayList<>(snapshot.size());
        for (ActiveQuestEntry entry : snapshot) {
            String title = font.plainSubstrByWidth(entry.title(russian), basePanelWidth - 10);
            String objectiveText = sanitizeObjectiveForOverlay(entry.title(russian), entry.objective(russian));
            List<FormattedCharSequence> objectiveLines = objectiveText.isBlank()
                    ? List.of()
                    : font.split(Component.literal(objectiveText), basePanelWidth - 12);
            // Only the first wrapped objective line is ever drawn, so the count is 0 or 1.
            int objectiveLineCount = Math.min(1, objectiveLines.size());
            // 24 for the title area, 10 per objective line and 12 for the progress row: a card is
            // 36 high without an objective and 46 with one.
            int boxHeight = 24 + objectiveLineCount * 10 + 12;
            renderData.add(new QuestRenderData(entry, title, objectiveLines, objectiveLineCount, boxHeight));
            totalBaseHeight += boxHeight + CARD_SPACING;
        }
        if (!renderData.isEmpty()) {
            // Drops the spacing added after the last card, so spacing is counted only between
            // cards.
            totalBaseHeight -= CARD_SPACING;
        }

        // Shrink the cards so the whole stack fits the screen height, never above USER_SCALE.
        float fitScale = (float) availableHeight / Math.max(1, totalBaseHeight);
        // Example: with a GUI height of 240 the available height is 216. Three 46-high cards total
        // 146, so fitScale is about 1.48 and the scale stays 0.75. Ten such cards total 496, which
        // gives a scale of about 0.435.
        float scale = Math.min(USER_SCALE, Math.min(1.0f, fitScale));
        int scaledWidth = Math.round(basePanelWidth * scale);
        int scaledTotalHeight = Math.round(totalBaseHeight * scale);
        // Right-aligned with a 10-pixel margin and centred vertically, but the top is never placed
        // above y = 10.
        int x = guiWidth - scaledWidth - 10;
        int y = Math.max(10, (guiHeight - scaledTotalHeight) / 2);

        // Card drawing below uses unscaled local coordinates in the translated and scaled pose;
        // popPose at the end restores the pose for later overlays.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1f);

        int localY = 0;
        for (QuestRenderData data : renderData) {
            ActiveQuestEntry entry = data.entry();
            int border = entry.status() == QuestStatus.COMPLETED ? 0xFF4E8E4E : 0xFF4A5F7F;
            int fill = 0xCC141414;
            // The frame rectangle is drawn full size, then the fill is inset by one pixel so a
            // 1-pixel border remains; the border colour depends on whether the quest is completed.
            graphics.fill(0, localY, basePanelWidth, localY + data.boxHeight(), border);
            graphics.fill(1, localY + 1, basePanelWidth - 1, localY + data.boxHeight() - 1, fill);
            graphics.drawString(font, data.title(), 6, localY + 6, 0xF3E4C2, false);

            int lineY = localY + 18;
            for (int i = 0; i < data.objectiveLineCount(); i++) {
                graphics.drawString(font, data.objectiveLines().get(i), 6, lineY, 0xCFCFCF, false);
                lineY += 10;
            }

            String progress = entry.progress() + " / " + entry.target();
            int progressColor = entry.status() == QuestStatus.COMPLETED ? 0x8BE28B : 0x7FC9FF;
            // The progress row sits 12 above the card bottom, in the space boxHeight reserved for
            // it.
            graphics.drawString(font, progress, 6, localY + data.boxHeight() - 12, progressColor, false);
            localY += data.boxHeight() + CARD_SPACING;
        }

        graphics.pose().popPose();
    }

    // Hides the objective when it merely repeats the title.
    private static String sanitizeObjectiveForOverlay(String title, String objective) {
        String normalizedTitle = normalize(title);
        String normalizedObjective = normalize(objective);
        if (normalizedObjective.isBlank()) {
            return "";
        }
        if (normalizedObjective.equals(normalizedTitle)) {
            return "";
        }
        // Trailing punctuation is stripped from both before comparing, so the objective "Kill
        // zombies." matches the title "kill zombies".
        if (normalizedObjective.replaceAll("[.!?]+$", "").equals(normalizedTitle.replaceAll("[.!?]+$", ""))) {
            return "";
        }
        // Returns the original casing, only trimmed.
        return objective == null ? "" : objective.trim();
    }

    /**
     * Per-card layout, measured at unscaled size so the heights can be summed before the scale is
     * chosen.
     */
    private record QuestRenderData(ActiveQuestEntry entry, String title, List<FormattedCharSequence> objectiveLines, int objectiveLineCount, int boxHeight) {
    }
}
