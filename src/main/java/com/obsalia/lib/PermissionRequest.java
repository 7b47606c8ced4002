/*
 * Asks for microphone permission and reports the user's answer to a Lua handler.
 * requestPermissions returns true when the permission is already held. Otherwise it starts the
 * system request and returns false, and the answer arrives later in onRequestPermissionsResult,
 * which passes "granted" or "denied" to the handler set by setRecordPermissionCallback.
 */
package com.obsalia.lib;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionRequest {
    private final static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    /**
     * Lua handler number; 0 means none, and only positive values are called. It is sent with
     * release true and stays set after the call.
     */
    private static int recordPermissionCallback = 0;

    public static void setRecordPermissionCallback(int callback) {
        recordPermissionCallback = callback;
    }
    
    public static boolean requestPermissions() {
        int permissionCheck =
              ContextCompat.checkSelfPermission(KartHelper.getMainActiviy(), Manifest.permission.RECORD_AUDIO);
        boolean flag = true;
        if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
            requestRecordAudio();
            flag = false;
        }

        return flag;
    }

    /**
     * Only request code 1 is handled, and other codes are ignored. An empty grantResults array
     * counts as a denial.
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (recordPermissionCallback > 0) {
                        LuaJavaBridge.callLuaFunc(recordPermissionCallback,
                                new String[] {"granted"}, true);
                    }
                } else {
                    Log.i("KartJava", "Permission Denied");

                    if (recordPermissionCallback > 0) {
                        LuaJavaBridge.callLuaFunc(recordPermissionCallback,
                                new String[] {"denied"}, true);
                    }
                }
            }
        }
    }

    private static void requestRecordAudio() {
        ActivityCompat.requestPermissions(KartHelper.getMainActiviy(),
                new String[]{Manifest.permission.RECORD_AUDIO},
                MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
    }
}
