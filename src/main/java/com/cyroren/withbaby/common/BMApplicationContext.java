/*
 * Application subclass that stores itself in a static reference on creation, so getContext can
 * return the application context from anywhere. It keeps three static flags, read and written
 * through static accessors. On creation it registers a cloud service through AppUtils, registers a
 * screen-off receiver and initialises ACRA crash reporting. onTerminate unregisters that receiver.
 */
package com.cyroren.withbaby.common;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.TestUtils;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class BMApplicationContext extends Application
{

	/**
	 * Starts true; only setFirstTime changes it.
	 */
	private static boolean firstTime = true;
	private static boolean mIsComingFromBackground;
	private static boolean mIsComingFromScreenOff;

	@Override
	public void onCreate()
	{
		// Set first so getContext already works inside the registration and ACRA calls that
		// follow.
		reference = this;

		registerBroadcastReceivers();
		registerScreenStateReceiver();

		// acra
		ACRA.init(this);
		super.onCreate();
	}

	private static void testStatic()
	{
		TestUtils.isWiFiCorrect();
	}

	private void registerBroadcastReceivers()
	{
		AppUtils.registerCloudService(this);
	}

	/**
	 * The filter admits only ACTION_SCREEN_OFF, so every delivery sets the flag. Nothing here
	 * clears it except setComingFromScreenOff(false).
	 */
	private BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			mIsComingFromScreenOff = true;
		}
	};

	@Override
	public void onTerminate()
	{
		unRegisterScreenStateReceiver();
		super.onTerminate();
	}

	protected void registerScreenStateReceiver()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenStateReceiver, filter);
	}

	protected void unRegisterScreenStateReceiver()
	{
		// Pairs with the registration done in onCreate; the same receiver instance must be passed
		// to both calls.
		unregisterReceiver(mScreenStateReceiver);
	}

	/**
	 * @return the mIsComingFromBackground
	 */
	public static boolean isComingFromBackground()
	{
		return mIsComingFromBackground;
	}

	/**
	 * @param mIsComingFromBackground the mIsComingFromBackground to set
	 */
	public static void setComingFromBackground(
			boolean mIsComingFromBackground)
	{
		BMApplicationContext.mIsComingFromBackground = mIsComingFromBackground;
	}

	/**
	 * @return the mIsComingFromScreenOff
	 */
	public static boolean isComingFromScreenOff()
	{
		return mIsComingFromScreenOff;
	}

	/**
	 * @param mIsComingFromScreenOff the mIsComingFromScreenOff to set
	 */
	public static void setComingFromScreenOff(boolean mIsComingFromScreenOff)
	{
		BMApplicationContext.mIsComingFromScreenOff = mIsComingFromScreenOff;
	}

	/**
	 * @return the firstTime
	 */
	public static boolean isFirstTime()
	{
		return firstTime;
	}

	/**
	 * @param firstTime the firstTime to set
	 */
	public static void setFirstTime(boolean firstTime)
	{
		BMApplicationContext.firstTime = firstTime;
	}

	public static Context getContext()
	{
		// Returns null until onCreate has stored the instance.
		return reference != null ? reference.getApplicationContext() : null;
	}

	private static BMApplicationContext reference = null;

}
