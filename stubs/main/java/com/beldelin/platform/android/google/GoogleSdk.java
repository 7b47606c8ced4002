package com.beldelin.platform.android.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the publisher SDK's Google Play Games wrapper (a sign-in service; not rebuilt):
 * connectGoogle connects a local player; after that achievements and best scores are kept here
 * and shown in a plain dialog. Before it, achievement and score calls answer "not connected".
 */
public class GoogleSdk {
    public static final int NOT_CONNECTED = 1;

    public interface Callback {
        void onComplete(int retCode, String retMsg);
    }

    private static boolean sConnected = false;
    /** Achievement id to steps done; -1 means unlocked. */
    private static final Map<String, Integer> sAchievements = new TreeMap<>();
    private static final Map<String, Integer> sBestScores = new TreeMap<>();

    public static void connectGoogle(Context context, boolean interactive, Callback callback) {
        sConnected = true;
        Log.i("GoogleSdk", "connected local player");
        callback.onComplete(0, "connected");
    }

    private static boolean connected(Callback callback) {
        if (!sConnected) {
            callback.onComplete(NOT_CONNECTED, "not connected");
        }
        return sConnected;
    }

    public static void unlockAchievements(Activity activity, String achieveId, Callback callback) {
        if (connected(callback)) {
            sAchievements.put(achieveId, -1);
            callback.onComplete(0, achieveId);
        }
    }

    public static void incrementAchievements(Activity activity, String achieveId, int steps, Callback callback) {
        if (connected(callback)) {
            Integer done = sAchievements.get(achieveId);
            if (done == null || done >= 0) {
                sAchievements.put(achieveId, (done == null ? 0 : done) + steps);
            }
            callback.onComplete(0, achieveId);
        }
    }

    public static void submitScore(Activity activity, String leaderboardId, int score, Callback callback) {
        if (connected(callback)) {
            sBestScores.merge(leaderboardId, score, Math::max);
            callback.onComplete(0, leaderboardId);
        }
    }

    public static void showAchievements(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Achievements")
                .setMessage(sAchievements.toString()).show();
    }

    public static void showLeaderboards(Activity activity, String leaderboardId) {
        new AlertDialog.Builder(activity).setTitle(leaderboardId)
                .setMessage("best " + sBestScores.get(leaderboardId)).show();
    }
}
