package com.cyroren.withbaby.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyroren.withbaby.common.error.EventCaseEnum;
import com.cyroren.withbaby.ui.common.Contextable;
import com.cyroren.withbaby.webservice.exception.WebServiceException;

import java.util.List;

/**
 * Questions about the state of the phone and of the app, asked through a context.
 */
public final class AppContextSingleton {

	private AppContextSingleton() {
	}

	/**
	 * Throws a WebServiceException with the "no internet" error when the phone has no connected
	 * network; the web-service tasks call it before their first request.
	 */
	public static void throwErrorIfInternetNotAvailable(Contextable context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network info when no network is connected, hence the null check.
		final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			throw new WebServiceException(EventCaseEnum.INTERNET_NOT_AVAILABLE_ERROR);
		}
	}

	/**
	 * True when the activity on top of the running task belongs to another application, i.e. the
	 * user left the app (home button, another app) rather than moving between its own screens.
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		// With no task info or no top activity the app counts as not in the background.
		if (tasks != null && !tasks.isEmpty()) {
			final ComponentName topActivity = tasks.get(0).topActivity;
			// Compared by package name, so any screen of this app counts as the app being in
			// front.
			if (topActivity != null && !topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}
}
