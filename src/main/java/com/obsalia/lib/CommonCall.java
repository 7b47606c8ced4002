/*
 * Dispatches string-named commands from the rest of the program to Android actions. invoke
 * compares groupName against fixed names and parses the string args by position into ints, floats
 * or 0/1 booleans. It then calls the helper that does the work; unknown names do nothing. The only
 * state kept here is the activity indicator dialog, shown through ActivityHelper.showDialog and
 * tracked so it is not shown twice.
 */
package com.obsalia.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Method;

public class CommonCall {
	/**
	 * Non-null while the indicator is showing; isActivityIndicatorShow reads it.
	 */
	private static IndicatorDialog mIndicatorDialog = null;
	
	/**
	 * The args layout differs per command. For VideoView and WebView, args[0] names the
	 * sub-command and args[1] is the view tag. Numeric args that do not parse throw
	 * NumberFormatException to the caller.
	 */
	public static void invoke(final Context context, String groupName, String[] args)
	{
		if(groupName.equals("openURL")) {
			openURL(context, args);
		}
		else if(groupName.equals("dialPhone")) {
			dialPhone(context, args);
		}		
		else if(groupName.equals("NativeAlert")) {
			KAlertDialog.showAlert(context, args);
		}
		else if(groupName.equals("NativeAlertDismiss")) {
			KAlertDialog.dismissAlert(context, args);
		}
		else if(groupName.equals("showActivityIndicator")) {
			// A show request while one is already up is ignored, so indicators never stack.
			if(mIndicatorDialog == null) {
				// The style is looked up by name in the app package; args[0] goes to the dialog
				// constructor and the dialog is shown over the main activity, not over context.
				mIndicatorDialog = new IndicatorDialog(context, context.getResources().getIdentifier("MyDialogNoTitleBar", "style", context.getPackageName()), args[0]);
				ActivityHelper.showDialog(KartHelper.getMainActiviy(), mIndicatorDialog);
			}
		}
		else if(groupName.equals("hideActivityIndicator")) {
			if(mIndicatorDialog != null) {
				mIndicatorDialog.dismiss();
				// Cleared so that a later show request builds a fresh dialog.
				mIndicatorDialog = null;
			}
		}
		else if(groupName.equals("setScreenBrightness")) {
			float value = Float.parseFloat(args[0]);
			KartHelper.setScreenBrightness(value);
		}
		else if(groupName.equals("setAccelerometerOn")) {
			// Only the value 1 turns it on; any other integer turns it off.
			KartHelper.setAccelerometerOn(Integer.parseInt(args[0])==1);
		}
		else if(groupName.equals("setKeepScreenOn")) {
			KartHelper.setKeepScreenOn(Integer.parseInt(args[0])==1);
		}
		else if(groupName.equals("setContentScaleFactor")) {
			float value = Float.parseFloat(args[0]);
			ActivityHelper.setContentScaleFactor(KartHelper.getMainActiviy(), value);
		}
		else if(groupName.equals("addLocalNotification")) {
			// Expects id, content, delay in seconds and repeat type, in that order.
			int id = Integer.parseInt(args[0]);
			String content = args[1];
			int secs = Integer.parseInt(args[2]);
			int repeatType = Integer.parseInt(args[3]);
			LocalPush.addLocalNotification(context, id, content, secs, repeatType);
		}
		else if(groupName.equals("removeLocalNotification")) {
			int id = Integer.parseInt(args[0]);
			LocalPush.removeLocalNotification(context, id);
		}
		else if(groupName.equals("VideoView")) {
			if(args[0].equals("create")) {
				int viewTag = Integer.parseInt(args[1]);
				int x = Integer.parseInt(args[2]);
				int y = Integer.parseInt(args[3]);
				boolean showSkip = Integer.parseInt(args[4])==1;
				String skipTip = null;
			    // The skip tip is optional: a missing or empty sixth arg becomes null.
			    if (args.length > 5) {
			    	skipTip = args[5].length() > 0? args[5] : null;
			    }         
			    KVideoView.createVideoView(context, viewTag, x, y, showSkip, skipTip);
			}
			else if(args[0].equals("destroy")) {
				int viewTag = Integer.parseInt(args[1]);
				KVideoView.destroyVideoView(viewTag);
			}
			else if(args[0].equals("setPosition")) {
				int viewTag = Integer.parseInt(args[1]);
				int x = Integer.parseInt(args[2]);
				int y = Integer.parseInt(args[3]);
			    KVideoView.setVideoViewPosition(viewTag, x, y);
			}
			else if(args[0].equals("play")) {
				int viewTag = Integer.parseInt(args[1]);
				String path = args[2];
			    KVideoView.playVideo(viewTag, path);
			}
		}
		else if(groupName.equals("WebView")) {
			if(args[0].equals("create")) {
				int viewTag = Integer.parseInt(args[1]);
				int x = Integer.parseInt(args[2]);
				int y = Integer.parseInt(args[3]);
			    KWebView.createWebView(context, viewTag, x, y);
			}
			else if(args[0].equals("destroy")) {
				int viewTag = Integer.parseInt(args[1]);
				KWebView.destroyWebView(viewTag);
			}
			else if(args[0].equals("setPosition")) {
				int viewTag = Integer.parseInt(args[1]);
				int x = Integer.parseInt(args[2]);
				int y = Integer.parseInt(args[3]);
			    KWebView.setWebViewPosition(viewTag, x, y);
			}
			else if(args[0].equals("loadUrl")) {
				int viewTag = Integer.parseInt(args[1]);
				String url = args[2];
			    KWebView.loadUrl(viewTag, url);
			}
			else if(args[0].equals("loadData")) {
				int viewTag = Integer.parseInt(args[1]);
				String data = args[2];
			    KWebView.loadData(viewTag, data);
			}
		}
		else if(groupName.equals("logException")) {
		    // The class is looked up by name, so nothing happens when it cannot be found.
		    // logException is invoked as a static method with args[0] and a null second argument,
		    // and any failure is only printed.
		    Class<?> c = null;
		    try {
		        c = Class.forName("com.obsalia.lib.FabricCrashlytics");
		    } catch (ClassNotFoundException e) {

		    }

		    if(c!=null)
		    {
		        try {
		            Method method = c.getMethod("logException", String.class, String.class);
		            method.invoke(null, args[0], null);
		        } catch (NoSuchMethodException e) {
		            e.printStackTrace();
		        } catch( Exception e) {
		            e.printStackTrace();
		        }
		    }
		}
		else if(groupName.equals("doRestart")) {
			doRestart(context);
		}
	}
	
