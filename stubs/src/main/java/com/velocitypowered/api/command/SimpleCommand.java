// Stand-in for the Velocity API.
package com.velocitypowered.api.command;

// A command that runs with the source that invoked it.
public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    /**
     * Only the source is given here, unlike Velocity, whose Invocation also carries the alias and
     * the arguments.
     */
    interface Invocation {
        CommandSource source();
    }
}
