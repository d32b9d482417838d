// Stand-in for the Velocity API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

// Fired when a player has logged in.
public final class PostLoginEvent {
    private final Player player;

    public PostLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
