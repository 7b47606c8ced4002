package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the iFlytek cloud speech SDK (no registry serves it): only what KRecognizer
 * calls. createUtility keeps and logs its parameters; there is no speech service behind it.
 */
public class SpeechUtility {
    private static String sParams = null;

    public static SpeechUtility createUtility(Context context, String params) {
        Log.i("SpeechUtility", "createUtility " + params);
        sParams = params;
        return new SpeechUtility();
    }
}
