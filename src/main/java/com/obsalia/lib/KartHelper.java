/*
 * Static state and bridge methods for the game. KartActivity calls init once, which stores the
 * activity, layout, asset manager, music player, accelerometer, storage paths, version data and
 * any main OBB path; the other members read these fields. Methods that use gActivity,
 * gAccelerometer or gBackgroundMusic need init to have run first. The rest are getters, device
 * queries (memory, CPU from /proc, sysfs and top, network, display metrics), reads and writes to
 * one SharedPreferences file, and pass-throughs to BackgroundMusic. UI work goes through
 * runOnUiThread, and reportDataByUrl runs on its own thread.
 */
package com.obsalia.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class KartHelper {

	private static String gPackageName;
	private static String gWritePath;
	private static String gTempPath;
	/**
	 * Set by init: 1 when the device's reqGlEsVersion is at least 0x30000 (OpenGL ES 3.0),
	 * otherwise 0.
	 */
	private static int gRendererAPI = 0;
	private static BackgroundMusic gBackgroundMusic = null;
	private static KAccelerometer gAccelerometer = null;
	private static Activity gActivity = null;
	private static RelativeLayout gFrameLayout = null;
	private static AssetManager gAssetManager = null;
	private static String gOpenUDID = "";
	private static String gPublisher = "";
	private static String gVersionName = "";
	private static String gLocation = "";
	private static String gInstallationId = "";
	private static String gObbFilePath = "";
	private static boolean gIsDebugMode = false;
	private static boolean gIsIntranet = false;
	private static boolean gIsTestPackage = false;
	/**
	 * Holds the requested accelerometer state, so setAccelerometerOn acts only on a change and
	 * onResume and onPause know whether to toggle the sensor.
	 */
	private static boolean gAccelerometerEnabled = false;
	private static int gBatteryLevel = 0;
	
	/**
	 * Stays 1 unless init reads the package versionCode; it is also part of the expected OBB file
	 * name.
	 */
	private static int gVersionCode = 1;
	
	/**
	 * All six pref methods open this same private preferences file.
	 */
	private static final String PREFS_NAME = "KartUserPref";
	
	public static void setPublisher(String publisher) {
		gPublisher = publisher;
	}
	
	public static void setOpenUDID(String udid) {
		gOpenUDID = udid;
	}
	
	public static void setLocation(String location) {
		gLocation = location;
	}

	public static void setDebugMode(boolean isDebug) {
		gIsDebugMode = isDebug;
	}

	public static void setIntranet(boolean isIntranet) {
		gIsIntranet = isIntranet;
	}
	
	public static void setTestPackage(boolean isTest){
		gIsTestPackage = isTest;
	}

	public static void init(Activity pActivity, RelativeLayout frameLayout) {
		gActivity = pActivity;
		gFrameLayout = frameLayout;
		gAssetManager = pActivity.getAssets();
		gBackgroundMusic = new BackgroundMusic();
		gAccelerometer = new KAccelerometer(pActivity);

		ActivityManager am = (ActivityManager) pActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 is 3.0 and
		// 0x20000 (ES 2.0) gives 0.
		gRendererAPI = (info.reqGlEsVersion >= 0x30000) ? 1 : 0;

		ApplicationInfo applicationInfo = pActivity.getApplicationInfo();
		gPackageName = applicationInfo.packageName;

		boolean pathOK = false;

		// External app directories are preferred. If storage is mounted but either directory call
		// returns null, the exception is caught and pathOK stays false.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			try {
				gWritePath = pActivity.getExternalFilesDir(null).getAbsolutePath();
				gTempPath = pActivity.getExternalCacheDir().getAbsolutePath();
				pathOK = true;
			}
			catch(Exception e) {
			}
		}

		// Falls back to internal files and cache directories, so both paths always get set.
		if(!pathOK){
			gWritePath = pActivity.getFilesDir().getAbsolutePath();
			gTempPath = pActivity.getCacheDir().getAbsolutePath();
		}

		try {
			String packageName = pActivity.getPackageName();
			PackageInfo pkgInfo = pActivity.getPackageManager().getPackageInfo(packageName, 0);
			gVersionName = pkgInfo.versionName;
			gVersionCode = pkgInfo.versionCode;
			
			// For example, package com.x.y with version code 12 checks <external
			// root>/Android/obb/com.x.y/main.12.com.x.y.obb. The path is kept only if that file
			// exists, otherwise gObbFilePath stays "".
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String root = Environment.getExternalStorageDirectory().toString();
				String expPath = root + "/Android/obb/" + packageName + "/";
				String strMainPath = expPath + "main." + gVersionCode + "." + packageName + ".obb";
				File main = new File(strMainPath);
				if ( main.isFile() ) {
					gObbFilePath = strMainPath;
				}
			}
		} 
		catch (Exception e) {
		}
	}
	
	public static Activity getMainActiviy() {
		return gActivity;
	}
	
	public static int getRendererAPI() {
		return gRendererAPI;
	}

	/**
	 * An instance method, unlike the rest. It reads the static package name and gActivity, so it
	 * needs init to have run. The format matches KartActivity.getCustomVersion, and it returns
	 * null if anything throws.
	 */
	public String getCustomVersion() {
		String customVer = null;
		
		try {
			String pkgName = getPackageName();
			
			PackageInfo pkgInfo = gActivity.getPackageManager().getPackageInfo(pkgName, 0);
			
			String channel = pkgName.substring(pkgName.lastIndexOf('.') + 1);
			customVer = pkgInfo.versionName + "." + channel;
		}
		catch (Exception e) {
		}
		
		return customVer;
	}

	/**
	 * Returns null when the context or key is null, when the app has no meta-data bundle, when the
	 * key is missing, or when the lookup throws.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		String s = null;
		if (context != null && metaKey != null) {
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (null != ai && null != ai.metaData) {
					s = ai.metaData.getString(metaKey);
				}
			}
			catch (Exception ex) {
			}
		}
			    
		return s;
	}

	public static String getPackageName() {
		return gPackageName;
	}

	public static String getWritablePath() {
		return gWritePath;
	}
	
	public static String getTempPath() {
		return gTempPath;
	}
	
	public static String getObbFilePath() {
		return gObbFilePath;
	}

	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static String getVersionRelease() {
		return Build.VERSION.RELEASE;
	}
	
	public static int getVersionSDK() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * totalMem is in bytes, so the result is in KB. For example, 4 GiB gives 4194304.
	 */
	public static int getTotalMemory() {
		ActivityManager mgr = (ActivityManager)gActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		mgr.getMemoryInfo(memInfo);
		
		return (int)(memInfo.totalMem / 1024);
	}
	
	public static int getAvailableMemory() {
		ActivityManager mgr = (ActivityManager)gActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		mgr.getMemoryInfo(memInfo);
		
		return (int)(memInfo.availMem / 1024);
	}
	
	/**
	 * Queries only this process's pid, so info[0] is always its entry; total PSS is reported in
	 * KB.
	 */
	public static int getTotalPSS() {
		ActivityManager mgr = (ActivityManager)gActivity.getSystemService(Context.ACTIVITY_SERVICE);
		
		int[] pids = { android.os.Process.myPid() };
		
		Debug.MemoryInfo[] info = mgr.getProcessMemoryInfo(pids);
		
		return info[0].getTotalPss();
	}
	
	/**
	 * Returns the text after the colon on the first line containing "Processor" (case-sensitive).
	 * For example, "Processor\t: ARMv7 rev 3" gives "ARMv7 rev 3". It returns the default string
	 * if no line matches or reading fails.
	 */
	public static String getCPUIdentifier() {
		String s = "Uknown";
		
		try {
			FileReader fstream = new FileReader("/proc/cpuinfo");
			BufferedReader in = new BufferedReader(fstream);
			
			while(true) {
				String text = in.readLine();
				if(text == null) {
					break;
				}
				
				if(text.contains("Processor")) {
					String[] array = text.split(":\\s+", 2);
					if(array.length > 1) {
						in.close();
						return array[1];
					}
				}
			}
			
			in.close();
		}
		catch (Exception e) {
		}
		
		return s;
	}
	
	/**
	 * The sysfs value is in kHz, so dividing by 1000 gives MHz (1800000 becomes 1800). trim
	 * removes the newline and the zero bytes left in the unused part of the 24-byte buffer. It
	 * returns 0 on any failure.
	 */
	public static int getCPUMaxFreq() {
		int i = 0;
		
		try {
			String[] args =
				{
					"/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"
				};
			
			ProcessBuilder cmd = new ProcessBuilder(args);
			
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			String result = "";
			
			byte[] re = new byte[24];
			while( in.read(re) != -1 ) {
				result = result + new String(re);
			}
			
			in.close();
			
			i = Integer.parseInt(result.trim()) / 1000;
		}
		catch(Exception e) {
		}
		
		return i;
	}
	
	/**
	 * Same steps as getCPUMaxFreq on the minimum-frequency file, in MHz, and 0 on failure.
	 */
	public static int getCPUMinFreq() {
		int i = 0;
		
		try {
			String[] args =
				{
					"/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"
				};
			
			ProcessBuilder cmd = new ProcessBuilder(args);
			
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			String result = "";
			
			byte[] re = new byte[24];
			while( in.read(re) != -1 ) {
				result = result + new String(re);
			}

			in.close();
			
			i = Integer.parseInt(result.trim()) / 1000;
		}
		catch(Exception e) {
		}
		
		return i;
	}
	
	/**
	 * Only the first non-blank line of top's output is parsed, and the parse is tied to its
	 * wording. For example, "User 12%, System 5%" splits on '%' into "User 12" and ", System 5",
	 * giving 12 + 5 = 17. Any other layout throws, and the method returns 0.
	 */
	public static int getCPUUsage() {
		int use = 0;
		Process process = null;
		
		try {
			process = Runtime.getRuntime().exec("top -n 1");
						
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			
			while (true) {
				line = in.readLine();
				if(line == null) {
					break;
				}
				
				if (line.trim().length() < 1) {
					continue;
				}
				else {
					String[] percentParts = line.split("%");
					String[] userParts = percentParts[0].split("User");
					String[] systemParts = percentParts[1].split("System");
					
					in.close();
					
					int usr = Integer.parseInt(userParts[1].trim());
					int sys = Integer.parseInt(systemParts[1].trim());
					
					return usr + sys;
				}
			}
			
			 in.close();
		} catch (Exception e) {
		} finally {
			// Ends top and closes its output on every path, a line that does not parse included.
			if (process != null) {
				process.destroy();
			}
		}
		
		return use;
	}

	public static AssetManager getAssetManager() {
		return gAssetManager;
	}
	
	public static RelativeLayout getFrameLayout() {
		return gFrameLayout;
	}
	
	public static String getPublisher() {
		return gPublisher;
	}
	
	public static String getOpenUDID() {
		return gOpenUDID;
	}

	public static String getVersionName() {
		return gVersionName;
	}

	public static boolean isDebugMode() {
		return gIsDebugMode;
	}

	public static boolean isIntranet() {
		return gIsIntranet;
	}
	
	public static boolean isTestPackage() {
		return gIsTestPackage;
	}
	
	public static String getLocation() {
		return gLocation;
	}
	
	public static String getReferrer() {
		return "";
	}
	
	public static String getInstallationId() {
		return gInstallationId;
	}

	/**
	 * Returns 0 when there is no usable connection or the lookup fails, 1 for Wi-Fi, and 2 for any
	 * other connected network type.
	 */
	public static int getNetReachableStatus() {
		int ret = 0;

		try
		{
			ConnectivityManager cm = (ConnectivityManager) gActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		    if ((networkInfo != null) && networkInfo.isAvailable() && networkInfo.isConnected()) {
		    	if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
		    		ret = 1;
		    	}
		    	else {
		    		ret = 2;
		    	}
		    }
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}

		return ret;
	}
	
	public static int getBatteryLevel() {
		return gBatteryLevel;
	}
	
	public static void setBatteryLevel(int val) {
		gBatteryLevel = val; 
	}
	
	public static boolean isActivityIndicatorShow() {
		return CommonCall.isActivityIndicatorShow();
	}

	/**
	 * Forcing kills this process at once. Otherwise the activity is finished on the UI thread, so
	 * its normal onDestroy runs.
	 */
	public static void terminateProcess(boolean isForce) {
		if (isForce) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gActivity.finish();
				}
			});
		}
	}

	/**
	 * Returns -1 when the activity, window manager or display is missing; the three metric getters
	 * below follow the same fallback.
	 */
	public static int getWidthPixels() {
		if ( gActivity != null ) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = gActivity.getWindowManager();

			if ( wm != null ) {
				Display d = wm.getDefaultDisplay();
				if ( d != null ) {
					d.getMetrics(metrics);
					return metrics.widthPixels;
				}
			}
		}
		return -1;
	}

	public static int getHeightPixels() {
		if ( gActivity != null ) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = gActivity.getWindowManager();

			if ( wm != null ) {
				Display d = wm.getDefaultDisplay();
				if ( d != null ) {
					d.getMetrics(metrics);
					return metrics.heightPixels;
				}
			}
		}
		return -1;
	}

	/**
	 * The density is truncated to an int, so 2.75 gives 2.
	 */
	public static int getDensity() {
		if ( gActivity != null ) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = gActivity.getWindowManager();

			if ( wm != null ) {
				Display d = wm.getDefaultDisplay();
				if ( d != null ) {
					d.getMetrics(metrics);
					return (int)metrics.density;
				}
			}
		}
		return -1;
	}

	/**
	 * Scales density by 160 before truncating, so 2.75 gives 440.
	 */
	public static int getDPI() {
		if ( gActivity != null ) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = gActivity.getWindowManager();

			if ( wm != null ) {
				Display d = wm.getDefaultDisplay();
				if ( d != null ) {
					d.getMetrics(metrics);
					return (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Needs init to have created gAccelerometer; repeating the current state does nothing.
	 */
	public static void setAccelerometerOn(boolean bEnable) {
		if(gAccelerometerEnabled != bEnable) {
			gAccelerometerEnabled = bEnable;
			if(bEnable) {
				gAccelerometer.enable();
			}
			else {
				gAccelerometer.disable();
			}
		}
	}
	
	/**
	 * A negative window value means no override. In that case the system setting (0 to 255) is
	 * scaled to 0 to 1, so 128 gives about 0.502. If the setting can't be read, the negative value
	 * is returned.
	 */
	public static float getScreenBrightness() {
		WindowManager.LayoutParams layoutParams = gActivity.getWindow().getAttributes();

		float val = layoutParams.screenBrightness;
		if (val < 0) {
			try {
				val = Settings.System.getInt(gActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
			}
			catch(Exception e) {
			}
		}

		return val;
	}
	
	public static void setScreenBrightness(float value) {
		WindowManager.LayoutParams layoutParams = gActivity.getWindow().getAttributes();
		// BRIGHTNESS_OVERRIDE_NONE (-1) hands brightness control back to the system setting.
		if (value == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
			layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		}
		else {
			layoutParams.screenBrightness = value;
		}
		
		gActivity.getWindow().setAttributes(layoutParams);
	}

	public static void setKeepScreenOn(boolean bKeep) {
		if (bKeep) {
			gActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			gActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * The dialog title is always empty, and an empty OK text becomes "OK".
	 */
	public static void showEditTextDialog(final String text, final String OKText, final int flags, final int maxLength) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String okstr = OKText;
				if(okstr.length() == 0) {
					okstr = "OK";
				}
				EditBoxDialog dlg = new EditBoxDialog(gActivity, "", text, okstr, flags, maxLength);
				dlg.show();
			}
		});
	}
	
	/**
	 * Runs CommonCall on the UI thread and only prints any exception it throws.
	 */
	public static void callCommonMethod(final String groupName, final String[] args) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					CommonCall.invoke(gActivity, groupName, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Calls into native code on the caller's own thread.
	 */
	public static void postAndroidResult(String groupName, String[] rets) {
		KartNative.OnAndroidResult(groupName, rets);
	}

	/**
	 * Needs gActivity, so it fails if init has not run.
	 */
	public static void runOnUiThread(Runnable pRunnable) {
		gActivity.runOnUiThread(pRunnable);
	}

	public static void preloadBackgroundMusic(String pPath) {
		gBackgroundMusic.preloadBackgroundMusic(pPath);
	}

	public static void playBackgroundMusic(String pPath, boolean isLoop) {
		gBackgroundMusic.playBackgroundMusic(pPath, isLoop);
	}

	public static void resumeBackgroundMusic() {
		Log.i("KartJava", "resumeBackgroundMusic");
		gBackgroundMusic.resumeBackgroundMusic();
	}

	public static void pauseBackgroundMusic() {
		Log.i("KartJava", "pauseBackgroundMusic");
		gBackgroundMusic.pauseBackgroundMusic();
	}

	public static void stopBackgroundMusic() {
		gBackgroundMusic.stopBackgroundMusic();
	}

	public static void rewindBackgroundMusic() {
		gBackgroundMusic.rewindBackgroundMusic();
	}

	public static boolean isBackgroundMusicPlaying() {
		return gBackgroundMusic.isBackgroundMusicPlaying();
	}

	public static float getBackgroundMusicVolume() {
		return gBackgroundMusic.getBackgroundVolume();
	}

	public static void setBackgroundMusicVolume(float volume) {
		gBackgroundMusic.setBackgroundVolume(volume);
	}
	
	/**
	 * The three getters return defaultValue when the key is absent.
	 */
	public static int prefGetIntForKey(String key, int defaultValue) {
		SharedPreferences settings = gActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(key, defaultValue);
	}
	
	public static float prefGetFloatForKey(String key, float defaultValue) {
		SharedPreferences settings = gActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getFloat(key, defaultValue);
	}

	public static String prefGetStringForKey(String key, String defaultValue) {
		SharedPreferences settings = gActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}
	
	/**
	 * commit writes synchronously before returning, and its success result is ignored here; the
	 * two setters below do the same.
	 */
	public static void prefSetIntForKey(String key, int value) {
		SharedPreferences settings = gActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void prefSetFloatForKey(String key, float value) {
		SharedPreferences settings = gActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public static void prefSetStringForKey(String key, String value) {
		SharedPreferences settings = gActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Sends a fire-and-forget request on a new thread. Reading one line waits for the response,
	 * errors are only printed, and the connection is always disconnected.
	 */
	public static void reportDataByUrl(final String url) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL urlrequest = new URL(url);
					conn = (HttpURLConnection) urlrequest.openConnection();
					conn.connect();
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					br.readLine();
					br.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

		});
		thread.start();
	}

	/**
	 * Paired with onPause: the sensor is toggled only when setAccelerometerOn has enabled it, so
	 * the requested state survives a pause.
	 */
	public static void onResume(Activity act) {
		if(gAccelerometerEnabled) {
			gAccelerometer.enable();
		}
	}

	public static void onPause(Activity act) { 
		if(gAccelerometerEnabled) {
			gAccelerometer.disable(); 
		}
	}
}
