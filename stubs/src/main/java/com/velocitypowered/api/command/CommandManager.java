// Stand-in for the Velocity API.
package com.velocitypowered.api.command;

// Keeps the proxy's commands by alias.
public interface CommandManager {
    void register(String alias, Command command, String... otherAliases);
}
