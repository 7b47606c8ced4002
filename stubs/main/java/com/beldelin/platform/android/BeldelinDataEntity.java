package com.beldelin.platform.android;

/**
 * Stand-in for the publisher platform SDK's data answer (see Beldelin).
 */
public class BeldelinDataEntity {
    private final String mData;

    public BeldelinDataEntity(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
