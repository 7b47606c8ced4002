/*
 * Manages web views laid over the main frame's top-left corner, each kept in a static map by
 * integer id, hidden until positioned, with JavaScript on and a transparent background. Links
 * starting with "kart:" are not loaded; they are URL-decoded and reported through
 * KartHelper.postAndroidResult under "WebView" as the id, "urlrequest" and the URL. Other links
 * load in the view. Creating an id that already exists destroys the old view first.
 */
package com.obsalia.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.URLDecoder;
import java.util.TreeMap;

public class KWebView extends WebView {

	static private TreeMap<Integer, KWebView> mViews = null;

	public KWebView(Context context) {
		super(context);
	}

	public KWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("SetJavaScriptEnabled")
	public static void createWebView( Context context, final int viewId, int width, int height ) {
		if ( mViews == null ) {
			mViews = new TreeMap<Integer, KWebView>();
		}
		if ( mViews.containsKey(viewId) ) {
			destroyWebView( viewId );
		}

		KWebView vv = new KWebView( context );
		RelativeLayout.LayoutParams layout_params = new	RelativeLayout.LayoutParams( width, height );

		layout_params.addRule( RelativeLayout.ALIGN_TOP, R.id.main_frame );
		layout_params.addRule( RelativeLayout.ALIGN_LEFT, R.id.main_frame );

		vv.setLayoutParams( layout_params );
		vv.setVisibility( View.INVISIBLE );
		vv.setBackgroundColor(Color.TRANSPARENT);
		vv.getSettings().setJavaScriptEnabled(true);
        vv.getSettings().setLoadWithOverviewMode(true);
        vv.getSettings().setUseWideViewPort(true);
		KartHelper.getFrameLayout().addView( vv );
		mViews.put( viewId, vv );

		vv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean ret = false;
				// The URL must be longer than the prefix, so "kart:" alone loads normally, while
				// "kart:go%20on" is reported as "kart:go on". If decoding throws, an empty string
				// is reported.
				if (url.length() > 5 && url.substring(0, 5).equals("kart:")) {
					String url2 = "";
					try {
						url2 = URLDecoder.decode(url, "UTF-8");
					}
					catch (Exception e) {
					}
					String[] rets = {Integer.toString(viewId), "urlrequest", url2};
					KartHelper.postAndroidResult("WebView", rets);
					ret = true;
				}
				return ret;
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static void destroyWebView(int viewId) {
		if (mViews == null || (!mViews.containsKey(viewId))) {
			return;
		}
		KWebView vv = mViews.get(viewId);
		vv.setVisibility( View.INVISIBLE );
		mViews.remove(viewId);
		ViewGroup parent = (ViewGroup)vv.getParent();
		parent.removeView(vv);
		// The view is taken out of the hierarchy before destroy, as WebView requires.
		vv.destroy();
	}

	@SuppressWarnings("unchecked")
	public static void setWebViewPosition( int viewId, int x, int y )	{
		if ( mViews == null || ( ! mViews.containsKey( viewId ))) {
			return;
		}
		KWebView vv = mViews.get( viewId );
		RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams)vv.getLayoutParams();
		layout_params.setMargins( x, y, 0, 0 );
		vv.setLayoutParams( layout_params );
		// The margins offset the view from its top-left alignment, and it becomes visible only
		// once positioned.
		vv.setVisibility( View.VISIBLE );
	}

	@SuppressWarnings("unchecked")
	public static void loadUrl( int viewId, String url ) {
		if ( mViews == null || ( ! mViews.containsKey( viewId )) ) {
			return;
		}
		KWebView vv = mViews.get(viewId);
		vv.loadUrl( url );
	}

	@SuppressWarnings("unchecked")
	public static void loadData( int viewId, String data ) {
		if ( mViews == null || ( ! mViews.containsKey( viewId )) ) {
			return;
		}
		KWebView vv = mViews.get(viewId);
		// With a null base URL and null history URL, the string is loaded as UTF-8 HTML.
		vv.loadDataWithBaseURL( null, data, "text/html", "utf-8", null);
	}
}
