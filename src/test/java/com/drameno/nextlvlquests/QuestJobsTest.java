/*
 * Plays a player's path through a quest board in a fresh world: opening a board from any of its
 * blocks, reading the cards, accepting at most three, making progress by kills, mined blocks, held
 * items and class level, turning quests in, and refreshing, saving and reloading boards. Screen
 * actions use QuestWorld's fixed click coordinates, which only line up with buttons after a render
 * has laid them out. Some steps instead send packets straight to the server, to check that it
 * enforces the same rules as the screen. Results are read back from PlayerQuestStateStore and
 * QuestBoardWorldStore rather than from the screen wherever the test can.
 */
package com.drameno.nextlvlquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drameno.nextlvlquests.client.QuestBoardScreen;
import com.drameno.nextlvlquests.menu.QuestBoardMenu;
import com.drameno.nextlvlquests.network.ModMessages;
import com.drameno.nextlvlquests.network.packet.AcceptQuestPacket;
import com.drameno.nextlvlquests.network.packet.TurnInAllQuestsPacket;
import com.drameno.nextlvlquests.network.packet.TurnInQuestPacket;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;
import com.drameno.nextlvlquests.quest.data.QuestTier;
import com.drameno.nextlvlquests.quest.service.PlayerQuestStateStore;
import com.drameno.nextlvlquests.quest.service.QuestBoardWorldStore;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.Test;

class QuestJobsTest extends QuestWorld {

    @Test
    void anyBlockOfABoardOpensTheBoardOfItsRootWithNineCards() {
        buildBoard(ROOT);
        // A stone block well outside the board at ROOT; using it must open nothing.
        act("place 5 64 0 minecraft:stone");
        assertTrue(act("use 5 64 0").contains("nothing opened"));
        assertNull(Minecraft.getInstance().screen);

        // The board's bottom left, top right and top middle blocks; each one must resolve to ROOT.
        for (String block : List.of("-1 64 0", "1 65 0", "0 65 0")) {
            // Closes the previous screen so that each use opens a new one.
            act("close");
            assertTrue(act("use " + block).contains("opened QuestBoardScreen"), block);
            assertEquals(ROOT, ((QuestBoardMenu) game.player().f_36096_).getBoardPos());
        }
        List<String> texts = screenTexts(act("render"));
        // One NEW badge per card, and three cards for each star count, one star count per tier.
        assertEquals(9, texts.stream().filter("NEW"::equals).count());
        for (String stars : List.of("★", "★★", "★★★")) {
            assertEquals(3, texts.stream().filter(stars::equals).count(), stars);
        }
        assertTrue(texts.containsAll(List.of("Zombie hunt", "Coal mining", "Cave purge", "Path of growth")));
    }

    @Test
    void clickingACardShowsItsDetailsAndAcceptIsOnlyActiveWhileFewerThanThreeAreTaken() {
        openBoard();
        // Card 1 is the middle of the top row, clicked at 191, 95.
        clickCard(1);
        String frame = act("render");
        assertTrue(screenTexts(frame).containsAll(List.of("Tier: Easy", "Type: Collect items", "Status: Available", "Objective",
                "Collect 8 feathers", "Progress: 0 / 8", "Reward: 8% XP", "Refresh in: 15:00")), frame);
        assertTrue(frame.contains("active [Accept]"), frame);

        // With three quests taken, Accept turns inactive both on a taken card and on an untaken
        // one, card 4, which also says why.
        accept(0, 1, 3);
        clickCard(1);
        assertTrue(act("render").contains("inactive [Accept]"));
        clickCard(4);
        frame = act("render");
        assertTrue(frame.contains("inactive [Accept]"), frame);
        assertTrue(screenTexts(frame).contains("three quests taken."), frame);
    }

    @Test
    void acceptTakesAtMostThreeQuestsAndCompletesACollectQuestAlreadyHeld() {
        // The feathers are held before accepting, so the collect quest at card 1 completes at once
        // with its full progress of 8.
        act("give minecraft:feather 8");
        openBoard();
        accept(0, 1, 3);
        assertEquals(QuestStatus.ACTIVE, status(0));
        assertEquals(QuestStatus.COMPLETED, status(1));
        assertEquals(8, progress(1));
        assertEquals(QuestStatus.ACTIVE, status(3));

        // Skips the inactive button and sends a packet; the server must also refuse a fourth
        // quest, leaving card 4 without a status and three entries in total.
        ModMessages.sendToServer(new AcceptQuestPacket(ROOT, questId(4)));
        assertNull(status(4));
        assertEquals(3, PlayerQuestStateStore.readStatuses(game.player()).size());
    }

