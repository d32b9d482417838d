// Stand-in for the Velocity API.
package com.velocitypowered.api.command;

// A command that can be registered with the CommandManager.
public interface Command {
}
