package com.beldelin.platform.android;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the publisher platform SDK's message helper (see Beldelin): shows a Toast.
 */
public class BeldelinToastUtil {
    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
