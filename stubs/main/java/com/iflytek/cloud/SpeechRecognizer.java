package com.iflytek.cloud;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iFlytek recognizer (see SpeechUtility). It recognises no speech: it collects
 * the audio written while listening and, on stopListening, answers with how much it got (bytes
 * and, at 16-bit samples of the sample_rate parameter, milliseconds), or with a "no speech"
 * error when nothing was written. cancel ends listening with no answer.
 */
public class SpeechRecognizer {
    public static final int ERROR_NO_SPEECH = 1;

    private final Map<String, String> mParams = new HashMap<>();
    private final ByteArrayOutputStream mAudio = new ByteArrayOutputStream();
    private RecognizerListener mListener = null;

    public static SpeechRecognizer createRecognizer(Context context, Object initListener) {
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        mParams.put(key, value);
        return true;
    }

    public boolean isListening() {
        return mListener != null;
    }

    public int startListening(RecognizerListener listener) {
        mAudio.reset();
        mListener = listener;
        listener.onBeginOfSpeech();
        return 0;
    }

    public int writeAudio(byte[] buffer, int offset, int length) {
        if (mListener != null) {
            mAudio.write(buffer, offset, length);
        }
        return 0;
    }

    public void stopListening() {
        RecognizerListener listener = mListener;
        mListener = null;
        if (listener == null) {
            return;
        }
        listener.onEndOfSpeech();
        int bytes = mAudio.size();
        if (bytes == 0) {
            listener.onError(new SpeechError(ERROR_NO_SPEECH, "no speech"));
        } else {
            int rate = Integer.parseInt(mParams.getOrDefault("sample_rate", "16000"));
            long ms = bytes / 2 * 1000L / rate;
            listener.onResult(new RecognizerResult(bytes + " bytes, " + ms + " ms"), true);
        }
    }

    public void cancel() {
        mListener = null;
        mAudio.reset();
    }
}
