// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

// A pending move of a player to another server.
public interface ConnectionRequestBuilder {
    // Starts the move without reporting its outcome.
    void fireAndForget();
}
