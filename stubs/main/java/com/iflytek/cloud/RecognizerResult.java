package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek recognition result (see SpeechUtility).
 */
public class RecognizerResult {
    private final String mText;

    public RecognizerResult(String text) {
        mText = text;
    }

    public String getResultString() {
        return mText;
    }
}
