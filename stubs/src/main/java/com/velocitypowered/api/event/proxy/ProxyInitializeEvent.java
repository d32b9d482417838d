// Stand-in for the Velocity API.
package com.velocitypowered.api.event.proxy;

// Fired once the proxy has loaded its plug-ins.
public final class ProxyInitializeEvent {
}
