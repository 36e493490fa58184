/*
 * A stand-in of the GCM client helper library (com.google.android.gcm) for this build: no registry
 * serves the library and no push service can be reached here. It plays the push service as well:
 * register() issues a registration id and unregister() drops it, each answered with the
 * REGISTRATION intent the library's broadcast receiver would hand to the app's GCMIntentService;
 * deliverMessage() hands in a push message the same way (used by the tests and the launcher).
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Registers the app; the push service keeps the id it already gave this app.
	 */
	public static void register(Context context, String... senderIds) {
		// Reuses a stored id and ignores senderIds, unlike the library, which sends each call and
		// its sender ids to the GCM service.
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			regId = UUID.randomUUID().toString();
			setRegistrationId(context, regId);
		}
		deliver(context, new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	public static void unregister(Context context) {
		setRegistrationId(context, "");
		deliver(context, new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra(EXTRA_UNREGISTERED,
				context.getPackageName()));
	}

	/**
	 * @return the registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Hands a push message with the given extras to the app, as the push service would.
	 */
	public static void deliverMessage(Context context, Bundle extras) {
		deliver(context, new Intent(INTENT_FROM_GCM_MESSAGE).putExtras(extras));
	}

	/**
	 * Stores the registration id the push service gave ("" clears it).
	 */
	private static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static void deliver(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
