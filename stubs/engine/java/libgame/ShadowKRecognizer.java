package libgame;

import com.beldelin.kchat.KRecognizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for libGame's side of KRecognizer (see ShadowKartNative): prints and keeps each call
 * of its three natives.
 */
@Implements(KRecognizer.class)
public class ShadowKRecognizer {
    @Implementation
    protected static void nativeCacheDirectBufferAddress(ByteBuffer bytebuffer) {
        ShadowKartNative.record("KRecognizer.nativeCacheDirectBufferAddress", bytebuffer.capacity());
    }

    @Implementation
    protected static void nativeOnResult(String text) {
        ShadowKartNative.record("KRecognizer.nativeOnResult", text);
    }

    @Implementation
    protected static void nativeOnError(int errorCode, String text) {
        ShadowKartNative.record("KRecognizer.nativeOnError", errorCode, text);
    }
}
