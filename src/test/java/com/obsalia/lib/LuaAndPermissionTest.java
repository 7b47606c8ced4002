/*
 * Checks the line layout LuaJavaBridge sends for each kind of call, and how PermissionRequest
 * turns record-audio permission results into answers for a stored Lua callback. The permission
 * results are fed straight into the activity's onRequestPermissionsResult, so the answers in
 * engine() come in the order of those calls.
 */
package com.obsalia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.beldelin.th.siamgame.ggplay.rcc.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class LuaAndPermissionTest extends GameTestBase {
    @Test
    public void luaBridgeMessageLayouts() {
        // The boolean is written as 1 or 0 before the callback id, and array items follow as
        // separate fields.
        LuaJavaBridge.callLuaFunc(3, "done", true);
        LuaJavaBridge.callLuaFunc(4, new String[] {"a", "b"}, false);
        LuaJavaBridge.callLuaGlobalFunc("onEvent", "x");
        LuaJavaBridge.callLuaGlobalFunc("onList", new String[] {"1", "2"});
        LuaJavaBridge.retainLuaFunc(5);
        LuaJavaBridge.releaseLuaFunc(5);
        assertEquals(Arrays.asList(
                result("LuaBridge", "callFunc", "1", "3", "done"),
                result("LuaBridge", "callFuncWithArray", "0", "4", "a", "b"),
                result("LuaBridge", "callGlobalFunc", "onEvent", "x"),
                result("LuaBridge", "callGlobalFuncWithArray", "onList", "1", "2"),
                result("LuaBridge", "retainFunc", "5"),
                result("LuaBridge", "releaseFunc", "5")), engine());
    }

    @Test
    public void recordAudioPermissionAnswersGrantedOrDenied() {
        PermissionRequest.setRecordPermissionCallback(9);
        // Without the permission it returns false and asks for RECORD_AUDIO with request code 1.
        assertFalse(PermissionRequest.requestPermissions());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        String[] perms = {Manifest.permission.RECORD_AUDIO};
        activity.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_DENIED});
        // An empty result array counts as denied and request code 2 is ignored, so these four
        // results give three answers.
        activity.onRequestPermissionsResult(1, perms, new int[0]);
        activity.onRequestPermissionsResult(2, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(luaResult(9, "granted"), luaResult(9, "denied"), luaResult(9, "denied")), engine());

        // Callback 0 means no callback, so a later result sends nothing.
        PermissionRequest.setRecordPermissionCallback(0);
        activity.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(3, engine().size());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionRequest.requestPermissions());
    }
}
