/*
 * Identifies quest-board blocks by their registry key and maps any block of a board to one shared
 * position. resolveRootPos checks the start block, then collectConnected gathers connected board
 * blocks with a breadth-first flood fill limited to a box around the start. From that set
 * resolveRootPos takes the lowest row and picks its median block, so different blocks of one board
 * can resolve to the same root.
 */
package com.drameno.nextlvlquests.quest.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class QuestBoardLocator {
    private static final ResourceLocation QUEST_BOARD_ID = new ResourceLocation("nextlvl", "quest_board");

    private QuestBoardLocator() {
    }

    /**
     * True only when the registry key of the block read from level for pos equals QUEST_BOARD_ID;
     * any other block, or a null key, gives false.
     */
    public static boolean isQuestBoard(Level level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        return QUEST_BOARD_ID.equals(ForgeRegistries.BLOCKS.getKey(block));
    }

    // Picks the middle block of the lowest row of a connected multi-block quest board.
    public static BlockPos resolveRootPos(Level level, BlockPos startPos) {
        BlockPos immutableStart = startPos.m_7949_();
        // A position that is not a board is returned as given, so callers may pass any clicked
        // position.
        if (!isQuestBoard(level, immutableStart)) {
            return immutableStart;
        }

        Set<BlockPos> connected = collectConnected(level, immutableStart);
        if (connected.isEmpty()) {
            return immutableStart;
        }

        int minY = connected.stream()
                .mapToInt(Vec3i::m_123342_)
                .min()
                .orElse(immutableStart.m_123342_());

        Comparator<BlockPos> byXThenZ = Comparator.comparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123343_);
        List<BlockPos> bottomRow = connected.stream()
                .filter(pos -> pos.m_123342_() == minY)
                .sorted(byXThenZ)
                .toList();

        Set<Integer> xs = new HashSet<>();
        Set<Integer> zs = new HashSet<>();
        for (BlockPos pos : bottomRow) {
            xs.add(pos.m_123341_());
            zs.add(pos.m_123343_());
        }

        // For three or more bottom blocks in a straight line along X (one distinct Z) or along Z
        // (one distinct X), the median along that axis is taken; X values 10, 11, 12 give index 3
        // / 2 = 1, the block at X 11.
        if (bottomRow.size() >= 3) {
            if (zs.size() == 1) {
                List<BlockPos> sorted = new ArrayList<>(bottomRow);
                sorted.sort(Comparator.comparingInt(BlockPos::m_123341_));
                return sorted.get(sorted.size() / 2).m_7949_();
            }

            if (xs.size() == 1) {
                List<BlockPos> sorted = new ArrayList<>(bottomRow);
                sorted.sort(Comparator.comparingInt(BlockPos::m_123343_));
                return sorted.get(sorted.size() / 2).m_7949_();
            }
        }

        // Otherwise (fewer than three blocks, or a bottom row spread over both X and Z) the median
        // in X-then-Z order is used; two blocks at X 4 and 5 give index 2 / 2 = 1, so X 5, the
        // higher one.
        List<BlockPos> sorted = new ArrayList<>(bottomRow);
        sorted.sort(byXThenZ);
        return sorted.get(sorted.size() / 2).m_7949_();
    }

    /**
     * Breadth-first search from startPos; only positions that were board blocks when queued are
     * ever enqueued, and visited doubles as the result set.
     */
    private static Set<BlockPos> collectConnected(Level level, BlockPos startPos) {
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(startPos);

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            // A block can be queued from several neighbours before it is dequeued, so a failed
            // visited.add drops the repeats.
            if (!visited.add(current) || !isQuestBoard(level, current)) {
                continue;
            }

            // Only expand within a small box around the starting block.
            if (Math.abs(current.m_123341_() - startPos.m_123341_()) > 2
                    || Math.abs(current.m_123342_() - startPos.m_123342_()) > 1
                    || Math.abs(current.m_123343_() - startPos.m_123343_()) > 2) {
                continue;
            }

            // Direction.values() gives the six face directions, so only face-adjacent boards join
            // the set, never diagonal ones.
            for (Direction direction : Direction.values()) {
                BlockPos neighbour = current.m_121945_(direction).m_7949_();
                if (!visited.contains(neighbour) && isQuestBoard(level, neighbour)) {
                    queue.add(neighbour);
                }
            }
        }

        return visited;
    }
}
