/*
 * Drives quest board generation end to end against loopback HTTP backends that the tests start,
 * then checks what the board ends up holding. A board is built, and using it or running the
 * refresh command starts a generation; the test then polls the server through act and waitFor
 * until the answer lands or has provably changed nothing. Backends made with the backend helper
 * build their answer from the request body through goodAnswer and then corrupt or delay it, and
 * latches hold a handler thread so that a generation stays in flight. Each test stops its server
 * in finally, so its port and threads do not outlive it.
 */
package com.drameno.nextlvlquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drameno.nextlvlquests.quest.ai.QuestAiService;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestTier;
import com.drameno.nextlvlquests.quest.service.QuestBoardWorldStore;
import com.drameno.nextlvlquests.quest.service.QuestTemplateCatalog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import host.QuestBackend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** Each test uses a board position of its own, so no generation of another test is still in flight for it. */
class QuestGenerationTest extends QuestWorld {

    @Test
    void viewingAFreshBoardEndsWithTheBackendsCards() throws Exception {
        // QuestBackend.start(0) binds a free port, so the AI URL is set here by hand from the port
        // the server actually got, instead of through the backend helper, which sets it itself.
        HttpServer backend = QuestBackend.start(0);
        System.setProperty(AI_URL, "http://127.0.0.1:" + backend.getAddress().getPort() + "/api/boards/generate");
        try {
            BlockPos pos = new BlockPos(100, 64, 0);
            buildBoard(pos);
            act("use 100 64 0");
            // Generation finishes asynchronously; waitFor polls the flag in "wait 50" steps, up to
            // 100 times, before it fails.
            waitFor(() -> board(pos).aiGenerated());
            QuestBoardSnapshot generated = board(pos);
            assertEquals(9, generated.quests().size());
            for (QuestTier tier : QuestTier.values()) {
                assertEquals(3, generated.quests().stream().filter(card -> card.tier() == tier).count());
            }
            String frame = act("render");
            for (QuestCard card : generated.quests()) {
                // Every title must be at least one character followed by Bounty, Supply or Dig, or
                // be exactly "Class Trial".
                assertTrue(card.titleEn().matches(".+ (Bounty|Supply|Dig)|Class Trial"), card.titleEn());
                // The frame quotes each title cut to at most 14 characters, so a 20-character
                // title must appear as its first 14 characters between quotes, while a shorter one
                // appears whole.
                assertTrue(frame.contains("\"" + card.titleEn().substring(0, Math.min(14, card.titleEn().length())) + "\""), frame);
            }
        } finally {
            backend.stop(0);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"eight quests", "unknown template", "tier mismatch", "repeated template"})
    void aBadAnswerLeavesTheBoardAsItWas(String fault) throws Exception {
        // Counted down once the handler has built its answer, so the test knows the response has
        // gone out before it compares the boards.
        CountDownLatch answered = new CountDownLatch(1);
        HttpServer backend = backend(request -> {
            JsonObject answer = goodAnswer(request);
            JsonArray quests = answer.getAsJsonArray("quests");
            JsonObject first = quests.get(0).getAsJsonObject();
            // Each case breaks a different rule of a valid answer; default covers "repeated
            // template", which copies the first card's template key onto the second card, and
            // since both are EASY only the key repeats.
            switch (fault) {
                // Index 8 is the last of the nine cards, leaving eight.
                case "eight quests" -> quests.remove(8);
                case "unknown template" -> first.addProperty("template_key", "no_such_template");
                // The first card holds an EASY template, so claiming HARD contradicts it.
                case "tier mismatch" -> first.addProperty("tier", "HARD");
                default -> quests.get(1).getAsJsonObject().add("template_key", first.get("template_key"));
            }
            answered.countDown();
            return answer.toString();
        });
        try {
            // The x coordinate follows the fault's length; for example, "tier mismatch" (13
            // characters) builds at 213.
            BlockPos pos = new BlockPos(200 + fault.length(), 64, 0);
            buildBoard(pos);
            act("use " + pos.m_123341_() + " 64 0");
            // Taken right after use, before the answer can be applied, as the state the board must
            // keep.
            QuestBoardSnapshot before = board(pos);
            assertTrue(answered.await(10, TimeUnit.SECONDS));
            // Gives the server time to process the refused answer; an accepted one would have
            // changed the snapshot.
            act("wait 300");
            assertEquals(before, board(pos));
        } finally {
            backend.stop(0);
        }
    }

