/*
 * Abstract base activity that shows one full-screen KSurfaceView inside a RelativeLayout and
 * passes lifecycle events to ActivityHelper, KartHelper and that view. onCreate runs init, which
 * creates the view, sets the layout as content and hands the layout to KartHelper. The other
 * lifecycle callbacks use mSurfaceView, so they rely on onCreate having run first. On destroy,
 * KartNative.Term is called at once only if the surface view reports it is already destroyed.
 * Landscape orientation triggers ActivityHelper.fixSurfaceFixedSize both on resume and on
 * configuration change.
 */
package com.obsalia.lib;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

public abstract class KartActivity extends Activity {

    /**
     * Stays null until init runs, and every lifecycle callback below dereferences it.
     */
    private KSurfaceView mSurfaceView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("KartJava", "KartActivity create");
		super.onCreate(savedInstanceState);
		
		// Runs before init, so it happens before setContentView.
		ActivityHelper.setFullScreen(this);

		init();
	}

	private void init() {

		// The layout and the surface view share this one params object, so both fill their parent.
		RelativeLayout.LayoutParams framelayout_params = 
			new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);

		RelativeLayout framelayout = new RelativeLayout(this);
		framelayout.setLayoutParams(framelayout_params);

		Log.i("KartJava", "KartActivity::create surfaceview");
		mSurfaceView = new KSurfaceView(this);

		// The surface id from ActivityHelper is kept apart from the plain view id set just below,
		// which is fixed at 1.
		mSurfaceView.setSurfaceId(ActivityHelper.generateId());

		mSurfaceView.setId(1);
		mSurfaceView.setLayoutParams(framelayout_params);

		framelayout.addView(mSurfaceView);

		// 设置视图
		setContentView(framelayout);

		// 初始化辅助类
		KartHelper.init(this, framelayout);
		
		// ActivityHelper.onResume is called here and again when the activity's own onResume runs.
		ActivityHelper.onResume(this);
	}

	@Override
	protected void onDestroy() {
		Log.i("KartJava", "KartActivity destroy");
		ActivityHelper.onPause(this);
		super.onDestroy();
		
		// Only one path ends the native side here: if the surface is already gone, Term is called
		// now; otherwise the view is flagged that the activity is gone.
		if(mSurfaceView.isDestroyed()) {
			KartNative.Term();
		}
		else {
			mSurfaceView.setActivityDestroyed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		ActivityHelper.onResume(this);
		// Re-enables the accelerometer only if it was switched on through setAccelerometerOn.
		KartHelper.onResume(this);
		
		// 横屏修复
		if(!mSurfaceView.isDestroyed() && 
			this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Skipped once the surface has been destroyed, because there is no live surface to
			// resize.
			ActivityHelper.fixSurfaceFixedSize(this);
		}
		
		// The surface view resumes after both helpers.
		mSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		ActivityHelper.onPause(this);
		KartHelper.onPause(this);
		
		mSurfaceView.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i("KartJava", "onWindowFocusChanged: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		
		if(hasFocus) {
			// Losing focus triggers nothing here; only gaining focus calls the helper.
			ActivityHelper.onEnterFocus(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("KartJava", "onConfigurationChanged: LANDSCAPE");
			ActivityHelper.fixSurfaceFixedSize(this);
		}
		else {
			Log.i("KartJava", "onConfigurationChanged: PORTRAIT");
		}
	}
	
	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}
	
	/**
	 * The result is the version name joined to the last dot-separated segment of the package name.
	 * For example, package a.b.game at version 1.2 gives "1.2.game". A name with no dot uses the
	 * whole name, and any exception returns null.
	 */
	public String getCustomVersion() {
		String customVer = null;
		
		try {
			String pkgName = this.getPackageName();
			PackageInfo pkgInfo = this.getPackageManager().getPackageInfo(pkgName, 0);
			
			String channel = pkgName.substring(pkgName.lastIndexOf('.') + 1);
			customVer = pkgInfo.versionName + "." + channel;
		}
		catch(Exception e) {
		}
		
		return customVer;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwards to PermissionRequest without calling super.
		PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
