/*
 * A stand-in of the GCM client helper library (com.google.android.gcm) for this build: no registry
 * serves the library and no push service can be reached here (GCMRegistrar plays that service).
 * Like the library's class, it takes the REGISTRATION and RECEIVE intents started for the app's
 * GCMIntentService and calls the app's callbacks on a worker thread, one intent at a time.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	/**
	 * The library keeps the sender ids to retry a registration; this stand-in never retries.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		this();
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (registrationId != null) {
				onRegistered(context, registrationId);
			}
			else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				// Normally gets "" here, because unregister() clears the id before this runs; the
				// library passes the old id it clears.
				onUnregistered(context, GCMRegistrar.getRegistrationId(context));
			}
			else {
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			}
		}
		else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
