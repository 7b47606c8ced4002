package com.beldelin.platform.android;

/**
 * Stand-in for the publisher platform SDK's game-server entry (see Beldelin).
 */
public class BeldelinServerListEntity {
    public final String serverId;

    public BeldelinServerListEntity(String serverId) {
        this.serverId = serverId;
    }
}
