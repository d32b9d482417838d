// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Optional;

// The proxy as a plug-in sees it.
public interface ProxyServer {
    CommandManager getCommandManager();

    Optional<RegisteredServer> getServer(String name);

    Scheduler getScheduler();
}
