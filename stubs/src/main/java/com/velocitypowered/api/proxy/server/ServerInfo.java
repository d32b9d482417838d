// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy.server;

// What the proxy knows of a server: its name.
public final class ServerInfo {
    private final String name;

    /**
     * Takes only a name, unlike Velocity's ServerInfo, which takes a name and an
     * InetSocketAddress.
     */
    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
