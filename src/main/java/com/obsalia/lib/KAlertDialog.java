/*
 * Shows and dismisses alert dialogs keyed by an integer id parsed from a string. Each outcome is
 * reported through KartHelper.postAndroidResult under "NativeAlert" as the id plus "1" for the
 * positive button, or "2" for the negative button, cancel or dismissAlert. A static map holds open
 * dialogs so dismissAlert can find them, and each result path removes the id first.
 */
package com.obsalia.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;

import java.util.TreeMap;

public class KAlertDialog {

	@SuppressWarnings("deprecation")
	static private TreeMap<Integer, AlertDialog> mViews = null;

	@SuppressWarnings({ "deprecation", "unchecked" })
	public static void showAlert(Context context, String[] args){
		final String viewId = args[0];
		// Before Lollipop the default theme is used; from Lollipop on, the MyDialogAlert style is
		// looked up by name in this package.
		AlertDialog.Builder builder = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)? new AlertDialog.Builder(context):
			new AlertDialog.Builder(context, context.getResources().getIdentifier("MyDialogAlert", "style", context.getPackageName()));
        builder.setMessage(args[2])
                .setTitle(args[1]);

        builder.setPositiveButton(args[3],new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                KAlertDialog.removeView(viewId);
                String[] rets = {viewId, "1"};
                KartHelper.postAndroidResult("NativeAlert", rets);
            }
        });
        if( !"".equals(args[4]) ) {
            builder.setNegativeButton(args[4], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    KAlertDialog.removeView(viewId);
                    String[] rets = {viewId, "2"};
                    KartHelper.postAndroidResult("NativeAlert", rets);
                }
            });
        }

        // With cancel by back key or outside touch turned off, the cancel listener runs only when
        // cancel is called explicitly.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                KAlertDialog.removeView(viewId);
                String[] rets = {viewId, "2"};
                KartHelper.postAndroidResult("NativeAlert", rets);
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret = true;

                int action = event.getAction();
                switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    break;
                case KeyEvent.KEYCODE_BACK:
                	// Back is sent to native code on key down and consumed on both down and up, so
                	// it never reaches the dialog's own handling.
                	if (action == KeyEvent.ACTION_DOWN) {
                		KartNative.OnKeyDown(keyCode);
                	}
                    break;
                default:
                    ret = false;
                }

                return ret;
            }
        });

        if ( mViews == null ) {
            mViews = new TreeMap<Integer, AlertDialog>();
        }
        // A repeated id replaces the earlier map entry without dismissing that dialog.
        mViews.put(Integer.parseInt(viewId), dialog);

        ActivityHelper.showDialog(KartHelper.getMainActiviy(), dialog);
	}

    private static void removeView(String strViewId) {
        int viewId = Integer.parseInt(strViewId);
        // The map is created in showAlert, so this relies on showAlert having run first.
        mViews.remove(viewId);
    }

    @SuppressWarnings("deprecation")
    public static void dismissAlert(Context context, String[] args){
        int viewId = Integer.parseInt(args[0]);
        // Unknown ids, and ids already answered by a button or cancel, are ignored, so no second
        // result is posted for them.
        if ( mViews != null && mViews.containsKey(viewId) ) {
            AlertDialog v = mViews.get(viewId);
            mViews.remove(viewId);
            v.dismiss();

            String[] rets = {String.valueOf(viewId), "2"};
            KartHelper.postAndroidResult("NativeAlert", rets);
        }
    }
}
