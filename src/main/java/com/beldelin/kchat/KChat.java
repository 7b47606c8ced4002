package com.beldelin.kchat;

import android.content.Context;

/**
 * Start of the voice-chat module. The game calls init once at launch, which sets up the speech
 * utility that KRecognizer works through.
 */
public class KChat {
    public static void init(Context context, String appId) {
        KRecognizer.initRecognizer(context, appId);
    }
}
