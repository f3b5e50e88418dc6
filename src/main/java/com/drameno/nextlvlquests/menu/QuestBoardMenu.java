/*
 * Container menu for a quest board that has no slots and holds only the board's position and a
 * QuestBoardSnapshot. The server builds it directly from a position. The client builds it from the
 * buffer the open-screen call filled. setSnapshot replaces the placeholder snapshot created at
 * construction.
 */
package com.drameno.nextlvlquests.menu;

import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class QuestBoardMenu extends AbstractContainerMenu {
    private final BlockPos boardPos;
    /**
     * Never null: it starts as a default snapshot keyed from the board position, and setSnapshot
     * falls back to the same default when given null.
     */
    private QuestBoardSnapshot snapshot;

    /**
     * Client-side constructor, which reads back the position the server wrote into the open-screen
     * buffer.
     */
    public QuestBoardMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.m_130135_());
    }

    public QuestBoardMenu(int containerId, Inventory inventory, BlockPos boardPos) {
        super(ModMenus.QUEST_BOARD.get(), containerId);
        // The position stored after m_7949_ is what getBoardPos returns and what the packet
        // handlers compare with equals, so both sides must resolve to the same value.
        this.boardPos = boardPos.m_7949_();
        this.snapshot = QuestBoardSnapshot.createDefaultForBoard(this.boardPos.m_121878_());
    }

    public BlockPos getBoardPos() {
        return boardPos;
    }

    public QuestBoardSnapshot getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(QuestBoardSnapshot snapshot) {
        this.snapshot = snapshot == null ? QuestBoardSnapshot.createDefaultForBoard(boardPos.m_121878_()) : snapshot;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Always returns true, so nothing here closes the menu over distance or block state; each
        // packet handler instead checks that the open menu's position matches the packet.
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        return ItemStack.f_41583_;
    }
}
