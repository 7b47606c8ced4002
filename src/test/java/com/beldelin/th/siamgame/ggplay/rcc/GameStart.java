package com.beldelin.th.siamgame.ggplay.rcc;

import com.obsalia.lib.KSurfaceView;

import libgame.ShadowKartNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): plays the host's part and no more. It launches GameActivity through
 * create/start/resume, brings up its surface as the window system would, and prints what the
 * engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().start().resume().visible().get();
        KSurfaceView view = (KSurfaceView) activity.getSurfaceView();
        view.surfaceCreated(new WindowSurface());
        System.out.println("The engine received: " + ShadowKartNative.calls());
    }
}
