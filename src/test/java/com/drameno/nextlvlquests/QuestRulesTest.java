/*
 * Checks rules that hold apart from a player's path: how the root of a board shape is found, that
 * packets come back unchanged from encoding, how stored quest ids are migrated and pruned, how the
 * HUD overlay merges entries, how AI settings are read from properties, how reward labels are
 * formatted, and when a board refresh falls due. Most tests call the services directly against the
 * fresh world from QuestWorld and use act only to place blocks and render.
 */
package com.drameno.nextlvlquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drameno.nextlvlquests.client.ActiveQuestOverlay;
import com.drameno.nextlvlquests.network.packet.AcceptQuestPacket;
import com.drameno.nextlvlquests.network.packet.SyncActiveQuestOverlayPacket;
import com.drameno.nextlvlquests.network.packet.SyncQuestBoardStatePacket;
import com.drameno.nextlvlquests.quest.ai.QuestAiSettings;
import com.drameno.nextlvlquests.quest.data.ActiveQuestEntry;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;
import com.drameno.nextlvlquests.quest.service.ActiveQuestOverlayService;
import com.drameno.nextlvlquests.quest.service.PlayerQuestStateStore;
import com.drameno.nextlvlquests.quest.service.QuestBoardLocator;
import com.drameno.nextlvlquests.quest.service.QuestBoardWorldStore;

