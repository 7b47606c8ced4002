/*
 * Forwards calls into Lua through KartNative.OnAndroidResult, each tagged "LuaBridge" with a
 * string array whose first element names the action and whose rest carries its arguments. Calls
 * that take a handler send the release flag as "1" or "0" and then the handler number as text.
 */
package com.obsalia.lib;

import java.util.ArrayList;
import java.util.Arrays;

public class LuaJavaBridge {
    public static void callLuaFunc(int nHandler, String result, boolean release) {
        KartNative.OnAndroidResult("LuaBridge",
                new String[] {"callFunc",
                        (release ? "1" : "0"),
                        nHandler + "",
                        result  });
    }

    /**
     * With handler 7, result {"granted"} and release true, this sends ["callFuncWithArray", "1",
     * "7", "granted"]; the results follow the three header entries in order.
     */
    public static void callLuaFunc(int nHandler, String[] result, boolean release) {
        ArrayList<String> allResult = new ArrayList<>(3 + result.length);
        allResult.addAll(Arrays.asList(new String[] {"callFuncWithArray",
                (release ? "1" : "0"),
                nHandler + ""}));
        allResult.addAll(Arrays.asList(result));

        KartNative.OnAndroidResult("LuaBridge", allResult.toArray(new String[allResult.size()]));
    }

    public static void callLuaGlobalFunc(String funcName, String result) {
        KartNative.OnAndroidResult("LuaBridge",
                new String[] {"callGlobalFunc", funcName, result});
    }

    /**
     * Sends ["callGlobalFuncWithArray", funcName] followed by each result string.
     */
    public static void callLuaGlobalFunc(String funcName, String[] result) {
        ArrayList<String> allResult = new ArrayList<>(2 + result.length);
        allResult.addAll(Arrays.asList(new String[] {"callGlobalFuncWithArray", funcName}));
        allResult.addAll(Arrays.asList(result));

        KartNative.OnAndroidResult("LuaBridge", allResult.toArray(new String[allResult.size()]));
    }

    public static void retainLuaFunc(int nHandler) {
        KartNative.OnAndroidResult("LuaBridge", new String[] {"retainFunc", nHandler + ""});
    }

    public static void releaseLuaFunc(int nHandler) {
        KartNative.OnAndroidResult("LuaBridge", new String[] {"releaseFunc", nHandler + ""});
    }
}