    @Test
    void killsMinedBlocksItemsAndClassLevelsMakeProgress() {
        openBoard();
        // Card 0 counts only the zombie, card 2 counts only the two coal ores, and card 6 counts
        // the zombie and the skeleton; the cow and the stone count for nothing.
        accept(0, 2, 6);
        act("kill minecraft:zombie");
        act("kill minecraft:skeleton");
        act("kill minecraft:cow");
        act("break minecraft:coal_ore");
        act("break minecraft:deepslate_coal_ore");
        act("break minecraft:stone");
        assertEquals(1, progress(0));
        assertEquals(2, progress(6));
        assertEquals(2, progress(2));

        act("close");
        // After the refresh, the quest is found by template key on the current board; 1 kill
        // before and 9 after are more than the hunt's 5.
        act("cmd refresh_board 0 64 0");
        for (int i = 0; i < 9; i++) {
            act("kill minecraft:zombie");
        }
        assertEquals(QuestStatus.COMPLETED, PlayerQuestStateStore.readStatuses(game.player()).get(idOf("easy_zombie_hunt")));
    }

    @Test
    void collectQuestsFollowTheInventoryAndClassLevelQuestsCompleteAtTheLevel() {
        openBoard();
        accept(1, 8);
        act("give minecraft:feather 8");
        // Collect progress follows the inventory as ticks pass, so each change is followed by 20
        // ticks before it is read.
        act("tick 20");
        assertEquals(QuestStatus.COMPLETED, status(1));
        act("clear minecraft:feather");
        act("tick 20");
        // Dropping the items takes a completed collect quest back to ACTIVE with progress 0.
        assertEquals(QuestStatus.ACTIVE, status(1));
        assertEquals(0, progress(1));

        // Card 8 completes at class level 10, not at 9.
        act("classlevel 9");
        act("tick 20");
        assertEquals(QuestStatus.ACTIVE, status(8));
        act("classlevel 10");
        act("tick 20");
        assertEquals(QuestStatus.COMPLETED, status(8));
    }

    @Test
    void turningInACollectQuestTakesItsItemsAndGrantsClassXpOnlyWhileTheyAreHeld() {
        openBoard();
        act("give minecraft:feather 10");
        act("give minecraft:arrow 16");
        accept(1, 4);
        // Turning in card 1 takes the 8 feathers it needs, leaving 2 of the 10, and grants class
        // XP.
        turnIn(1);
        assertEquals(QuestStatus.TURNED_IN, status(1));
        assertTrue(act("status").contains("2 minecraft:feather"));
        assertEquals(12, classProgress().getXp());

        act("clear minecraft:arrow");
        act("give minecraft:arrow 5");
        // With only 5 arrows held, turn-in fails: the quest stays ACTIVE, the arrows stay, and XP
        // stays at 12.
        turnIn(4);
        assertEquals(QuestStatus.ACTIVE, status(4));
        assertTrue(act("status").contains("5 minecraft:arrow"));
        assertEquals(12, classProgress().getXp());

        act("give minecraft:arrow 16");
        act("tick 20");
        act("close");
        // With the screen closed, a turn-in packet sent straight to the server hands nothing in:
        // the quest stays COMPLETED and XP is unchanged.
        ModMessages.sendToServer(new TurnInQuestPacket(ROOT, questId(4)));
        assertEquals(QuestStatus.COMPLETED, status(4));
        assertEquals(12, classProgress().getXp());
    }

