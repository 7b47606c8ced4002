/*
 * Creates, positions, drives and destroys the video and web overlays through the VideoView and
 * WebView commands, finding each overlay among the children of the helper's frame layout. Every
 * command takes a sub-command and a numeric id first, and the answers reach the engine as lines
 * tagged with that id. Video skipping depends on taps, the static mVideoLastClickTime and an
 * optional tip text, and the tests set that time by reflection to place taps inside or outside the
 * two-second window.
 */
package com.obsalia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.beldelin.th.siamgame.ggplay.rcc.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class OverlayViewsTest extends GameTestBase {
    private static <T extends View> T overlay(Class<T> type) {
        RelativeLayout frame = KartHelper.getFrameLayout();
        // Scans from the last child down, so the most recently added overlay of the type is found
        // first.
        for (int i = frame.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(frame.getChildAt(i))) {
                return type.cast(frame.getChildAt(i));
            }
        }
        return null;
    }

    private static void tap(View view) {
        // A single ACTION_DOWN at (5, 5) counts as one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    private static long completions(String tag) {
        return engine().stream().filter(result("VideoView", tag, "complete")::equals).count();
    }

    @Test
    public void videoViewCreatePlaySkipCompleteDestroy() {
        // After the id come width, height and a skip flag, and the new overlay stays invisible
        // until it is positioned.
        KartHelper.callCommonMethod("VideoView", new String[] {"create", "1", "200", "100", "1"});
        KVideoView video = overlay(KVideoView.class);
        assertEquals(View.INVISIBLE, video.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) video.getLayoutParams();
        assertEquals(200, params.width);
        // The overlay is pinned to the top of main_frame and then placed through its margins.
        assertEquals(R.id.main_frame, params.getRules()[RelativeLayout.ALIGN_TOP]);

        // setPosition takes x and then y, seen here as a top margin of 40, and makes the overlay
        // visible.
        KartHelper.callCommonMethod("VideoView", new String[] {"setPosition", "1", "30", "40"});
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(40, params.topMargin);
        KartHelper.callCommonMethod("VideoView", new String[] {"play", "1", "/sdcard/intro.mp4"});
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("file:///sdcard/intro.mp4", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        tap(video);
        tap(video);
        // With skipping on and no tip, the two taps end playback once and stop the video.
        assertEquals(1, completions("1"));
        assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
        shadow.getOnCompletionListener().onCompletion(null);
        // The completion listener sends its own complete line, so a skip followed by a completion
        // answers twice.
        assertEquals(2, completions("1"));

        KartHelper.callCommonMethod("VideoView", new String[] {"destroy", "1"});
        assertNull(overlay(KVideoView.class));
    }

    @Test
    public void videoSkipTipNeedsASecondTapWithinTwoSeconds() {
        // Zero makes the first tap fall outside any earlier two-second window.
        ReflectionHelpers.setStaticField(KVideoView.class, "mVideoLastClickTime", 0L);
        KartHelper.callCommonMethod("VideoView", new String[] {"create", "2", "200", "100", "1", "Tap again to skip"});
        KVideoView video = overlay(KVideoView.class);
        tap(video);
        assertEquals("Tap again to skip", ShadowToast.getTextOfLatestToast());
        assertEquals(0, completions("2"));
        // 2500 ms lies past the two-second window, so the next tap shows the tip again instead of
        // skipping.
        ReflectionHelpers.setStaticField(KVideoView.class, "mVideoLastClickTime", System.currentTimeMillis() - 2500);
        tap(video);
        assertEquals(0, completions("2"));
        assertEquals(2, ShadowToast.shownToastCount());
        // This tap follows the previous one at once, so it skips.
        tap(video);
        assertEquals(1, completions("2"));

        // An empty tip counts as none; without skip, taps do nothing; asset and resource paths.
        KartHelper.callCommonMethod("VideoView", new String[] {"create", "3", "10", "10", "0", ""});
        video = overlay(KVideoView.class);
        tap(video);
        assertEquals(0, completions("3"));
        // A resource path gets the app's package inserted after the scheme, while a web URL passes
        // through unchanged.
        KVideoView.playVideo(3, "android.resource://raw/intro");
        assertEquals("android.resource://" + activity.getPackageName() + "/raw/intro", shadowOf(video).getVideoURIString());
        KVideoView.playVideo(3, "http://127.0.0.1/a.mp4");
        assertEquals("http://127.0.0.1/a.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void webViewCreateLoadKartUrlDestroy() {
        KartHelper.callCommonMethod("WebView", new String[] {"create", "4", "300", "200"});
        KWebView web = overlay(KWebView.class);
        assertEquals(View.INVISIBLE, web.getVisibility());
        // JavaScript is enabled as soon as the view is created.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        KartHelper.callCommonMethod("WebView", new String[] {"setPosition", "4", "10", "20"});
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(10, ((RelativeLayout.LayoutParams) web.getLayoutParams()).leftMargin);

        ShadowWebView shadow = shadowOf(web);
        KartHelper.callCommonMethod("WebView", new String[] {"loadUrl", "4", "http://127.0.0.1/news"});
        assertEquals("http://127.0.0.1/news", shadow.getLastLoadedUrl());
        KartHelper.callCommonMethod("WebView", new String[] {"loadData", "4", "<b>hi</b>"});
        // loadData goes through loadDataWithBaseURL, so the HTML is read from that record.
        assertEquals("<b>hi</b>", shadow.getLastLoadDataWithBaseURL().data);

        // A kart: URL is taken over and the percent-encoded rest is decoded into a urlrequest
        // line, while an empty kart: URL and other URLs are left to the WebView and send nothing.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "kart:open%20shop"));
        assertEngineGot(result("WebView", "4", "urlrequest", "kart:open shop"));
        int before = engine().size();
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "kart:"));
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/next"));
        assertEquals(before, engine().size());

        KartHelper.callCommonMethod("WebView", new String[] {"destroy", "4"});
        assertNull(overlay(KWebView.class));
        // Destroy removes the view from the frame and also destroys the WebView itself.
        assertTrue(shadow.wasDestroyCalled());
    }
}
