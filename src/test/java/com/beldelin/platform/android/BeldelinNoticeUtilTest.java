/*
 * Posts notifications, opens the settings screen and sends a tracking form through
 * BeldelinNoticeUtil. The results are checked in Robolectric's notification manager, in the
 * activity's started intents and on a local HTTP server. Each test starts from the launched
 * activity that the base class provides.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.beldelin.th.siamgame.ggplay.rcc.GameActivity;
import com.beldelin.th.siamgame.ggplay.rcc.GameTestBase;
import com.obsalia.lib.PlatformSdk;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BeldelinNoticeUtilTest extends GameTestBase {
    /**
     * Robolectric's view of the system notification manager, listing what is currently posted.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The most recently posted notification; this fails with an index error when none is posted.
     */
    private Notification latest() {
        List<Notification> all = notifications().getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void notificationsOpenTheUriOrTheLauncherAndKeepTheLatestFour() {
        BeldelinNoticeUtil.showNotification(activity, "Event starts", "http://127.0.0.1/event", "News");
        Notification posted = latest();
        assertEquals("News", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Event starts", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        // A non-empty URI becomes the data of the intent the notification opens, and the back
        // stack above it is cleared.
        assertEquals(Uri.parse("http://127.0.0.1/event"), open.getData());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        BeldelinNoticeUtil.showNotification(activity, "Come back", "", null);
        posted = latest();
        // A null title falls back to "Game", and an empty URI opens GameActivity.
        assertEquals("Game", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(GameActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        BeldelinNoticeUtil.showNotification(activity, "", "", null);
        // An empty message posts nothing, so the count stays at the two earlier notifications.
        assertEquals(2, notifications().size());
        for (int i = 0; i < 4; i++) {
            BeldelinNoticeUtil.showNotification(activity, "n" + i, "", null);
        }
        // Six have now been posted but only four remain, so posting past four removes earlier
        // ones.
        assertEquals(4, notifications().size());
    }

    @Test
    public void permissionCheckSettingsScreenAndTokenWithoutFirebase() {
        assertTrue(BeldelinNoticeUtil.isNotificationEnabled(activity));
        BeldelinNoticeUtil.goToAppSetting(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No push token can be had here, so refreshToken returns null.
        assertNull(BeldelinNoticeUtil.refreshToken(activity));
    }

    @Test
    public void trackReportsToTheStoredUrlAfterSignIn() throws Exception {
        // Holds each received request as its method and body; add throws if more than four arrive.
        BlockingQueue<String> forms = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which getAddress reads back when track_url is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // A length of -1 sends the 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            forms.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
        });
        server.start();
        try {
            // track reads its target URL from the app's manifest metadata, which metaData() can
            // change.
            metaData().putString("track_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/track");
            // No pid is stored before sign-in, and an empty task is never sent.
            BeldelinNoticeUtil.track(activity, "open", "task1");
            PlatformSdk.login(0, 11);
            BeldelinNoticeUtil.track(activity, "open", "");
            BeldelinNoticeUtil.track(activity, "open", "task2");
            String form = forms.poll(5, TimeUnit.SECONDS);
            assertTrue(form, form.startsWith("POST "));
            for (String field : new String[] {"type=open", "productId=1001", "taskId=task2", "packageName=" + activity.getPackageName(),
                    "uid=g" + PlatformSdk.getOpenUDID().substring(0, 12), "udid=" + PlatformSdk.getOpenUDID(), "appVersion=1.0.0"}) {
                assertTrue(form + " lacks " + field, form.contains(field));
            }
            // No second form arrives, which shows that the two calls before the task2 call sent
            // nothing.
            assertNull(forms.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            // Stopping with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
