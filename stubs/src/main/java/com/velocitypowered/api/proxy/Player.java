// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

// A player connected to the proxy.
public interface Player extends CommandSource {
    Optional<ServerConnection> getCurrentServer();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}
