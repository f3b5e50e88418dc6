/*
 * Registers operator commands that restart quest generation for a quest board. Both /nextlvlquests
 * refresh_board and the top-level /refresh_board take an optional position; without one, the block
 * the player looks at within 10 blocks is used. Either path maps that block to the board's root
 * position, checks that it is a quest board, and asks the world store to force generation,
 * reporting success or a translated failure.
 */
package com.drameno.nextlvlquests.command;

import com.drameno.nextlvlquests.NextLVLQuestsMod;
import com.drameno.nextlvlquests.quest.service.QuestBoardLocator;
import com.drameno.nextlvlquests.quest.service.QuestBoardWorldStore;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = NextLVLQuestsMod.MOD_ID)
public final class QuestBoardCommands {
    private QuestBoardCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 is required on the refresh_board node, not on the root literal.
        dispatcher.register(Commands.literal("nextlvlquests")
                .then(Commands.literal("refresh_board")
                        .requires(source -> source.hasPermission(2))
                        .executes(QuestBoardCommands::refreshLookedAtBoard)
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> refreshSpecifiedBoard(ctx, BlockPosArgument.getLoadedBlockPos(ctx, "pos")))))
        );

        // Top-level shortcut for the same subcommand.
        dispatcher.register(Commands.literal("refresh_board")
                .requires(source -> source.hasPermission(2))
                .executes(QuestBoardCommands::refreshLookedAtBoard)
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> refreshSpecifiedBoard(ctx, BlockPosArgument.getLoadedBlockPos(ctx, "pos")))));
    }

    private static int refreshLookedAtBoard(CommandContext<CommandSourceStack> ctx) {
        // Only players can run the command, because the look ray and the store call need a
        // ServerPlayer; returning 0 tells Brigadier the command failed.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.translatable("command.nextlvl_quests.player_only"));
            return 0;
        }

        // Casts a ray 10 blocks from the player's eyes, ignoring fluids.
        HitResult hit = player.pick(10.0, 0.0f, false);
        if (!(hit instanceof BlockHitResult blockHit)) {
            ctx.getSource().sendFailure(Component.translatable("command.nextlvl_quests.no_board_target"));
            return 0;
        }

        return refreshSpecifiedBoard(ctx, blockHit.getBlockPos());
    }

    private static int refreshSpecifiedBoard(CommandContext<CommandSourceStack> ctx, BlockPos clickedPos) {
        // Checked again because the explicit-position form enters here directly, without passing
        // through refreshLookedAtBoard.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.translatable("command.nextlvl_quests.player_only"));
            return 0;
        }

        // QuestBoardLocator maps the given position to the board's root, and that root, not the
        // raw position, is validated and refreshed.
        BlockPos rootPos = QuestBoardLocator.resolveRootPos(player.serverLevel(), clickedPos);
        if (!QuestBoardLocator.isQuestBoard(player.serverLevel(), rootPos)) {
            ctx.getSource().sendFailure(Component.translatable("command.nextlvl_quests.no_board_target"));
            return 0;
        }

        QuestBoardWorldStore store = QuestBoardWorldStore.get(player.serverLevel());
        // A false result from forceGenerate is reported with the already-started message, and the
        // command returns 0.
        boolean started = store.forceGenerate(player, rootPos);
        if (!started) {
            ctx.getSource().sendFailure(Component.translatable("command.nextlvl_quests.refresh_started_already"));
            return 0;
        }

        // Passing true also broadcasts the success message to other operators; returning 1 reports
        // one success.
        ctx.getSource().sendSuccess(() -> Component.translatable("command.nextlvl_quests.refresh_started", rootPos.toShortString()), true);
        return 1;
    }
}
