/*
 * Drives KRecognizer's static session through start, audio writes, stop and cancel, and feeds its
 * speech listener directly, checking what the engine record gets. The record's first entry is the
 * buffer-address call made when the recognizer is created, so answers are read from index 1 on.
 */
package com.beldelin.kchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldelin.th.siamgame.ggplay.rcc.GameTestBase;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class KRecognizerTest extends GameTestBase {
    @Before
    public void createRecognizer() {
        KRecognizer.createRecognizer(activity, 16000, "en_us");
        // On Android a direct buffer has an array; on the JVM it has none, so the test host hands
        // KRecognizer a buffer of the same size that has one.
        ByteBuffer direct = ReflectionHelpers.getStaticField(KRecognizer.class, "mByteBuffer");
        // This has to follow createRecognizer, which makes the buffer whose capacity is copied
        // here.
        ReflectionHelpers.setStaticField(KRecognizer.class, "mByteBuffer", ByteBuffer.allocate(direct.capacity()));
    }

    @Test
    public void recognitionAnswersTheEngineWithResultOrError() {
        assertEquals("KRecognizer.nativeCacheDirectBufferAddress 6400", engine().get(0));
        assertTrue(KRecognizer.start());
        // A second start while a session runs is refused.
        assertFalse(KRecognizer.start());
        KRecognizer.writeAudio(3200);
        KRecognizer.writeAudio(1600);
        KRecognizer.stop();
        // Audio written after stop is not counted, so the result reports only 3200 + 1600 = 4800
        // bytes.
        KRecognizer.writeAudio(3200);

        // A session with no audio ends in the no-speech error, not a result.
        assertTrue(KRecognizer.start());
        KRecognizer.stop();
        assertEquals(Arrays.asList(
                "KRecognizer.nativeOnResult 4800 bytes, 150 ms",
                "KRecognizer.nativeOnError 1 no speech (1)"), engine().subList(1, 3));
    }

    @Test
    public void cancelAnswersNothingAndOnlyActsWhileWorking() {
        KRecognizer.start();
        KRecognizer.writeAudio(3200);
        KRecognizer.cancel();
        KRecognizer.stop();
        KRecognizer.cancel();
        // Only the buffer-address entry is recorded, because cancel sends neither result nor
        // error; start succeeding again shows that cancel ended the session.
        assertEquals(1, engine().size());
        assertTrue(KRecognizer.start());
    }

    @Test
    public void partialResultsAreJoinedAndSentOnceOnTheLast() {
        RecognizerListener listener = ReflectionHelpers.getStaticField(KRecognizer.class, "mRecognizerListener");
        listener.onResult(new RecognizerResult("turn left"), false);
        // Empty pieces are dropped and the rest are joined with ", " up to a piece marked last;
        // the next last piece is sent alone, so joining starts fresh after each send.
        listener.onResult(new RecognizerResult(""), false);
        listener.onResult(new RecognizerResult("go"), true);
        listener.onResult(new RecognizerResult("again"), true);
        assertEquals(Arrays.asList("KRecognizer.nativeOnResult turn left, go", "KRecognizer.nativeOnResult again"),
                engine().subList(1, 3));
    }
}
