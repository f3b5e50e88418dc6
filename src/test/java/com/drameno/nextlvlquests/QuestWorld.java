package com.drameno.nextlvlquests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drameno.nextlvl.progression.capability.ClassProgress;
import com.drameno.nextlvl.progression.capability.IClassProgress;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestStatus;
import com.drameno.nextlvlquests.quest.service.PlayerQuestStateStore;
import com.drameno.nextlvlquests.quest.service.QuestBoardWorldStore;
import com.sun.net.httpserver.HttpServer;

import host.Launcher;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

/**
 * A fresh world and player per test, through the stand-in launcher; the mod itself is loaded once
 * per JVM. Board generation goes to a closed loopback port unless a test points it elsewhere, so the
 * board keeps its default cards.
 */
abstract class QuestWorld {
    static final String AI_URL = "nextlvl.quests.ai.url";
    static final BlockPos ROOT = new BlockPos(0, 64, 0);

    final Launcher game;

    QuestWorld() {
        // Set before every launcher is created; tests that need a backend override it afterwards.
        System.setProperty(AI_URL, "http://127.0.0.1:9/unreachable");
        game = new Launcher("Tester", new PrintStream(OutputStream.nullOutputStream()));
    }

    String act(String line) {
        return game.act(line);
    }

    /** A 3-wide, 2-high board along X whose bottom middle is the given position. */
    void buildBoard(BlockPos root) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 1; dy++) {
                act("place " + (root.m_123341_() + dx) + " " + (root.m_123342_() + dy) + " " + root.m_123343_() + " nextlvl:quest_board");
            }
        }
    }

    /** Builds the board at ROOT, opens it and renders once, so the buttons sit where the frame shows them. */
    void openBoard() {
        buildBoard(ROOT);
        act("use 0 64 0");
        act("render");
    }

    void clickCard(int index) {
        // Three columns 114 apart from x 77 and rows 80 apart from y 95; index 4 clicks (191,
        // 175). Valid only after a render.
        act("click " + (77 + index % 3 * 114) + " " + (95 + index / 3 * 80));
    }

    void accept(int... indexes) {
        for (int index : indexes) {
            clickCard(index);
            // The Accept button in the details panel of the selected card.
            act("click 450 268");
        }
    }

    void turnIn(int index) {
        clickCard(index);
        act("render");
        // Rendered first so the turn-in button is laid out for the selected card.
        act("click 419 296");
    }

    QuestBoardSnapshot board(BlockPos root) {
        return QuestBoardWorldStore.get(game.level()).getOrCreate(game.level(), root);
    }

    String questId(int index) {
        return board(ROOT).quests().get(index).id();
    }

    QuestStatus status(int index) {
        return PlayerQuestStateStore.readStatuses(game.player()).get(questId(index));
    }

    int progress(int index) {
        return PlayerQuestStateStore.getProgress(game.player(), questId(index));
    }

    ClassProgress classProgress() {
        // Null when the player has no class progress capability.
        return (ClassProgress) game.player().getCapability(IClassProgress.CLASS_PROGRESS_CAP).orElse(null);
    }

    /** Waits, in short steps that run the server's queued work, until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // At most 100 rounds of "wait 50"; fails if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            act("wait 50");
        }
        assertTrue(condition.getAsBoolean(), "condition not met in time");
    }

    static List<String> screenTexts(String frame) {
        // Keeps what lies between the first quote and the last character, the closing quote.
        return frame.lines().filter(line -> line.startsWith("screen text")).map(line -> line.substring(line.indexOf('"') + 1, line.length() - 1)).toList();
    }

    /** A loopback backend of the test's own, answering from the request body; the AI URL is pointed at it. */
    static HttpServer backend(Function<String, String> answer) throws IOException {
        // Port 0 picks any free loopback port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.apply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // The body is fully built first, so its exact length can be sent as the content
            // length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set after start, once the port is bound; the "/" context answers any path.
        System.setProperty(AI_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/generate");
        return server;
    }
}