    @Test
    void turnInAllHandsInEveryCompletedQuest() {
        openBoard();
        act("give minecraft:feather 8");
        act("classlevel 10");
        accept(0, 1, 8);
        for (int i = 0; i < 5; i++) {
            act("kill minecraft:zombie");
        }
        // Renders so that the turn-in-all button exists at the coordinates clicked below.
        act("render");
        // No board stands at 500, 64, 0; the packet turns nothing in, and the store still holds
        // only the board at ROOT.
        ModMessages.sendToServer(new TurnInAllQuestsPacket(new BlockPos(500, 64, 0)));
        assertEquals(QuestStatus.COMPLETED, status(0));
        assertEquals(1, QuestBoardWorldStore.get(game.level()).m_7176_(new CompoundTag()).m_128437_("boards", 10).size());
        // Turn in all: all three completed quests become TURNED_IN, the feathers are taken, and
        // class XP is granted.
        act("click 485 296");
        for (int index : new int[]{0, 1, 8}) {
            assertEquals(QuestStatus.TURNED_IN, status(index));
        }
        assertFalse(act("status").contains("feather"));
        assertTrue(classProgress().getXp() > 0);
    }

    @Test
    void theHudShowsTakenQuestsOnlyWhileNoScreenIsOpen() {
        openBoard();
        accept(0);
        act("kill minecraft:zombie");
        // While the board screen is open the frame has no HUD lines; after closing, the taken
        // quest shows with its title and progress 1 of 5.
        assertFalse(act("render").contains("hud "));
        act("close");
        String frame = act("render");
        assertTrue(frame.contains("hud text") && frame.contains("\"Zombie hunt\"") && frame.contains("\"1 / 5\""), frame);
    }

    @Test
    void aDueGeneratedBoardRefreshesItsOpenCardsAndKeepsTheQuestsAnyPlayerTook() {
        buildBoard(ROOT);
        // Refreshes first, so the board is a generated one before its due refresh.
        act("cmd refresh_board 0 64 0");
        act("use 0 64 0");
        act("render");
        // Card 2 of the refreshed board is a collect quest; holding its target items makes it
        // complete the moment it is accepted.
        QuestCard collect = board(ROOT).quests().get(2);
        act("give " + collect.targetId() + " " + collect.targetCount());
        accept(0, 2);
        assertEquals(QuestStatus.COMPLETED, status(2));
        // A second player on the server takes card 4, so the refresh must also keep a card that
        // someone other than the tester took.
        ServerPlayer other = new ServerPlayer(game.level(), "Alex");
        game.level().getServer().m_6846_().m_11314_().add(other);
        PlayerQuestStateStore.setStatus(other, questId(4), QuestStatus.ACTIVE);
        QuestBoardSnapshot before = board(ROOT);
        act("close");
        // 18000 ticks make the refresh due, and using the board afterwards lets it apply.
        act("tick 18000");
        act("use 0 64 0");
        QuestBoardSnapshot after = board(ROOT);
        // Cards 0 and 2 (the tester's) and card 4 (the other player's) stay identical; every other
        // slot gets a new id but keeps its tier.
        for (int i = 0; i < 9; i++) {
            if (i == 0 || i == 2 || i == 4) {
                assertEquals(before.quests().get(i), after.quests().get(i));
            } else {
                assertNotEquals(before.quests().get(i).id(), after.quests().get(i).id());
                assertEquals(before.quests().get(i).tier(), after.quests().get(i).tier());
            }
        }
        assertTrue(after.nextRefreshDayTime() > before.nextRefreshDayTime());
    }

