/*
 * Reports errors to Crashlytics. init starts Fabric with the Crashlytics and NDK kits and tags
 * reports with a version string. logException turns a reason and a newline-separated call stack
 * into a synthetic Exception whose trace has one frame per line. Reports are dropped until init
 * has succeeded.
 */
package com.obsalia.lib;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

public class FabricCrashlytics {
	static private boolean mIsInited = false;
	final static private StackTraceElement[] mEmptyStackTraces = { };
	static public void init(Context ctx, String version) {
		if (!mIsInited) {
			Log.i("KartJava", "FabricCrashlytics init");
	        try {
	        	Fabric.with(ctx, new Crashlytics(), new CrashlyticsNdk());
	        	Crashlytics.setString( "Version", version );
		        // Set only after both calls succeed, so a failed start leaves logException doing
		        // nothing and lets a later init try again.
		        mIsInited = true;
	        }
	        catch (Exception e) {
	        }
		}
	}

	static public void logException(String reason, String callStack) {
		if (mIsInited && reason != null) {
			Exception ex = createException(reason, callStack);
			Crashlytics.logException(ex);
		}
	}

	static private Exception createException(String reason, String callStack)
	{
		Exception ex = new Exception(reason);
		if (callStack != null && callStack.length() > 0) {
			String[] stackObjs = callStack.split("\n");
			int nLength = stackObjs.length;
			StackTraceElement[] elements = new StackTraceElement[nLength];
			for (int nI=0; nI<nLength; nI++) {
				// Each line becomes the method name of a frame with empty class and file names and
				// line number -1; for example, "a\nb" gives two frames, "a" then "b".
				elements[nI] = new StackTraceElement("", stackObjs[nI], "", -1);
			}
			ex.setStackTrace(elements);
		}
		else {
			// An empty trace replaces the one captured at construction, so the report does not
			// show this helper's own frames.
			ex.setStackTrace(mEmptyStackTraces);
		}
		return ex;
	}
}
