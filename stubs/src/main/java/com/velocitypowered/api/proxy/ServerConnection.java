// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

// A player's connection to a server.
public interface ServerConnection {
    ServerInfo getServerInfo();
}
