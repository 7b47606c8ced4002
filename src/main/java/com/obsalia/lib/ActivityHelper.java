/*
 * Static helpers put the activity into full screen, decide whether the on-screen navigation bar is
 * handled, record the screen size, drive the render surface's fixed size and forward battery level
 * changes. setFullScreen must run first. It sets gHasNavBar, which then chooses immersive flags or
 * the plain fullscreen window flag, real or usable display metrics, and whether focus gain and
 * dialogs apply the hidden system UI again. The stored screen size feeds setContentScaleFactor and
 * fixSurfaceFixedSize. onResume and onPause pair the battery receiver registration with the
 * gRunning flag that gates hiding the bars again.
 */
package com.obsalia.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class ActivityHelper {
	/**
	 * Set only by setFullScreen and never cleared back to false.
	 */
	private static boolean gHasNavBar = false;
	/**
	 * Filled by obtainScreenSize; stays 0 until setFullScreen has run.
	 */
	private static int     gScreenWidth = 0;
	private static int     gScreenHeight = 0;
	/**
	 * Fixed surface buffer size chosen by setContentScaleFactor; -1 means none yet, which makes
	 * fixSurfaceFixedSize do nothing.
	 */
	private static int     gViewFixedWidth = -1;
	private static int     gViewFixedHeight = -1;
	/**
	 * True between onResume and onPause; the system UI listener hides the bars again only while
	 * this is set.
	 */
	private static boolean gRunning = true;
    /**
     * Next value handed out by generateId, so ids start at 1.
     */
    private static int     gMaxId = 1;
    
    /**
     * Forwards the level extra of each battery-changed broadcast; a missing extra is reported as
     * 0.
     */
    static class BatteryLifeBroadcastReceiver extends BroadcastReceiver {
                
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
	            int level = intent.getIntExtra("level", 0);	            
	            KartHelper.setBatteryLevel(level);
	        }
	    }
	}    
    
    /**
     * Non-null once registered; the null check keeps registerBatteryReceiver from registering a
     * second receiver on repeated resumes.
     */
    private static BatteryLifeBroadcastReceiver gBatteryReceiver = null;
    
	public static void setFullScreen(Activity act) {
		// use navigation bar?
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// below Android 4.4 only HUAWEI devices use the navigation bar handling
			if(_hasNavBar(act)) {
		        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
		            gHasNavBar = true;
		        }
		        else {
		        	String model = android.os.Build.MODEL;
		        	Log.i("KartJava", "model: " + model);
		        	if(model.indexOf("HUAWEI") >= 0) {
		        		gHasNavBar = true;
		        	}
		        }
			}
        }				
		
		// Decided above, so the window setup here and obtainScreenSize below both see the final
		// value.
		if(gHasNavBar)
		{
			Log.i("KartJava", "use navigation bar");
			setFullScreen_AboveAndroid4_1(act);
		}
		else {			
			// Without a handled navigation bar only the status bar is hidden, through the window
			// flag.
			act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		
		
		// Must come after gHasNavBar is settled, because it picks real or usable metrics from it.
		obtainScreenSize(act);				    			
	}
	
	/**
	 * Returns 1, 2, 3 and so on across calls; the counter is shared by the whole process.
	 */
	public static int generateId() {		
        int value = gMaxId;
        gMaxId++;
        return value;		
	}
	
	public static boolean hasNavBar() {
		return gHasNavBar;
	}
	
	public static void onResume(Activity act) {
		registerBatteryReceiver(act);
	    
		gRunning = true;
	}
	
	public static void onPause(Activity act) {
		unregisterBatteryReceiver(act);
	    
		gRunning = false;
	}
	
	/**
	 * The bars may have been shown while the window was unfocused, so they are hidden again; in
	 * landscape the surface size is also nudged through fixSurfaceFixedSize.
	 */
	public static void onEnterFocus(Activity act) {
		if(gHasNavBar)
			hideSystemUI(act);
		
	    if(act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	ActivityHelper.fixSurfaceFixedSize(act);
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showDialog(Activity act, Dialog dlg) {
		if(gHasNavBar) // keep the dialog unfocusable while showing so it takes over the activity's system UI flags
		{
			dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dlg.show();
			
	    	// Copies the activity's current immersive flags onto the dialog's decor view while the
	    	// dialog still cannot take focus.
	    	dlg.getWindow().getDecorView().setSystemUiVisibility(act.getWindow().getDecorView().getSystemUiVisibility());
		    
			dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		else {
		    dlg.show();
	    }
	}
	
	/**
	 * Scales the stored screen size and rounds to the nearest pixel. For example, 1920x1080 at 0.5
	 * gives 960.5 and 540.5, truncated to 960x540. The size is stored for fixSurfaceFixedSize,
	 * applied to the surface holder and reported to native code. It is 0x0 if setFullScreen has
	 * not run.
	 */
	public static void setContentScaleFactor(Activity act, float contentScale) {
		int designWidth = (int)(ActivityHelper.gScreenWidth*contentScale + 0.5f);
		int designHeight = (int)(ActivityHelper.gScreenHeight*contentScale + 0.5f);		
		
	    Log.i("KartJava", "surfaceview set design size: " + designWidth + "x" + designHeight);
	    
        ActivityHelper.gViewFixedWidth = designWidth;
        ActivityHelper.gViewFixedHeight = designHeight;
		
		// Assumes the activity is a KartActivity; the cast throws otherwise.
		SurfaceView sview = ((KartActivity)act).getSurfaceView();
		sview.getHolder().setFixedSize(ActivityHelper.gViewFixedWidth, ActivityHelper.gViewFixedHeight);
		Surface sur = sview.getHolder().getSurface();
	    // An invalid surface is passed on as null, so native code gets a usable surface or none.
	    if(sur != null && !sur.isValid()) sur = null;		
	    KartNative.OnContentScaleChanged(sur, designWidth, designHeight, contentScale);
	}
	
    /**
     * Each call hands setFixedSize a size different from the last: 960 becomes 961, and the next
     * call turns it back into 960. The layout params are reset to the full screen size. Does
     * nothing until setContentScaleFactor has set a width.
     */
    public static void fixSurfaceFixedSize(Activity act) {
	    if(ActivityHelper.gViewFixedWidth > 0) {
		    // toggle the width by one so the surface size really changes
		    if(ActivityHelper.gViewFixedWidth%2 == 0) ActivityHelper.gViewFixedWidth ++;
		    else                                      ActivityHelper.gViewFixedWidth --;
		    Log.i("KartJava", "surfaceview fix fixedSize: " + ActivityHelper.gViewFixedWidth + "x" + ActivityHelper.gViewFixedHeight);
		    
		    SurfaceView sview = ((KartActivity)act).getSurfaceView();
		    sview.getLayoutParams().width = ActivityHelper.gScreenWidth;
		    sview.getLayoutParams().height = ActivityHelper.gScreenHeight;
		    sview.getHolder().setFixedSize(ActivityHelper.gViewFixedWidth, ActivityHelper.gViewFixedHeight);
	    }    	
	}
	
	/**
	 * Hides the bars now and installs a listener that hides them again whenever the navigation bar
	 * reappears while the activity is resumed.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setFullScreen_AboveAndroid4_1(final Activity act) {
		hideSystemUI(act);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			act.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					Log.i("KartJava", "onSystemUiVisibilityChange: " + visibility);
					
					// A clear hide-navigation bit means the system has brought the navigation bar
					// back.
					if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
						// only hide again while resumed
						if(gRunning) {
							hideSystemUI(act);
						}
					}
				}
			});
		}
	}	

	/**
	 * Hides the status and navigation bars and lays content out beneath them; from 4.4 the sticky
	 * immersive flag makes a swipe reveal the bars only for a moment.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void hideSystemUI(Activity act) {
		Log.i("KartJava", "hideSystemUI");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
					      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        	uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	        }
	        
	        act.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		}
	}	
	
	/**
	 * With a handled navigation bar the real metrics are used, so the size includes the area of
	 * the hidden bars; otherwise, and before 4.2, the usable display metrics are used.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static void obtainScreenSize(Activity act) {
		int screenWidth, screenHeight;
		
		DisplayMetrics dm = new DisplayMetrics();
		Display display = act.getWindowManager().getDefaultDisplay();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    if(gHasNavBar)
		        display.getRealMetrics(dm);
		    else
		    	display.getMetrics(dm);
		    screenWidth = dm.widthPixels;
		    screenHeight = dm.heightPixels;
		}
		else {
			display.getMetrics(dm);
		    screenWidth = dm.widthPixels;
		    screenHeight = dm.heightPixels;
		}
		gScreenWidth = screenWidth;
		gScreenHeight = screenHeight;		
	}    
	
	/**
	 * Decides in three steps. First the qemu.hw.mainkeys property is read through the hidden
	 * SystemProperties class: 1 means hardware keys and so no bar, 0 means a bar. If the property
	 * is unset, unreadable or another value, the framework's config_showNavigationBar resource
	 * decides. If that resource is missing too, a bar is assumed when the back or home key is
	 * absent.
	 */
	private static boolean _hasNavBar(Context context) {
		// -1 means undecided, 0 means no bar, 1 means a bar.
		int hasNav = -1;
		try{
		    Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
		    Method m = systemPropertiesClass.getMethod("get", String.class);
		    String navBarOverride = (String)m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
		    if ("1".equals(navBarOverride)) {
		        hasNav = 0;
		    } else if ("0".equals(navBarOverride)) {
		        hasNav = 1;
		    }
		} catch (Exception e) {}
		
		// Reflection failures above leave hasNav at -1, so the fallbacks below decide.
		boolean ret = false;
		if(hasNav < 0) {
			Resources resources = context.getResources();
			int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
			if (id > 0) {
				ret = resources.getBoolean(id);
			}
			else
			{
				boolean hasBackKey    = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
				boolean hasHomeKey    = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
				if(!hasHomeKey || !hasBackKey) {
					ret = true;
				}
			}
		} else if (hasNav > 0) {
			ret = true;
		}
		return ret;
	}	
	
	/**
	 * Battery-changed is a sticky broadcast, so registering also delivers the current level at
	 * once.
	 */
	private static void registerBatteryReceiver(Context context) {
	    if(gBatteryReceiver == null) {
	    	gBatteryReceiver = new BatteryLifeBroadcastReceiver();
	    	context.registerReceiver(gBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    }
	}
	
	/**
	 * Exceptions from unregistering are swallowed; the field is cleared only when unregistering
	 * succeeds.
	 */
	private static void unregisterBatteryReceiver(Context context) {
        if(gBatteryReceiver != null) {
        	try {
	        	context.unregisterReceiver(gBatteryReceiver);
	        	gBatteryReceiver = null;
            } catch(Exception e) {
            }
        }
	}	

}
