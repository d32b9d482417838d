// Stand-in for the Velocity API.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

// Who runs a command: the console or a player.
public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
