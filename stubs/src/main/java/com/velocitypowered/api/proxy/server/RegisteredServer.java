// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy.server;

// A server that the proxy knows.
public interface RegisteredServer {
    ServerInfo getServerInfo();
}