    @Test
    void commandRefreshesTheBoardItIsAimedAt() {
        BlockPos root = new BlockPos(60, 64, 0);
        buildBoard(root);
        act("place 5 64 0 minecraft:stone");
        // Any block of the board, here its top right, resolves to the root 60, 64, 0, and the
        // command marks that board generated even with the address QuestWorld sets by default.
        assertTrue(act("cmd refresh_board 61 65 0").contains("[chat] Refreshing the quest board at 60, 64, 0."));
        assertTrue(board(root).aiGenerated());
        // Refused when the position is not a board, when no position is given and none is looked
        // at, and when the player looks at stone; two coordinates do not parse at all.
        assertTrue(act("cmd refresh_board 5 64 0").contains("[chat, red] Look at a quest board or give its position."));
        assertTrue(act("cmd refresh_board").contains("Look at a quest board"));
        act("look 5 64 0");
        assertTrue(act("cmd nextlvlquests refresh_board").contains("Look at a quest board"));
        assertTrue(act("cmd refresh_board 0 64").contains("Unknown or incomplete command"));

        // A separate dispatcher, filled through Forge's RegisterCommandsEvent, runs the commands
        // for a source built from the player with 0 as its last argument.
        CommandDispatcher<CommandSourceStack> server = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server));
        CommandSourceStack notOperator = new CommandSourceStack(game.player(), new PrintStream(OutputStream.nullOutputStream()), 0);
        buildBoard(ROOT);
        // Both the plain and the namespaced form throw for that source, and the board at ROOT
        // stays ungenerated.
        assertThrows(CommandSyntaxException.class, () -> server.execute("refresh_board 0 64 0", notOperator));
        assertThrows(CommandSyntaxException.class, () -> server.execute("nextlvlquests refresh_board 0 64 0", notOperator));
        assertFalse(board(ROOT).aiGenerated());
    }

    @Test
    void reloadKeepsBoardsStatusesAndProgress() {
        openBoard();
        accept(0, 1);
        act("kill minecraft:zombie");
        act("kill minecraft:zombie");
        // Progress and ticks come before the reload; the board snapshot, both statuses and zombie
        // progress 2 must all survive it.
        act("tick 40");
        QuestBoardSnapshot before = board(ROOT);
        act("reload");
        assertEquals(before, board(ROOT));
        assertEquals(QuestStatus.ACTIVE, status(0));
        assertEquals(2, progress(0));
        assertEquals(QuestStatus.ACTIVE, status(1));
    }

    @Test
    void aBoardSavedWithoutFlagAndScheduleLoadsByTheLegacyRules() {
        QuestBoardSnapshot defaults = QuestBoardSnapshot.createDefaultForBoard(ROOT.m_121878_());
        BlockPos other = new BlockPos(10, 64, 0);
        QuestCard refreshed = defaults.quests().get(0);
        // Gets other's board key plus "_r18000_1" as its id, together with the tier and text of
        // ROOT's first default card and 6 XP.
        refreshed = new QuestCard(other.m_121878_() + "_r18000_1", refreshed.templateKey(), refreshed.tier(), refreshed.type(),
                refreshed.titleRu(), refreshed.titleEn(), refreshed.descriptionRu(), refreshed.descriptionEn(), 6, QuestStatus.AVAILABLE);
        QuestBoardWorldStore saved = new QuestBoardWorldStore();
        saved.setBoard(ROOT, defaults);
        saved.setBoard(other, new QuestBoardSnapshot(other.m_121878_(), List.of(refreshed)));
        CompoundTag tag = saved.m_7176_(new CompoundTag());
        // Each saved board entry is swapped for a tag carrying only board_key and quests, so the
        // board loads without a generated flag or refresh schedule.
        for (var board : tag.m_128437_("boards", 10)) {
            CompoundTag legacy = new CompoundTag();
            legacy.m_128356_("board_key", ((CompoundTag) board).m_128454_("board_key"));
            legacy.m_128365_("quests", ((CompoundTag) board).m_128437_("quests", 10));
            ((ListTag) tag.m_128437_("boards", 10)).set(tag.m_128437_("boards", 10).indexOf(board), legacy);
        }

        // Moves day time 100 ticks forward before loading, since the legacy schedule is worked out
        // from the current time.
        act("tick 100");
        QuestBoardWorldStore loaded = QuestBoardWorldStore.load(tag);
        QuestBoardSnapshot legacyDefault = loaded.getOrCreate(game.level(), ROOT);
        QuestBoardSnapshot legacyRefreshed = loaded.getOrCreate(game.level(), other);
        // Without a flag, the card id decides: default ids load as not generated, and an id with
        // the "_r" part loads as generated.
        assertFalse(legacyDefault.aiGenerated());
        assertTrue(legacyRefreshed.aiGenerated());
        // 100 ticks already run plus 18000.
        assertEquals(18100, legacyDefault.nextRefreshDayTime());
        assertEquals(QuestTier.EASY, legacyRefreshed.quests().get(0).tier());
    }

    private String idOf(String templateKey) {
        // First card with the template key; throws if the current board has none.
        return board(ROOT).quests().stream().filter(card -> card.templateKey().equals(templateKey)).findFirst().orElseThrow().id();
    }
}
