// Stand-in for the Velocity API.
package com.velocitypowered.api.event.proxy;

// Fired when the proxy stops.
public final class ProxyShutdownEvent {
}