import io.netty.buffer.Unpooled;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class QuestRulesTest extends QuestWorld {

    @Test
    void theRootIsTheMiddleOfTheBottomRowAlongXOrZAndTheMedianOfAnLShape() {
        // Five blocks along X at height 70 plus one above x 11; the root is the middle of the
        // bottom row, x 12, even when the upper block is the one asked about.
        for (int x = 10; x <= 14; x++) {
            act("place " + x + " 70 0 nextlvl:quest_board");
        }
        act("place 11 71 0 nextlvl:quest_board");
        assertEquals(new BlockPos(12, 70, 0), QuestBoardLocator.resolveRootPos(game.level(), new BlockPos(11, 71, 0)));

        // Three blocks along Z give the middle one, z 21.
        for (int z = 20; z <= 22; z++) {
            act("place 40 70 " + z + " nextlvl:quest_board");
        }
        assertEquals(new BlockPos(40, 70, 21), QuestBoardLocator.resolveRootPos(game.level(), new BlockPos(40, 70, 20)));

        act("place 30 70 0 nextlvl:quest_board");
        act("place 31 70 0 nextlvl:quest_board");
        act("place 30 70 1 nextlvl:quest_board");
        // For the L made of 30,0, 31,0 and 30,1, the root is 30, 70, 1; a position with no board
        // block is its own root.
        assertEquals(new BlockPos(30, 70, 1), QuestBoardLocator.resolveRootPos(game.level(), new BlockPos(31, 70, 0)));
        assertEquals(new BlockPos(30, 90, 0), QuestBoardLocator.resolveRootPos(game.level(), new BlockPos(30, 90, 0)));
    }

    @Test
    void packetsComeBackEqualAndAnOverlongStringIsRefused() {
        // A negative key and negative coordinates with a schedule set, so the round trip covers
        // signs and the schedule fields.
        QuestBoardSnapshot board = QuestBoardSnapshot.createDefaultForBoard(-5L, 100L).withRefreshSchedule(true, 18100L);
        SyncQuestBoardStatePacket sync = new SyncQuestBoardStatePacket(new BlockPos(-3, -60, 7), board,
                Map.of(board.quests().get(0).id(), QuestStatus.COMPLETED), Map.of(board.quests().get(0).id(), 5));
        assertEquals(sync, roundTrip(sync, SyncQuestBoardStatePacket::encode, SyncQuestBoardStatePacket::decode));

        SyncActiveQuestOverlayPacket overlay = new SyncActiveQuestOverlayPacket(List.of(
                new ActiveQuestEntry("1_1", "easy|x|5", "Охота", "Hunt", "Убей 5 зомби", "Kill 5 zombies", 300, 5, QuestStatus.ACTIVE)));
        assertEquals(overlay, roundTrip(overlay, SyncActiveQuestOverlayPacket::encode, SyncActiveQuestOverlayPacket::decode));

        // 257 characters is over the limit, so encoding or decoding must throw.
        AcceptQuestPacket overlong = new AcceptQuestPacket(BlockPos.of(0L), "q".repeat(257));
        assertThrows(RuntimeException.class, () -> roundTrip(overlong, AcceptQuestPacket::encode, AcceptQuestPacket::decode));
    }

    @Test
    void legacyIdsMoveToTheBoardAndUnknownIdsArePruned() {
        QuestBoardSnapshot board = board(ROOT);
        // Legacy ids "3" and "4" sit next to card 3's current id, already COMPLETED, and "gone_1",
        // which no board holds.
        PlayerQuestStateStore.writeStatuses(game.player(), Map.of("3", QuestStatus.ACTIVE, "4", QuestStatus.ACTIVE,
                board.quests().get(3).id(), QuestStatus.COMPLETED, "gone_1", QuestStatus.ACTIVE));
        PlayerQuestStateStore.writeProgress(game.player(), Map.of("3", 7, "gone_1", 2));

        // "3" moves to card 2 along with its progress 7; "4" would land on card 3, which already
        // has a status, so it stays under "4".
        PlayerQuestStateStore.migrateLegacyIds(game.player(), board);
        Map<String, QuestStatus> statuses = PlayerQuestStateStore.readStatuses(game.player());
        assertEquals(QuestStatus.ACTIVE, statuses.get(board.quests().get(2).id()));
        assertEquals(7, PlayerQuestStateStore.getProgress(game.player(), board.quests().get(2).id()));
        assertEquals(QuestStatus.COMPLETED, statuses.get(board.quests().get(3).id()));
        assertTrue(statuses.containsKey("4"));

        // Pruning against every board in the store drops "4" and "gone_1", from the statuses and
        // the progress alike.
        PlayerQuestStateStore.pruneUnknownQuestIds(game.player(), QuestBoardWorldStore.get(game.level()));
        assertEquals(Map.of(board.quests().get(2).id(), QuestStatus.ACTIVE, board.quests().get(3).id(), QuestStatus.COMPLETED),
                PlayerQuestStateStore.readStatuses(game.player()));
        assertEquals(Map.of(board.quests().get(2).id(), 7), PlayerQuestStateStore.readProgress(game.player()));
    }

    @Test
    void theOverlayShowsEachQuestOnceAndDropsAnObjectiveThatRepeatsTheTitle() {
        BlockPos second = new BlockPos(20, 64, 0);
        buildBoard(second);
        QuestCard zombies = board(ROOT).quests().get(0);
        // A card on a third board whose objectives repeat its titles apart from case and a
        // trailing mark, targeting 5 zombies like the zombie hunt.
        QuestCard repeated = new QuestCard("x_1", "", zombies.tier(), zombies.type(), "Охота", "Mine coal", "охота!", "mine coal.",
                6, QuestStatus.AVAILABLE, "minecraft:zombie", 5);
        QuestBoardWorldStore.get(game.level()).setBoard(new BlockPos(40, 64, 0), new QuestBoardSnapshot(9L, List.of(repeated)));
        PlayerQuestStateStore.writeStatuses(game.player(), Map.of(zombies.id(), QuestStatus.ACTIVE,
                board(second).quests().get(0).id(), QuestStatus.COMPLETED, "x_1", QuestStatus.ACTIVE));

        // Three taken statuses give two entries: the first has both objectives emptied, and the
        // second is the second board's completed card.
        List<ActiveQuestEntry> entries = ActiveQuestOverlayService.buildEntries(game.player());
        assertEquals(2, entries.size());
        assertEquals("", entries.get(0).objectiveEn());
        assertEquals("", entries.get(0).objectiveRu());
        assertEquals(QuestStatus.COMPLETED, entries.get(1).status());
        assertEquals(board(second).quests().get(0).id(), entries.get(1).questId());

        // On the client side, two entries whose keys differ only by case and a trailing space, and
        // which share the title "Hunt".
        ActiveQuestOverlay.updateEntries(List.of(
                new ActiveQuestEntry("a_1", "same", "", "Hunt", "", "Kill 5 zombies", 2, 5, QuestStatus.ACTIVE),
                new ActiveQuestEntry("b_1", "SAME ", "", "Hunt", "", "hunt.", 5, 5, QuestStatus.COMPLETED)));
        String frame = act("render");
        // They show once, as the completed 5 / 5 entry, and its objective "hunt.", which repeats
        // the title, is dropped.
        assertEquals(1, frame.lines().filter(line -> line.endsWith("\"Hunt\"")).count(), frame);
        assertTrue(frame.contains("\"5 / 5\"") && !frame.contains("hunt."), frame);
    }

    @Test
    void aiSettingsPreferANonBlankPropertyAndFloorTheTimeout() {
        System.setProperty(AI_URL, "http://127.0.0.1:1/custom");
        assertEquals("http://127.0.0.1:1/custom", QuestAiSettings.endpointUrl());
        // A blank property counts as unset: the environment variable is used when it is not blank,
        // and the built-in address otherwise.
        System.setProperty(AI_URL, " ");
        String env = System.getenv("NEXTLVL_QUESTS_AI_URL");
        assertEquals(env != null && !env.isBlank() ? env : "https://quest-api.example/api/boards/generate", QuestAiSettings.endpointUrl());

        // 200 ms is raised to 1 second, 2500 ms is kept, and a value that is not a number gives 10
        // seconds.
        Map<String, Duration> timeouts = Map.of("200", Duration.ofSeconds(1), "2500", Duration.ofMillis(2500), "soon", Duration.ofSeconds(10));
        try {
            timeouts.forEach((raw, expected) -> {
                System.setProperty("nextlvl.quests.ai.timeoutMs", raw);
                assertEquals(expected, QuestAiSettings.timeout(), raw);
            });
        } finally {
            // Cleared so that later tests see the default timeout.
            System.clearProperty("nextlvl.quests.ai.timeoutMs");
        }
    }

    @Test
    void rewardLabelsDropWholeDecimalsAndUseADotInAnyLocale() {
        QuestCard card = board(ROOT).quests().get(0);
        Locale before = Locale.getDefault();
        // The German locale writes decimals with a comma; the label must still use a dot and drop
        // ".0" from whole values.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("6% XP", card.xpPercentLabel());
            assertEquals("12.5% XP", new QuestCard("a", "b", card.tier(), card.type(), "", "", "", "", 12.5, QuestStatus.AVAILABLE).xpPercentLabel());
        } finally {
            // Restores the JVM-wide default for later tests.
            Locale.setDefault(before);
        }
    }

    @Test
    void aBoardWithoutScheduleIsNeverDue() {
        QuestBoardSnapshot unscheduled = new QuestBoardSnapshot(1L, List.of());
        // Without a schedule no time is late enough, not even Long.MAX_VALUE.
        assertFalse(unscheduled.isRefreshDue(Long.MAX_VALUE));
        assertFalse(unscheduled.withRefreshSchedule(true, 100L).isRefreshDue(99L));
        // With a schedule set at 100, the board is due from day time 100 onward.
        assertTrue(unscheduled.withRefreshSchedule(true, 100L).isRefreshDue(100L));
    }

    /**
     * Encodes into a fresh unpooled buffer and decodes from the same one, so decode reads exactly
     * the bytes that encode wrote.
     */
    private static <P> P roundTrip(P packet, BiConsumer<P, FriendlyByteBuf> encode, Function<FriendlyByteBuf, P> decode) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(packet, buffer);
        return decode.apply(buffer);
    }
}