	/**
	 * Hands the URL to whichever activity handles a view intent for it.
	 */
	private static void openURL(Context context, String[] args) {
        String url = args[0];
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
	}	
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in; args[0] is parsed directly, so it
	 * must already be in URI form such as a tel: URI.
	 */
	private static void dialPhone(Context context, String[] args) {
		Uri number = Uri.parse(args[0]);
    	Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
    	context.startActivity(callIntent);		
	}
		
	public static boolean isActivityIndicatorShow() {
		return mIndicatorDialog != null;
	}
	
	/**
	 * Schedules the launch activity to start 100 ms later through the alarm service, then finishes
	 * the main activity's task stack and exits the process, so the app comes back fresh. Nothing
	 * happens if the package has no launch intent, and any exception is swallowed.
	 */
	private static void doRestart(Context context) {
	    try {
            //create the intent with the default start activity for your application
            Intent startActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (startActivity != null) {
                startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                //create a pending intent so the application is restarted after System.exit(0) was called.
                // We use an AlarmManager to call this intent in 100ms
                int pendingIntentId = 7112233;
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
                // code.
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(context, pendingIntentId, startActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                //kill the application
                KartHelper.getMainActiviy().finishAffinity();
                System.exit(0);
            }
	    } catch (Exception ex) {
	    }
	}	
}
