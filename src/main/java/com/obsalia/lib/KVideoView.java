/*
 * Manages video players laid over the main frame's top-left corner, each kept in a static map by
 * integer id. createVideoView builds a hidden view sized in pixels, replacing any view with the
 * same id; setVideoViewPosition offsets it by margins and shows it; playVideo resolves the path
 * and starts playback; destroyVideoView removes it. Completion, or a skip by touch, is reported
 * through KartHelper.postAndroidResult under "VideoView" as the id and "complete".
 */
package com.obsalia.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.TreeMap;

public class KVideoView extends VideoView {
	@SuppressWarnings("deprecation")
	static private TreeMap<Integer, KVideoView> mVideoViews = null;
	/**
	 * Time of the last touch that showed a skip tip, shared by all views; 0 means no tip is
	 * pending.
	 */
	static private long mVideoLastClickTime = 0;

	private String mVideoSkipTip = "";
	private int mWidth = 100;
	private int mHeight = 100;
	private boolean mIsFinish = false;

	public KVideoView(Context context) {
		super(context);
	}

	public KVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVideoSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		this.forceLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view always measures to the stored size and ignores the parent's specs, so only the
		// create call and setVideoSize decide its size.
		setMeasuredDimension(mWidth, mHeight);
    }

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@SuppressWarnings("unchecked")
	public static void createVideoView(Context context, final int viewId, int width, int height, boolean canSkip, String skipTip) {
		if ( mVideoViews == null ) {
			mVideoViews = new TreeMap<Integer, KVideoView>();
		}
		if ( mVideoViews.containsKey(viewId) ) {
			destroyVideoView( viewId );
		}

		KVideoView vv = new KVideoView( context );
		vv.mWidth = width;
		vv.mHeight = height;
		RelativeLayout.LayoutParams layout_params = new	RelativeLayout.LayoutParams( width, height );

		layout_params.addRule( RelativeLayout.ALIGN_TOP, R.id.main_frame );
		layout_params.addRule( RelativeLayout.ALIGN_LEFT, R.id.main_frame );

		vv.setLayoutParams( layout_params );
		vv.setVisibility( View.INVISIBLE );
		// Puts this view's surface on top of the window, in front of the other views.
		vv.setZOrderOnTop(true);
		if ( skipTip != null ) {
			vv.mVideoSkipTip = skipTip;
		}
		KartHelper.getFrameLayout().addView( vv );
		mVideoViews.put( viewId, vv );

		vv.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				String[] rets = {Integer.toString( viewId ), "complete"};
				KartHelper.postAndroidResult("VideoView", rets);
			}
		});

		vv.setOnErrorListener( new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("KartJava", "Video play error: " + what );
				// Returning true marks the error as handled, so the completion listener is not
				// called and no result is posted for it.
				return true;
			}
		});

		if ( canSkip ) {
			vv.setOnTouchListener(new OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = false;
					if( event.getAction() == MotionEvent.ACTION_DOWN ) {
						ret = true;
						KVideoView vv = (KVideoView)v;
						// After a skip, later touches are consumed and ignored.
						if( vv.mIsFinish ) {
							return ret;
						}

						boolean isComplete = false;
						if ( vv.mVideoSkipTip.length() > 0 ) {
							long now = System.currentTimeMillis();
							long diff = now - mVideoLastClickTime;

							// With a tip, the first touch shows it and a second touch within 2000
							// ms skips. For example, touches at 0 and 1500 ms skip, but at 0 and
							// 2500 ms the second only shows the tip again. A negative difference
							// counts as a first touch.
							if (  diff >= 0 && diff < 2000 ) {
								isComplete = true;
							}
							else {
								mVideoLastClickTime = now;
								Toast.makeText( KartHelper.getMainActiviy(), vv.mVideoSkipTip, Toast.LENGTH_SHORT).show();
							}
						}
						else {
							isComplete = true;
						}

						if (  isComplete ) {
							// Reset so that the next first touch, on any view, shows its tip
							// again.
							mVideoLastClickTime = 0;
							vv.mIsFinish = true;
							vv.stopPlayback();

							String[] rets = {Integer.toString( viewId ), "complete"};
							KartHelper.postAndroidResult("VideoView", rets);
						}
					}

					return ret;
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	public static void destroyVideoView( int viewId ) {
		if ( mVideoViews == null || ( ! mVideoViews.containsKey(viewId))) {
			return;
		}
		KVideoView vv = mVideoViews.get( viewId );
		vv.setVisibility( View.INVISIBLE );
		mVideoViews.remove( viewId );
		ViewGroup parent = (ViewGroup)vv.getParent();
		parent.removeView( vv);
	}

	@SuppressWarnings("unchecked")
	public static void setVideoViewPosition( int viewId, int x, int y )	{
		if ( mVideoViews == null || ( ! mVideoViews.containsKey( viewId ))) {
			return;
		}
		KVideoView vv = mVideoViews.get( viewId );
		// The margins shift the view from the main frame's top-left corner, which it was aligned
		// to at creation; the view becomes visible only here.
		RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams)vv.getLayoutParams();
		layout_params.setMargins( x, y, 0, 0 );
		vv.setLayoutParams( layout_params );
		vv.setVisibility( View.VISIBLE );
	}

	@SuppressWarnings("unchecked")
	public static void playVideo( int viewId, String url ) {
		if ( mVideoViews == null || ( ! mVideoViews.containsKey( viewId )) ) {
			return;
		}

		if ( url.indexOf("/") == 0 ) {
			url = "file://" + url;
		}
		else if ( url.indexOf("android.resource://") == 0 ) {
			url = "android.resource://" + KartHelper.getPackageName() + "/" +url.substring( 19 );
		}
		Log.i("KartJava", "play video: " + url );
		KVideoView vv = mVideoViews.get( viewId );
		vv.setVideoURI( Uri.parse( url ) );
		vv.start();
		vv.requestFocus();
	}
}
