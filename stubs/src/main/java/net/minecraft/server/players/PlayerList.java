// Stand-in for the game's list of the players logged in to a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** The players online; the host adds each one as it logs in. */
    public List<ServerPlayer> m_11314_() {
        return players;
    }
}
