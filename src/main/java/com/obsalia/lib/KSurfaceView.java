/*
 * Hosts the native renderer's drawing surface and passes its lifecycle, touch and key input to
 * KartNative. The first valid surface starts the whole native app with the asset manager, surface,
 * id and renderer API; later surfaces only reattach a window. When the surface is destroyed,
 * native code tears down just that window, unless setActivityDestroyed was called first, in which
 * case it terminates fully. Resume and pause reach native code only after that first start.
 */
package com.obsalia.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

@SuppressLint("ClickableViewAccessibility")
public class KSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private boolean mAppInited = false;
	private boolean mActivityDestroyed = false;
	private boolean mDestroyed = false;
	/**
	 * Passed with every native window call, so it should be set before the surface is created.
	 */
	private int mSurfaceId = 0;

	public KSurfaceView(Context context) {
		super(context);

		initView(context);
	}

	public KSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public void setSurfaceId(int id) {
		mSurfaceId = id;
	}

	public void setActivityDestroyed() {
		mActivityDestroyed = true;
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	protected void initView(Context context) {
		setFocusableInTouchMode(true);
		// Registers this view for its own surface callbacks, which drive the native start and
		// teardown below.
		getHolder().addCallback(this);
	}

	public void onResume() {
		if ( mAppInited ) {
			KartNative.OnResume();
		}
	}

	public void onPause() {
		if ( mAppInited ) {
			KartNative.OnPause();
		}
	}

	@Override
    public void surfaceCreated(SurfaceHolder holder) {
		Log.i("KartJava", "SurfaceView::surfaceCreated");
		Surface sur = holder.getSurface();
    	// A null or invalid surface leaves both flags unchanged and makes no native call.
    	if (sur != null && sur.isValid()) {
        	mDestroyed = false;
        	if ( !mAppInited ) {
                mAppInited = true;
                Log.i("KartJava", "Init App");
                KartNative.Init(KartHelper.getAssetManager(), sur, mSurfaceId, KartHelper.getRendererAPI());
            } else {
                KartNative.InitWindow(sur, mSurfaceId);
        	}
        }
    }

	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("KartJava", "SurfaceView::surfaceDestroyed");
		mDestroyed = true;
    	if ( mAppInited ) {
    		// Order matters: setActivityDestroyed must run before the surface is destroyed to get
    		// a full Term rather than only TermWindow.
    		if ( mActivityDestroyed ) {
    			KartNative.Term();
    		}
    		else {
    			KartNative.TermWindow(mSurfaceId);
    		}
    	}
    }

	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("KartJava", "SurfaceView::surfaceChanged: " + w + "x" + h);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent pMotionEvent) {
        // these data are used in ACTION_MOVE and ACTION_CANCEL
        final int pointerNumber = pMotionEvent.getPointerCount();
        // Every pointer's id and position is gathered up front, because the move and cancel cases
        // send all of them together.
        final int[] ids = new int[pointerNumber];
        final float[] xs = new float[pointerNumber];
        final float[] ys = new float[pointerNumber];

        for (int i = 0; i < pointerNumber; i++) {
            ids[i] = pMotionEvent.getPointerId(i);
            xs[i] = pMotionEvent.getX(i);
            ys[i] = pMotionEvent.getY(i);
        }

        // Masking drops the pointer index bits and leaves only the action kind.
        switch (pMotionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final int idDown = pMotionEvent.getPointerId(0);
                final float xDown = xs[0];
                final float yDown = ys[0];

                KartNative.TouchesBegin(idDown, xDown, yDown);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The shift pulls out the index of the pointer that changed; for example, with a
                // shift of 8, action 0x0105 gives index 1.
                final int indexPointerDown = pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                final int idPointerDown = pMotionEvent.getPointerId(indexPointerDown);
                final float xPointerDown = pMotionEvent.getX(indexPointerDown);
                final float yPointerDown = pMotionEvent.getY(indexPointerDown);

                KartNative.TouchesBegin(idPointerDown, xPointerDown, yPointerDown);
                break;
            }

            case MotionEvent.ACTION_MOVE:
            	KartNative.TouchesMove(ids, xs, ys);
                break;

            // Up is the release of the last remaining pointer, so only index 0 is ended.
            case MotionEvent.ACTION_UP: {
                final int idUp = pMotionEvent.getPointerId(0);
                final float xUp = xs[0];
                final float yUp = ys[0];

                KartNative.TouchesEnd(idUp, xUp, yUp);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int indexPointUp = pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                final int idPointerUp = pMotionEvent.getPointerId(indexPointUp);
                final float xPointerUp = pMotionEvent.getX(indexPointUp);
                final float yPointerUp = pMotionEvent.getY(indexPointUp);

                KartNative.TouchesEnd(idPointerUp, xPointerUp, yPointerUp);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            	KartNative.TouchesCancel(ids, xs, ys);
            	break;
        }

        // Every touch event is consumed, including kinds with no case above.
        return true;
    }

    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
        boolean ret = true;

        switch (pKeyCode) {
	        // Back and menu go to native code and are consumed; onKeyUp also consumes their
	        // release, so the platform takes no action of its own.
	        case KeyEvent.KEYCODE_BACK:
	        case KeyEvent.KEYCODE_MENU:
	            KartNative.OnKeyDown(pKeyCode);
	            break;

	        default:
	            ret = super.onKeyDown(pKeyCode, pKeyEvent);
	    }

        return ret;
    }

    @Override
	public boolean onKeyUp(int pKeyCode, KeyEvent pKeyEvent) {
    	boolean ret = true;

        switch (pKeyCode) {
	        // Releases of back and menu are consumed with no native call; all other keys use the
	        // default handling.
	        case KeyEvent.KEYCODE_BACK:
	        case KeyEvent.KEYCODE_MENU:
	            break;

	        default:
	            ret = super.onKeyUp(pKeyCode, pKeyEvent);
	    }

        return ret;
	}
}
