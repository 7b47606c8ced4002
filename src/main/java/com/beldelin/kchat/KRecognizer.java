/*
 * Bridges native code to a cloud speech recognizer: native code supplies audio through a shared
 * direct buffer and gets recognized text or errors back through native callbacks. initRecognizer
 * sets up the SDK with an app id, then createRecognizer configures one static recognizer for a
 * given sample rate and language and registers the buffer with native code. start, writeAudio,
 * stop and cancel then drive one session at a time over shared static state, so createRecognizer
 * has to run before any of them.
 */
package com.beldelin.kchat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.nio.ByteBuffer;

public class KRecognizer {
    private static final String TAG = "KChat";
    private static SpeechRecognizer mSpeechRecognizer = null;
    private static RecognizerListener mRecognizerListener = null;

    /**
     * Sized in createRecognizer from the sample rate; native code keeps its address, and
     * writeAudio sends its first bytesRead bytes to the recognizer.
     */
    private static ByteBuffer mByteBuffer = null;

    /**
     * True from start until stop or cancel; while it is false, writeAudio drops audio and cancel
     * does nothing.
     */
    private static boolean mWorking = false;
    /**
     * Collects the result fragments of the current session until the last one is delivered.
     */
    private static String  mText = "";

    public static void initRecognizer(Context context, String recognizerAppId) {
        Log.d(TAG, "Recognizer init, appid: " + recognizerAppId);
        SpeechUtility.createUtility(context, "appid=" + recognizerAppId);
    }

    public static void createRecognizer(final Context context, int sampleRate, String lang) {
        Log.d(TAG, "Recognizer create, samplerate: " + sampleRate + ", lang: " + lang);
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(context, null);
        mSpeechRecognizer.setParameter("domain", "iat");
        mSpeechRecognizer.setParameter("asr_nbest", "1");
        mSpeechRecognizer.setParameter("asr_wbest", "1");
        mSpeechRecognizer.setParameter("asr_ptt", "0");
        // With voice activity detection off and the audio source set to -1, the session is fed by
        // writeAudio calls instead of a device source.
        mSpeechRecognizer.setParameter("vad_enable", "0");
        mSpeechRecognizer.setParameter("audio_source", "-1");
        mSpeechRecognizer.setParameter("result_type", "plain");
        mSpeechRecognizer.setParameter("language", lang);
        mSpeechRecognizer.setParameter("sample_rate", sampleRate + "");

        mRecognizerListener = new RecognizerListener() {

            @Override
            public void onBeginOfSpeech() {
            }
            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(SpeechError error) {
                nativeOnError(error.getErrorCode(), error.getPlainDescription(true));
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }

            @Override
            public void onVolumeChanged(int volume, byte[] data) {
            }

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                String text = results.getResultString();
                Log.d(TAG, text);
                // Empty fragments are skipped so no stray separators appear; fragments "hello"
                // then "world" give "hello, world".
                if (text.length() > 0) {
                    if (mText.length() > 0) {
                        mText += ", ";
                    }
                    mText += text;
                }
                // The final result sends the joined text to native code and clears it for the next
                // session.
                if (isLast) {
                    nativeOnResult(mText);
                    mText = "";
                }
            }
        };

        // 16-bit samples, 100 ms of audio
        mByteBuffer = ByteBuffer.allocateDirect(sampleRate / 5 * 2);
        // At 16000 Hz the buffer above is 16000 / 5 * 2 = 6400 bytes; native code receives it
        // here.
        nativeCacheDirectBufferAddress(mByteBuffer);
    }

    /**
     * Returns false and changes nothing if a session is already listening; otherwise it clears
     * leftover text, lets writeAudio through and starts listening with the shared listener.
     */
    public static boolean start() {
        boolean ret = true;
        if (mSpeechRecognizer.isListening()) {
            ret = false;
        } else {
            mWorking = true;
            mText = "";
            mSpeechRecognizer.startListening(mRecognizerListener);
        }
        return ret;
    }

    public static void stop() {
        // Cleared before stopping so that later writeAudio calls are ignored.
        mWorking = false;
        if (mSpeechRecognizer.isListening()) {
            mSpeechRecognizer.stopListening();
        }
    }

    public static void cancel() {
        // Acts only while a session is marked working, so calling cancel after stop does nothing.
        if (mWorking) {
            mWorking = false;
            if (mSpeechRecognizer.isListening()) {
                mSpeechRecognizer.cancel();
            }
        }
    }

    /**
     * bytesRead is how many bytes sit at the start of the shared buffer and must not exceed its
     * size.
     */
    public static void writeAudio(int bytesRead) {
        if (mWorking) {
            mSpeechRecognizer.writeAudio(mByteBuffer.array(), 0, bytesRead);
        }
    }

    /**
     * Called once from createRecognizer; the other two natives deliver the joined text, or the
     * error code and description, to native code.
     */
    private static native void nativeCacheDirectBufferAddress(ByteBuffer bytebuffer);
    private static native void nativeOnResult(String text);
    private static native void nativeOnError(int errorCode, String text);
}
