package com.beldelin.th.siamgame.ggplay.rcc;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The window system's part: a holder whose Surface is valid, handed to the game's
 * KSurfaceView.surfaceCreated as the window system would.
 */
public class WindowSurface extends ShadowSurfaceView.FakeSurfaceHolder {
    private final Surface surface = new Surface(new SurfaceTexture(0));

    @Override
    public Surface getSurface() {
        return surface;
    }
}