    @Test
    void refreshingABoardWhoseGenerationIsStillRunningSaysSo() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer backend = backend(request -> {
            // Blocks the handler until release, so the first refresh is still waiting on its
            // answer when the second command arrives.
            await(release);
            return "{}";
        });
        try {
            buildBoard(new BlockPos(300, 64, 0));
            assertTrue(act("cmd refresh_board 300 64 0").contains("[chat] Refreshing the quest board at 300, 64, 0."));
            assertTrue(act("cmd refresh_board 300 64 0").contains("[chat, red] This quest board is already being refreshed."));
        } finally {
            // Released before stopping, so the blocked handler thread returns instead of waiting
            // out its 10-second limit.
            release.countDown();
            backend.stop(0);
        }
    }

    @Test
    void aBoardGeneratedWhileThePlayerChangesDimensionLandsInItsOwnLevel() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer backend = backend(request -> {
            await(release);
            return goodAnswer(request).toString();
        });
        try {
            BlockPos pos = new BlockPos(400, 64, 0);
            buildBoard(pos);
            act("use 400 64 0");
            // A second level with its own empty data storage, which the player enters while the
            // answer is held back.
            ServerLevel nether = new ServerLevel(game.level().getServer(),
                    new ResourceKey<>(new ResourceLocation("dimension"), new ResourceLocation("the_nether")), new DimensionDataStorage(new HashMap<>()));
            game.player().changeDimension(nether);
            // Only now does the backend answer, so the result arrives after the player has left
            // the board's level.
            release.countDown();
            waitFor(() -> board(pos).aiGenerated());
            // The "boards" list read from the nether's store through m_7176_ must be empty: the
            // cards landed only in the level the board stands in.
            assertTrue(QuestBoardWorldStore.get(nether).m_7176_(new CompoundTag()).m_128437_("boards", 10).isEmpty());
        } finally {
            backend.stop(0);
        }
    }

    @Test
    void generatedCardsClampTargetCountsKeepRewardsInRangeAndFallBackToTypeTitles() throws Exception {
        HttpServer backend = backend(request -> {
            JsonObject answer = goodAnswer(request);
            for (JsonElement element : answer.getAsJsonArray("quests")) {
                JsonObject quest = element.getAsJsonObject();
                // Edits are keyed by template key; any other template passes through the no-op
                // default unchanged.
                Map<String, Consumer<JsonObject>> edits = Map.of(
                        "easy_zombie_hunt", q -> q.addProperty("target_count", 1000),
                        "easy_feather_gathering", q -> q.addProperty("target_count", -3),
                        "hard_class_growth", q -> q.addProperty("target_count", 99));
                edits.getOrDefault(quest.get("template_key").getAsString(), q -> { }).accept(quest);
            }
            JsonArray quests = answer.getAsJsonArray("quests");
            // The first three cards are the first three EASY templates; their titles become blank,
            // a phrase with a number, and two letters.
            quests.get(0).getAsJsonObject().addProperty("title_en", " ");
            quests.get(1).getAsJsonObject().addProperty("title_en", "collect 8 FEATHERS");
            quests.get(2).getAsJsonObject().addProperty("title_en", "ab");
            return answer.toString();
        });
        try {
            // Calls the generator directly with 7L and the player, without any board block, and
            // gets the finished snapshot back.
            QuestBoardSnapshot board = QuestAiService.generateBoard(7L, game.player());
            Map<String, QuestCard> byTemplate = new java.util.HashMap<>();
            board.quests().forEach(card -> byTemplate.put(card.templateKey(), card));
            // Out-of-range counts are not kept: 1000 and -3 both end as 6 here, and 99 for the
            // class-growth template ends as 10.
            assertEquals(6, byTemplate.get("easy_zombie_hunt").targetCount());
            assertEquals(6, byTemplate.get("easy_feather_gathering").targetCount());
            assertEquals(10, byTemplate.get("hard_class_growth").targetCount());
            // None of the three edited titles survives; each card gets the title of its type
            // instead.
            assertEquals(List.of("Hunt", "Collection", "Mining"), board.quests().subList(0, 3).stream().map(QuestCard::titleEn).toList());
            // The answer carries no reward, so every xpPercent the service picks must lie within
            // its template's minXp..maxXp.
            for (QuestCard card : board.quests()) {
                QuestTemplateCatalog.QuestTemplate template = QuestTemplateCatalog.get(card.templateKey());
                assertTrue(card.xpPercent() >= template.minXp() && card.xpPercent() <= template.maxXp(), card.toString());
            }
        } finally {
            backend.stop(0);
        }
    }

    /** The first three templates of each tier of the request, as a well-formed answer. */
    private static JsonObject goodAnswer(String request) {
        // For each of EASY, MEDIUM and HARD, the request is parsed again and the first three
        // allowed templates of that tier are taken in request order, which gives nine quests when
        // the request offers at least three per tier.
        JsonArray quests = new JsonArray();
        for (String tier : List.of("EASY", "MEDIUM", "HARD")) {
            JsonParser.parseString(request).getAsJsonObject().getAsJsonArray("allowed_templates").asList().stream()
                    .map(JsonElement::getAsJsonObject)
                    .filter(template -> template.get("tier").getAsString().equals(tier))
                    .limit(3)
                    .forEach(template -> {
                        JsonObject quest = new JsonObject();
                        quest.addProperty("tier", tier);
                        quest.add("template_key", template.get("template_key"));
                        quest.addProperty("title_ru", "Заказ");
                        quest.addProperty("title_en", "Order " + template.get("template_key").getAsString());
                        quests.add(quest);
                    });
        }
        JsonObject answer = new JsonObject();
        answer.add("quests", quests);
        return answer;
    }

    private static void await(CountDownLatch latch) {
        try {
            // The boolean result is ignored, so after 10 seconds the handler answers anyway.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching cleared, leaving the interruption visible
            // to the server thread.
            Thread.currentThread().interrupt();
        }
    }
}
