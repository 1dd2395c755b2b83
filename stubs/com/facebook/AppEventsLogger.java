/*
 * Stand-in for Facebook's analytics (AppEventsLogger of the Facebook SDK), which can't be had
 * here: it only logs the app's activation.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
		// Sends nothing, unlike the SDK's activateApp, which reports to Facebook.
		Log.i("AppEventsLogger", "activateApp " + context.getPackageName() + " " + applicationId);
	}
}
