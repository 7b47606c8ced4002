/*
 * Builds a dialog with a transparent background that shows a centered busy indicator. It is either
 * a looping frame animation built from comma-separated drawable resource names, or a stock
 * ProgressBar when the name list is empty. The dialog cannot be cancelled, and the back key is
 * passed to native code instead of closing it.
 */
package com.obsalia.lib;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class IndicatorDialog extends Dialog {
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public IndicatorDialog(Context context, int themeResId, final String imageNames) {
		super(context, themeResId);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		// imageNames must not be null. An empty string selects the ProgressBar.
		if (imageNames.length() > 0) {
			String[] images = imageNames.split(",");
			Resources resources = context.getResources();
			String pkgName = context.getPackageName();
			Resources.Theme theme = context.getTheme();
			// One pass of the loop lasts about one second; with three names, integer division
			// gives 333 ms per frame.
			int duration = 1000 / images.length;
			final AnimationDrawable frameAnim = new AnimationDrawable();
			frameAnim.setOneShot(false);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				for (int i=0; i<images.length; i++) {
					// Each name is looked up as a drawable resource of this package; a name that
					// matches none gives id 0.
					int resId = resources.getIdentifier(images[i], "drawable", pkgName);
					frameAnim.addFrame(resources.getDrawable(resId, theme), duration);
				}
			}
			else {
				for (int i=0; i<images.length; i++) {
					int resId = resources.getIdentifier(images[i], "drawable", pkgName);
					frameAnim.addFrame(resources.getDrawable(resId), duration);
				}
			}

			ImageView imgview = new ImageView(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				imgview.setBackground(frameAnim);
			}
			else {
				imgview.setBackgroundDrawable(frameAnim);
			}

			addContentView(imgview, params);
			// The animation is started from a Runnable posted through KartHelper, not directly
			// inside the constructor.
			KartHelper.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					frameAnim.start();
				}
			});
		}
		else {
			ProgressBar bar = new ProgressBar(context);
			addContentView(bar, params);
		}

		// Because the dialog is not cancelable, back and outside touches do not dismiss it; the
		// key listener below decides what back does.
		this.setCancelable(false);
		this.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = true;

				int action = event.getAction();
				// Search is consumed with no action. Back is forwarded only on ACTION_DOWN but
				// consumed on both down and up. Any other key returns false and gets normal
				// handling.
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
					break;
				case KeyEvent.KEYCODE_BACK:
					if (action == KeyEvent.ACTION_DOWN)
						KartNative.OnKeyDown(KeyEvent.KEYCODE_BACK);
					break;
				default:
					ret = false;
				}

				return ret;
			}
		});
	}
}
