/*
 * Draws a quest board container screen scaled to fit the window, with quest cards from the menu's
 * snapshot laid out in a three-column grid, and a details panel with three action buttons on the
 * right. The screen keeps its own per-quest status and progress maps, which are filled only
 * through applyServerState for the matching board position. A card with no entry in these maps
 * falls back to its own status and to zero progress. Clicking a card selects it by index, and the
 * button handlers check the local status before sending accept or turn-in packets to the server.
 * All layout is done in a fixed 520 by 308 local space, and recalcLayout must run before any
 * screenX, screenY, scaled or local mouse conversion, because those read uiScale, uiLeft and
 * uiTop.
 */
package com.drameno.nextlvlquests.client;

import com.drameno.nextlvlquests.menu.QuestBoardMenu;
import com.drameno.nextlvlquests.network.ModMessages;
import com.drameno.nextlvlquests.network.packet.AcceptQuestPacket;
import com.drameno.nextlvlquests.network.packet.RequestQuestBoardStatePacket;
import com.drameno.nextlvlquests.network.packet.TurnInAllQuestsPacket;
import com.drameno.nextlvlquests.network.packet.TurnInQuestPacket;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;
import com.drameno.nextlvlquests.quest.data.QuestTier;
import com.drameno.nextlvlquests.quest.service.QuestProgressLogic;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public class QuestBoardScreen extends AbstractContainerScreen<QuestBoardMenu> {
    /**
     * Design size of the whole board. Every drawing coordinate below is in this local space, and
     * the pose stack scales it down to the window.
     */
    private static final int BASE_W = 520;
    private static final int BASE_H = 308;

    private static final int LEFT_PANEL_X = 6;
    private static final int LEFT_PANEL_Y = 28;
    private static final int LEFT_PANEL_W = 356;
    private static final int LEFT_PANEL_H = 272;

    private static final int RIGHT_PANEL_X = 370;
    private static final int RIGHT_PANEL_Y = 28;
    private static final int RIGHT_PANEL_W = 144;
    private static final int RIGHT_PANEL_H = 272;

    private static final int GRID_X = 16;
    private static final int GRID_Y = 54;
    private static final int CARD_W = 102;
    private static final int CARD_H = 62;

    private static final int GAP_X = 12;
    private static final int GAP_Y = 18;

    private static final int DETAILS_INNER_X = 12;
    private static final int DETAILS_TITLE_Y = 16;
    private static final int DETAILS_BUTTONS_Y = 220;

    /**
     * Per-quest statuses keyed by quest id. applyServerState replaces them as a whole. They
     * override the card's own status, and countTakenQuests reads only this map, so the taken count
     * is zero until the first server reply.
     */
    private final Map<String, QuestStatus> localStatuses = new HashMap<>();
    /**
     * Per-quest progress keyed by quest id. A missing id reads as 0 in getProgress.
     */
    private final Map<String, Integer> localProgress = new HashMap<>();

    /**
     * Index into the snapshot's quest list, not a quest id. If the list changes order, the
     * selection follows whatever card now sits at this index. clampSelection keeps it inside the
     * list.
     */
    private int selectedQuest = 0;

    private Button acceptButton;
    private Button turnInButton;
    private Button turnInAllButton;

    /**
     * Never above 1, so the board only ever shrinks and never enlarges past its design size.
     */
    private float uiScale = 1.0F;
    private int uiLeft;
    private int uiTop;

    /**
     * Stores the base size in inherited fields. The label position 10,10 is also what the title
     * draw in the background pass reads, so it is in local, scaled coordinates. Pushing the other
     * label to 10000 keeps it outside the 520-wide board.
     */
    public QuestBoardScreen(QuestBoardMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = BASE_W;
        this.f_97727_ = BASE_H;
        // Moves the inventory label out of view
        this.f_97731_ = 10000;
        this.f_97728_ = 10;
        this.f_97729_ = 10;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        recalcLayout();

        // Initial spot for the accept button. Once a quest is selected, renderDetailsPanel moves
        // all three buttons every frame, so these y values only hold until the first details
        // render.
        this.acceptButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.nextlvl_quests.accept"), button -> acceptSelectedQuest())
                .m_252987_(screenX(380), screenY(DETAILS_BUTTONS_Y), scaled(124), scaled(20))
                .m_253136_());

        this.turnInButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.nextlvl_quests.turn_in"), button -> turnInSelectedQuest())
                .m_252987_(screenX(380), screenY(248), scaled(58), scaled(20))
                .m_253136_());

        this.turnInAllButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.nextlvl_quests.turn_in_all"), button -> turnInAllCompleted())
                .m_252987_(screenX(446), screenY(248), scaled(58), scaled(20))
                .m_253136_());

        clampSelection();
        refreshButtons();

        ModMessages.sendToServer(new RequestQuestBoardStatePacket(this.f_97732_.getBoardPos()));
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        super.m_6574_(minecraft, width, height);
        recalcLayout();
        refreshButtons();
    }

    private void recalcLayout() {
        // Subtracting 20 leaves a 10-pixel margin on each side. For a 400 by 300 window: 380/520 ≈
        // 0.731 and 280/308 ≈ 0.909, so the scale is 0.731. The scaled size rounds to 380 by 225,
        // which gives uiLeft = (400 - 380) / 2 = 10 and uiTop = (300 - 225) / 2 = 37.
        float scaleByWidth = (this.f_96543_ - 20.0F) / BASE_W;
        float scaleByHeight = (this.f_96544_ - 20.0F) / BASE_H;
        this.uiScale = Math.min(1.0F, Math.min(scaleByWidth, scaleByHeight));

        int scaledWidth = Math.round(BASE_W * this.uiScale);
        int scaledHeight = Math.round(BASE_H * this.uiScale);

        this.uiLeft = (this.f_96543_ - scaledWidth) / 2;
        this.uiTop = (this.f_96544_ - scaledHeight) / 2;

        // Copies the computed origin into the inherited position fields, so they hold the same
        // corner that the scaled drawing uses.
        this.f_97735_ = this.uiLeft;
        this.f_97736_ = this.uiTop;
    }

    private int scaled(int value) {
        // Floors the result at 1 so no scaled size collapses to zero. At scale 0.731, a width of
        // 124 becomes 91.
        return Math.max(1, Math.round(value * this.uiScale));
    }

    private int screenX(int localX) {
        return this.uiLeft + scaled(localX);
    }

    private int screenY(int localY) {
        return this.uiTop + scaled(localY);
    }

    private double localMouseX(double mouseX) {
        // Inverse of screenX, dividing by the scale instead of multiplying. It returns a double so
        // the hit tests are not rounded. With uiLeft 10 and scale 0.5, a mouse x of 100 maps to
        // local x 180.
        return (mouseX - this.uiLeft) / this.uiScale;
    }

    private double localMouseY(double mouseY) {
        return (mouseY - this.uiTop) / this.uiScale;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Translates first, then scales, so a local point x lands at uiLeft + x * uiScale, the
        // same as screenX apart from rounding. The pop at the end must match this push.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(this.uiLeft, this.uiTop, 0.0F);
        graphics.m_280168_().m_85841_(this.uiScale, this.uiScale, 1.0F);

        graphics.m_280509_(0, 0, BASE_W, BASE_H, 0xEE0E0B08);
        graphics.m_280509_(4, 18, BASE_W - 4, BASE_H - 4, 0xE01B1612);

        drawSectionPanel(graphics, LEFT_PANEL_X, LEFT_PANEL_Y, LEFT_PANEL_W, LEFT_PANEL_H, 0xC62A2118);
        drawSectionPanel(graphics, RIGHT_PANEL_X, RIGHT_PANEL_Y, RIGHT_PANEL_W, RIGHT_PANEL_H, 0xC6241E19);

        List<QuestCard> quests = this.f_97732_.getSnapshot().quests();
        double localMouseX = localMouseX(mouseX);
        double localMouseY = localMouseY(mouseY);

        // Card i goes to column i % 3 and row i / 3, with a stride of 114 across and 80 down.
        // Index 4 gives column 1, row 1, at 130,134. The same formula appears in the click, text
        // and tooltip loops, so all four must change together.
        for (int i = 0; i < quests.size(); i++) {
            QuestCard quest = quests.get(i);
            int col = i % 3;
            int row = i / 3;
            int cardX = GRID_X + col * (CARD_W + GAP_X);
            int cardY = GRID_Y + row * (CARD_H + GAP_Y);

            boolean hovered = isPointInsideCard(localMouseX, localMouseY, cardX, cardY);
            boolean selected = i == selectedQuest;
            drawQuestCard(graphics, quest, cardX, cardY, selected, hovered);
        }

        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0xF4E7C7, false);
        // These row label y values are each row's top minus 14 (54, 134 and 214). If the grid
        // spacing changes, these numbers must change with it.
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.nextlvl_quests.row.easy"), 14, 40, 0xD3B26A, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.nextlvl_quests.row.medium"), 14, 120, 0xB4C8E8, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.nextlvl_quests.row.hard"), 14, 200, 0xE08C8C, false);

        // Text is drawn after the card frames so it sits on top of the filled rectangles.
        renderQuestGridText(graphics);
        renderDetailsPanel(graphics);

        graphics.m_280168_().m_85849_();
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double localX = localMouseX(mouseX);
        double localY = localMouseY(mouseY);

        List<QuestCard> quests = this.f_97732_.getSnapshot().quests();
        for (int i = 0; i < quests.size(); i++) {
            int col = i % 3;
            int row = i / 3;
            int cardX = GRID_X + col * (CARD_W + GAP_X);
            int cardY = GRID_Y + row * (CARD_H + GAP_Y);

            if (isPointInsideCard(localX, localY, cardX, cardY)) {
                selectedQuest = i;
                refreshButtons();
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the backdrop fill comes first, then the base rendering, then the card
        // tooltip and finally the inherited tooltip call. Drawing tooltips last keeps them above
        // everything else.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderHoveredCardTooltip(graphics, mouseX, mouseY);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    private void renderQuestGridText(GuiGraphics graphics) {
        List<QuestCard> quests = this.f_97732_.getSnapshot().quests();
        boolean russian = isRussian();

        for (int i = 0; i < quests.size(); i++) {
            QuestCard quest = quests.get(i);
            int col = i % 3;
            int row = i / 3;
            int cardX = GRID_X + col * (CARD_W + GAP_X);
            int cardY = GRID_Y + row * (CARD_H + GAP_Y);

            // The switch covers every tier, so a new tier constant fails to compile here until it
            // is given a star string.
            String stars = switch (quest.tier()) {
                case EASY -> "★";
                case MEDIUM -> "★★";
                case HARD -> "★★★";
            };

            QuestStatus status = getStatus(quest);
            int statusColor = getStatusColor(status);
            String shortStatus = shortStatusLabel(status);

            int innerX = cardX + 8;
            graphics.m_280056_(this.f_96547_, stars, innerX, cardY + 7, 0xFFD67F, false);
            // Places the short status at 72 pixels into the 102-wide card, which leaves room for
            // about four characters before the right edge.
            graphics.m_280056_(this.f_96547_, shortStatus, cardX + CARD_W - 30, cardY + 7, statusColor, false);

            // Passes the width CARD_W - 16 = 86 to the font for both the title and the type line.
            // That matches the 8-pixel inner margin on each side of the card.
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(quest.title(russian), CARD_W - 16), innerX, cardY + 22, 0xFFFFFF, false);
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(Component.m_237115_(typeKey(quest)).getString(), CARD_W - 16), innerX, cardY + 37, 0xC6B79A, false);
            graphics.m_280056_(this.f_96547_, quest.xpPercentLabel(), innerX, cardY + 50, 0x8BE28B, false);
        }
    }

    /**
     * Text flows downward from lineY for the parts whose height varies (title, type and
     * objective), while progress, reward, refresh, the blocked message and the buttons sit at
     * fixed y values. With a one-line title and type, the objective header ends at 152. Two
     * objective lines then fit, at 152 and 164, before 176 + 12 passes 182.
     */
    private void renderDetailsPanel(GuiGraphics graphics) {
        QuestCard quest = getSelectedQuest();
        // With no quests this returns before the buttons are moved, so they stay where they were
        // last placed.
        if (quest == null) {
            return;
        }

        boolean russian = isRussian();
        int textX = RIGHT_PANEL_X + DETAILS_INNER_X;
        int lineY = RIGHT_PANEL_Y + DETAILS_TITLE_Y;
        QuestStatus status = getStatus(quest);

        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.nextlvl_quests.quest_details"), textX, lineY, 0xF4E7C7, false);
        lineY += 20;

        List<FormattedCharSequence> titleLines = this.f_96547_.m_92923_(Component.m_237113_(quest.title(russian)), 120);
        for (FormattedCharSequence line : titleLines) {
            graphics.m_280649_(this.f_96547_, line, textX, lineY, 0xFFFFFF, false);
            lineY += 12;
        }

        lineY += 18;
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.nextlvl_quests.tier")
                .m_130946_(": ")
                .m_7220_(Component.m_237115_(tierKey(quest.tier()))), textX, lineY, 0xD7CAA7, false);

        lineY += 14;
        List<FormattedCharSequence> typeLines = this.f_96547_.m_92923_(Component.m_237115_("screen.nextlvl_quests.type")
                .m_130946_(": ")
                .m_7220_(Component.m_237115_(typeKey(quest))), 120);
        for (FormattedCharSequence line : typeLines) {
            graphics.m_280649_(this.f_96547_, line, textX, lineY, 0xD7CAA7, false);
            lineY += 12;
        }

        // The status line is drawn at the y where the wrapped type lines ended, with no extra gap
        // added.
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.nextlvl_quests.status")
                .m_130946_(": ")
                .m_7220_(Component.m_237115_(statusKey(status))), textX, lineY, getStatusColor(status), false);

        lineY += 18;
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.nextlvl_quests.objective"), textX, lineY, 0xE6D7B5, false);
        lineY += 14;

        final int progressY = 190;
        final int rewardY = 204;
        final int refreshY = 218;
        final int limitMessageY = 236;
        final int buttonsY = 248;
        final int maxObjectiveY = progressY - 8;

        List<FormattedCharSequence> objectiveLines = this.f_96547_.m_92923_(Component.m_237113_(quest.description(russian)), 120);
        for (FormattedCharSequence line : objectiveLines) {
            // Stops adding objective lines once the next one would cross 8 pixels above the fixed
            // progress line. This keeps long descriptions from drawing over it.
            if (lineY + 12 > maxObjectiveY) {
                break;
            }

            graphics.m_280649_(this.f_96547_, line, textX, lineY, 0xD0D0D0, false);
            lineY += 12;
        }

        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.nextlvl_quests.progress")
                .m_130946_(": ")
                .m_7220_(Component.m_237113_(progressLabel(quest))), textX, progressY, progressColor(quest, status), false);

        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.nextlvl_quests.reward")
                .m_130946_(": ")
                .m_7220_(Component.m_237113_(quest.xpPercentLabel())), textX, rewardY, 0x8BE28B, false);

        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.nextlvl_quests.refresh_in")
                .m_130946_(": ")
                .m_7220_(Component.m_237113_(refreshCountdownLabel())), textX, refreshY, 0xF0D79E, false);

        Component acceptBlockedMessage = getAcceptBlockedMessage(quest, status);
        // The message is wrapped at 120 pixels with a 10-pixel line step, starting at the fixed y
        // of 236.
        if (!acceptBlockedMessage.getString().isEmpty()) {
            List<FormattedCharSequence> blockedLines = this.f_96547_.m_92923_(acceptBlockedMessage, 120);
            int blockedY = limitMessageY;
            for (FormattedCharSequence line : blockedLines) {
                graphics.m_280649_(this.f_96547_, line, textX, blockedY, 0xE35B5B, false);
                blockedY += 10;
            }
        }

        // Moves the buttons every frame to match the fixed layout. Accept sits at 248, and both
        // turn-in buttons sit at 276, which ends at 296, inside the right panel's bottom at 300.
        acceptButton.m_264152_(screenX(380), screenY(buttonsY));
        turnInButton.m_264152_(screenX(380), screenY(buttonsY + 28));
        turnInAllButton.m_264152_(screenX(446), screenY(buttonsY + 28));
    }

    private void renderHoveredCardTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        double localX = localMouseX(mouseX);
        double localY = localMouseY(mouseY);
        boolean russian = isRussian();
        List<QuestCard> quests = this.f_97732_.getSnapshot().quests();
        // Only the first card under the cursor gets a tooltip. Each part is wrapped at 220 pixels
        // and then flattened into one list of lines.
        for (int i = 0; i < quests.size(); i++) {
            int col = i % 3;
            int row = i / 3;
            int cardX = GRID_X + col * (CARD_W + GAP_X);
            int cardY = GRID_Y + row * (CARD_H + GAP_Y);

            if (!isPointInsideCard(localX, localY, cardX, cardY)) {
                continue;
            }

            QuestCard quest = quests.get(i);
            QuestStatus status = getStatus(quest);
            List<FormattedCharSequence> tooltip = Stream.of(
                            Component.m_237113_(quest.title(russian)),
                            Component.m_237115_(tierKey(quest.tier())),
                            Component.m_237113_(quest.description(russian)),
                            Component.m_237113_(quest.xpPercentLabel()),
                            Component.m_237115_("screen.nextlvl_quests.progress").m_130946_(": ").m_7220_(Component.m_237113_(progressLabel(quest))),
                            Component.m_237115_(statusKey(status))
                    )
                    .flatMap(component -> this.f_96547_.m_92923_(component, 220).stream())
                    .toList();
            graphics.m_280245_(this.f_96547_, tooltip, mouseX, mouseY);
            return;
        }
    }

    private boolean isRussian() {
        // True only when the language string is non-null and starts with "ru", ignoring case.
        // Callers pass the result to the card to pick which title and description it returns.
        String selected = Minecraft.m_91087_().m_91102_().m_264236_();
        return selected != null && selected.toLowerCase(Locale.ROOT).startsWith("ru");
    }

    /**
     * Sends the accept request only while the local status is AVAILABLE. The three-quest limit is
     * enforced here only through the button's active flag. Nothing changes the local status here,
     * so the card updates only when the server state arrives.
     */
    private void acceptSelectedQuest() {
        QuestCard quest = getSelectedQuest();
        if (quest == null) {
            refreshButtons();
            return;
        }

        QuestStatus status = getStatus(quest);
        if (status == QuestStatus.AVAILABLE) {
            ModMessages.sendToServer(new AcceptQuestPacket(this.f_97732_.getBoardPos(), quest.id()));
        }
        refreshButtons();
    }

    private void turnInSelectedQuest() {
        QuestCard quest = getSelectedQuest();
        if (quest == null) {
            refreshButtons();
            return;
        }

        QuestStatus status = getStatus(quest);
        if (status == QuestStatus.COMPLETED) {
            ModMessages.sendToServer(new TurnInQuestPacket(this.f_97732_.getBoardPos(), quest.id()));
        }
        refreshButtons();
    }

    private void turnInAllCompleted() {
        // One packet covers every completed quest, and it is sent only if at least one card reads
        // as COMPLETED locally.
        boolean hasCompleted = this.f_97732_.getSnapshot().quests().stream().anyMatch(card -> getStatus(card) == QuestStatus.COMPLETED);
        if (hasCompleted) {
            ModMessages.sendToServer(new TurnInAllQuestsPacket(this.f_97732_.getBoardPos()));
        }
        refreshButtons();
    }

    /**
     * Clamps as a side effect, so a caller gets either a valid card or null, and null only when
     * the list is empty.
     */
    private QuestCard getSelectedQuest() {
        List<QuestCard> quests = this.f_97732_.getSnapshot().quests();
        if (quests.isEmpty()) {
            return null;
        }
        clampSelection();
        return quests.get(selectedQuest);
    }

    private void clampSelection() {
        int size = this.f_97732_.getSnapshot().quests().size();
        if (size <= 0) {
            this.selectedQuest = 0;
            return;
        }
        // With 3 quests, a selection of 5 becomes 2, and a negative one becomes 0.
        this.selectedQuest = Math.max(0, Math.min(this.selectedQuest, size - 1));
    }

    private QuestStatus getStatus(QuestCard quest) {
        // A local status for the id wins. Otherwise the status carried by the card is used.
        return this.localStatuses.getOrDefault(quest.id(), quest.status());
    }

    private int getProgress(QuestCard quest) {
        return this.localProgress.getOrDefault(quest.id(), 0);
    }

    private void refreshButtons() {
        // Returns early until all three buttons exist, because clampSelection-driven refreshes can
        // come through applyServerState at any time.
        if (this.acceptButton == null || this.turnInButton == null || this.turnInAllButton == null) {
            return;
        }

        QuestCard quest = getSelectedQuest();
        if (quest == null) {
            // With no quests, all three buttons are switched off. Otherwise the same flags are set
            // from the statuses below.
            this.acceptButton.f_93623_ = false;
            this.turnInButton.f_93623_ = false;
            this.turnInAllButton.f_93623_ = false;
            return;
        }

        // Reapplies the creation-time widths at the current scale, since a resize changes uiScale.
        this.acceptButton.m_93674_(scaled(124));
        this.turnInButton.m_93674_(scaled(58));
        this.turnInAllButton.m_93674_(scaled(58));

        QuestStatus status = getStatus(quest);
        this.acceptButton.f_93623_ = canAcceptQuest(quest, status);
        this.turnInButton.f_93623_ = status == QuestStatus.COMPLETED;
        this.turnInAllButton.f_93623_ = this.f_97732_.getSnapshot().quests().stream().anyMatch(card -> getStatus(card) == QuestStatus.COMPLETED);
    }

    private boolean canAcceptQuest(QuestCard quest, QuestStatus status) {
        // The limit is checked against localStatuses rather than the snapshot. For example, two
        // ACTIVE quests and one COMPLETED quest count as 3, which blocks accepting. TURNED_IN
        // quests do not count.
        return status == QuestStatus.AVAILABLE && countTakenQuests() < 3;
    }

    private int countTakenQuests() {
        int count = 0;
        // Counts every entry the server sent, including ids that are not on the current snapshot.
        for (QuestStatus status : this.localStatuses.values()) {
            if (status == QuestStatus.ACTIVE || status == QuestStatus.COMPLETED) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns an empty component in every case except an AVAILABLE quest with three already taken.
     * The caller tests for the empty string to decide whether to draw.
     */
    private Component getAcceptBlockedMessage(QuestCard quest, QuestStatus status) {
        if (status != QuestStatus.AVAILABLE) {
            return Component.m_237119_();
        }
        if (countTakenQuests() >= 3) {
            return Component.m_237115_("screen.nextlvl_quests.accept_blocked.max_active");
        }
        return Component.m_237119_();
    }

    public static void applyServerState(BlockPos boardPos,
                                        QuestBoardSnapshot snapshot,
                                        Map<String, QuestStatus> statuses,
                                        Map<String, Integer> progress) {
        Minecraft minecraft = Minecraft.m_91087_();
        // State is dropped unless the open screen is a board screen for the same board position.
        // The snapshot and both maps are replaced as a whole, so any id missing from the new maps
        // reverts to the card's status and zero progress.
        if (minecraft.f_91080_ instanceof QuestBoardScreen screen && screen.f_97732_.getBoardPos().equals(boardPos)) {
            screen.f_97732_.setSnapshot(snapshot);
            screen.localStatuses.clear();
            screen.localStatuses.putAll(statuses);
            screen.localProgress.clear();
            screen.localProgress.putAll(progress);
            screen.clampSelection();
            screen.refreshButtons();
        }
    }

    private String refreshCountdownLabel() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return "00:00";
        }

        // The difference is clamped at 0, then divided by 20 ticks per second. For example, 2500
        // ticks gives 125 seconds, shown as "02:05". Minutes are not capped, so 6000 seconds shows
        // as "100:00".
        long remainingTicks = Math.max(0L, this.f_97732_.getSnapshot().nextRefreshDayTime() - minecraft.f_91073_.m_46468_());
        long totalSeconds = remainingTicks / 20L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    private String progressLabel(QuestCard quest) {
        int target = QuestProgressLogic.getTargetCount(quest);
        int count = getProgress(quest);
        // The count comes from the local progress map, and the target comes from
        // QuestProgressLogic for the card.
        return count + " / " + target;
    }

    private int progressColor(QuestCard quest, QuestStatus status) {
        // Shows green when the quest is COMPLETED or the local count has reached the target.
        // Otherwise it shows the blue used for ACTIVE.
        if (status == QuestStatus.COMPLETED || getProgress(quest) >= QuestProgressLogic.getTargetCount(quest)) {
            return 0x8BE28B;
        }
        return 0x7FC9FF;
    }

    private static void drawSectionPanel(GuiGraphics graphics, int x, int y, int width, int height, int bodyColor) {
        // Draws a one-pixel border by filling the outer rectangle first, then filling the inset
        // body over it.
        graphics.m_280509_(x, y, x + width, y + height, 0xFF463526);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, bodyColor);
    }

    private void drawQuestCard(GuiGraphics graphics, QuestCard quest, int x, int y, boolean selected, boolean hovered) {
        int accent = tierAccent(quest.tier());
        // Selected takes priority over hovered, and hovered over the plain tier accent.
        int border = selected ? 0xFFF2D48C : hovered ? brighten(accent, 24) : accent;
        int inner = selected ? 0xFF26211A : 0xFF181512;

        graphics.m_280509_(x, y, x + CARD_W, y + CARD_H, border);
        graphics.m_280509_(x + 1, y + 1, x + CARD_W - 1, y + CARD_H - 1, inner);
        // The header strip keeps the accent's RGB but forces its alpha to 0x33, so it tints the
        // card body instead of covering it.
        graphics.m_280509_(x + 2, y + 2, x + CARD_W - 2, y + 12, 0x33000000 | (accent & 0x00FFFFFF));
    }

    private static int tierAccent(QuestTier tier) {
        return switch (tier) {
            case EASY -> 0xFF8A6A33;
            case MEDIUM -> 0xFF55739A;
            case HARD -> 0xFF8E4B4B;
        };
    }

    private static int brighten(int color, int amount) {
        // Each colour channel is raised and capped at 255, and alpha is kept. For example,
        // 0xFF8A6A33 plus 24 gives 0xFFA2824B.
        int a = (color >>> 24) & 0xFF;
        int r = Math.min(255, ((color >>> 16) & 0xFF) + amount);
        int g = Math.min(255, ((color >>> 8) & 0xFF) + amount);
        int b = Math.min(255, (color & 0xFF) + amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static boolean isPointInsideCard(double mouseX, double mouseY, int x, int y) {
        // The right and bottom edges are excluded, so a point exactly at x + CARD_W falls outside
        // the card.
        return mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H;
    }

    private static int getStatusColor(QuestStatus status) {
        return switch (status) {
            case AVAILABLE -> 0xD8D0B5;
            case ACTIVE -> 0x7FC9FF;
            case COMPLETED -> 0x8BE28B;
            case TURNED_IN -> 0xA88BDE;
        };
    }

    private static String shortStatusLabel(QuestStatus status) {
        // Fixed English abbreviations. Unlike statusKey, these are not translated.
        return switch (status) {
            case AVAILABLE -> "NEW";
            case ACTIVE -> "RUN";
            case COMPLETED -> "DONE";
            case TURNED_IN -> "OK";
        };
    }

    private static String tierKey(QuestTier tier) {
        return switch (tier) {
            case EASY -> "screen.nextlvl_quests.tier.easy";
            case MEDIUM -> "screen.nextlvl_quests.tier.medium";
            case HARD -> "screen.nextlvl_quests.tier.hard";
        };
    }

    private static String typeKey(QuestCard quest) {
        // The switch covers every quest type, so a new type must get a translation key here.
        return switch (quest.type()) {
            case KILL_MOB -> "screen.nextlvl_quests.type.kill_mob";
            case COLLECT_ITEM -> "screen.nextlvl_quests.type.collect_item";
            case BREAK_BLOCK -> "screen.nextlvl_quests.type.break_block";
            case CLASS_LEVEL -> "screen.nextlvl_quests.type.class_level";
        };
    }

    private static String statusKey(QuestStatus status) {
        return switch (status) {
            case AVAILABLE -> "screen.nextlvl_quests.status.available";
            case ACTIVE -> "screen.nextlvl_quests.status.active";
            case COMPLETED -> "screen.nextlvl_quests.status.completed";
            case TURNED_IN -> "screen.nextlvl_quests.status.turned_in";
        };
    }
}
