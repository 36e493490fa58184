package com.cyroren.withbaby.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.BMConstants;
import com.cyroren.withbaby.webservice.async.LoginAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers used all over the app: value checks, dates, temperatures, dialogs, push
 * registration and the handling of web-service results.
 */
public final class AppUtils {

	/**
	 * What the preferences return for a missing string or int.
	 */
	private static final String DEFAULT_STRING = "";
	/**
	 * A real -1 stored in the preferences is also read as missing by isDefault.
	 */
	private static final int DEFAULT_INT = -1;

	private static final int TWO_WEEKS_IN_DAYS = 14;

	private AppUtils() {
	}

	// ==========================================================================
	// Values
	// ==========================================================================

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * True for the value the preferences give for a missing string ("") and for null.
	 */
	public static boolean isDefault(String value) {
		return value == null || DEFAULT_STRING.equals(value);
	}

	/**
	 * True for the value the preferences give for a missing int (-1).
	 */
	public static boolean isDefault(int value) {
		return value == DEFAULT_INT;
	}

	public static boolean isSet(String value) {
		return !isDefault(value);
	}

	public static boolean isSet(int value) {
		return !isDefault(value);
	}

	public static boolean isSingular(int count) {
		return count == 1;
	}

	public static int getVisibility(boolean visible) {
		return visible ? View.VISIBLE : View.GONE;
	}

	// ==========================================================================
	// Dates and temperatures
	// ==========================================================================

	/**
	 * Seconds since the epoch, as the web services take them; a missing date (null) is 0.
	 */
	public static long getSecondsFromDate(Date date) {
		// Integer division drops the milliseconds, e.g. 1500 ms gives 1 s. A date exactly at the
		// epoch also gives 0 and comes back as null.
		return (date == null) ? 0 : date.getTime() / 1000;
	}

	/**
	 * The date of the given seconds since the epoch; 0, the seconds of a missing date, gives null.
	 */
	public static Date getDateFromSeconds(long seconds) {
		// Multiplied as a long, so 1 second gives 1000 ms without overflow.
		return (seconds == 0) ? null : new Date(seconds * 1000);
	}

	public static Date getDateNow() {
		return new Date();
	}

	public static Date getDateTwoWeeksAgo() {
		return getDateTwoWeeksAgo(getDateNow());
	}

	/**
	 * The same time of day, 14 days before the given date.
	 */
	public static Date getDateTwoWeeksAgo(Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.add rolls over months and years, e.g. 5 March gives 19 February. Across a
		// daylight-saving change it keeps the time of day instead of going back exactly 336 hours.
		calendar.add(Calendar.DAY_OF_MONTH, -TWO_WEEKS_IN_DAYS);
		return calendar.getTime();
	}

	public static float celsiusToFahrenheit(float celsius) {
		// e.g. 37 °C gives 98.6 °F. Because this is float arithmetic, a conversion there and back
		// may differ in the last digits.
		return celsius * 9f / 5f + 32f;
	}

	public static float fahrenheitToCelsius(float fahrenheit) {
		// e.g. 212 °F gives 100 °C.
		return (fahrenheit - 32f) * 5f / 9f;
	}

	/**
	 * The language of the phone, e.g. "en", sent as the preferred language of a new account.
	 */
	public static String getLocaleName() {
		// Language code only, without the country.
		return Locale.getDefault().getLanguage();
	}

	// ==========================================================================
	// Files
	// ==========================================================================

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Decodes the image file at a reduced sample size and scales it to the given size; null when the
	 * file is not an image.
	 */
	public static Bitmap resizeImageFile(File imageFile, int width, int height) {
		final String path = imageFile.getAbsolutePath();

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the size: it fills outWidth and outHeight without decoding any
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Largest power of two that still leaves the image at least as big as asked
		int sampleSize = 1;
		// Example: 4000x3000 asked at 500x500 passes at 2 and 4, but 8 gives 500x375, too short,
		// so 4 decodes at 1000x750. A file that is not an image leaves the sizes at -1, and the
		// loop stays at 1.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		final Bitmap sampled = BitmapFactory.decodeFile(path, options);
		// A file that cannot be decoded ends here, before any scaling.
		if (sampled == null) {
			return null;
		}
		// Scaled to exactly width by height, so the aspect ratio is not kept; filtering smooths
		// the result.
		return Bitmap.createScaledBitmap(sampled, width, height, true);
	}

	// ==========================================================================
	// Push notifications
	// ==========================================================================

	/**
	 * Registers the app for push messages, unless it already has a registration id.
	 */
	public static void registerCloudService(Context context) {
		// An empty registration id means the app is not registered. register() does not return an
		// id; it comes later through the push callbacks.
		if (isNullOrEmpty(GCMRegistrar.getRegistrationId(context))) {
			GCMRegistrar.register(context, BMConstants.PushNotificationsConstants.GCM_SENDER_ID);
		}
	}

	/**
	 * Unregisters the app from push messages, if it has a registration id; so the unregistered
	 * callback, which calls this again, ends there.
	 */
	public static void unregisterCloudService(Context context) {
		if (!isNullOrEmpty(GCMRegistrar.getRegistrationId(context))) {
			GCMRegistrar.unregister(context);
		}
	}

	// ==========================================================================
	// Dialogs
	// ==========================================================================

	public static void showErrorDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.ERROR)
				.setMessage(message)
				.setPositiveButton(R.string.OK, null)
				.show();
	}

	/**
	 * Error dialog that closes the activity once the user has read it.
	 */
	public static void showErrorDialogWithFinish(final Activity activity, String message) {
		// Not cancelable, so the dialog cannot be closed with the back key without the activity
		// finishing.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.ERROR)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				})
				.show();
	}

	public static void showSuccessDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.SUCCESS)
				.setMessage(message)
				.setPositiveButton(R.string.OK, null)
				.show();
	}

	public static void showAlertDialog(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.OK, null)
				.show();
	}

	/**
	 * Asks whether to reboot the monitor now (ok) or later.
	 */
	public static void showRebootDialog(Activity activity, String title, String message, String okMessage, String laterMessage,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onLater) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okMessage, onOk)
				.setNegativeButton(laterMessage, onLater)
				.show();
	}

	/**
	 * Tells the user that no baby monitor is associated with the account.
	 */
	public static void showNoDeviceAssociationsAlert(Activity activity) {
		// With a null listener, OK only closes the dialog.
		showNoDeviceAssociationsAlert(activity, null);
	}

	/**
	 * Tells the user that no baby monitor is associated with the account; onOk runs when the user
	 * confirms.
	 */
	public static void showNoDeviceAssociationsAlert(Activity activity, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.NO_SBM_TITLE)
				.setMessage(R.string.NO_SBM_MESSAGE)
				.setPositiveButton(R.string.OK, onOk)
				.show();
	}

	/**
	 * Tells the user how many baby monitors are associated with the account and opens the given
	 * activity when the user confirms.
	 */
	public static void showNrOfDeviceAssociationsAlert(final Activity activity, int nrOfAssociations, final Class<?> activityToOpen) {
		// The title is singular only for exactly one monitor; the count also fills the message's
		// number.
		new AlertDialog.Builder(activity)
				.setTitle(isSingular(nrOfAssociations) ? R.string.MY_SBM : R.string.MY_SBMs)
				.setMessage(activity.getString(R.string.NR_OF_SBM_ASSOCIATED_d, nrOfAssociations))
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.startActivity(new Intent(activity, activityToOpen));
					}
				})
				.show();
	}

	// ==========================================================================
	// Web-service results
	// ==========================================================================

	/**
	 * Same as {@link #showErrorPopupOnWsResult(Activity, WSResponseContainer, boolean, boolean)} with
	 * (false, true): the popup is shown, except for an error that asks for a new login, which
	 * {@link #retryLoginOnWsResult} then starts.
	 */
	public static boolean showErrorPopupOnWsResult(Activity activity, WSResponseContainer<?> result) {
		// Callers that then call retryLoginOnWsResult use this one, so the user never sees an
		// expired-session error.
		return showErrorPopupOnWsResult(activity, result, false, true);
	}

	/**
	 * Same as {@link #showErrorPopupOnWsResult(Activity, WSResponseContainer, boolean, boolean)} with
	 * the popup shown.
	 */
	public static boolean showErrorPopupOnWsResult(Activity activity, WSResponseContainer<?> result, boolean showLoginErrors) {
		return showErrorPopupOnWsResult(activity, result, showLoginErrors, true);
	}

	/**
	 * Tells whether the result is an error: a failed call, or a {@link WSResult} that is not a
	 * success.
	 *
	 * @param showLoginErrors true to show the popup also for an error that asks for a new login (the
	 *            login screens, which do not retry); false leaves those to
	 *            {@link #retryLoginOnWsResult}, which logs in again without bothering the user
	 * @param showPopup false to show nothing, the caller handles the error on its own
	 * @return true on error
	 */
	public static boolean showErrorPopupOnWsResult(Activity activity, WSResponseContainer<?> result, boolean showLoginErrors, boolean showPopup) {
		return showErrorPopupOnWsResult(activity, result, showLoginErrors, showPopup, null, null);
	}

	/**
	 * Like {@link #showErrorPopupOnWsResult(Activity, WSResponseContainer)}, but an error that carries
	 * only a plain text and no title of its own (not a {@link WebServiceException}, e.g. data missing
	 * from the response) is shown with the given message and title.
	 */
	public static boolean showErrorPopupOnWsResult(Activity activity, WSResponseContainer<?> result, int messageResId, int titleResId) {
		return showErrorPopupOnWsResult(activity, result, false, true, activity.getString(messageResId), activity.getString(titleResId));
	}

	private static boolean showErrorPopupOnWsResult(Activity activity, WSResponseContainer<?> result, boolean showLoginErrors, boolean showPopup,
			String plainErrorMessage, String plainErrorTitle) {
		// Any entity other than a WSResult, including null, counts as a success when the call
		// itself succeeded.
		final boolean isError = !result.isResultOk()
				|| (result.getEntity() instanceof WSResult && !((WSResult) result.getEntity()).isSuccess());

		// An error that asks for a new login is hidden unless showLoginErrors is set, but it is
		// still returned as an error.
		if (isError && showPopup && (showLoginErrors || !result.isRetryLogin())) {
			String message = result.getError();
			String title = result.getErrorTitle();

			// The caller's text is used only when the error has no title of its own.
			if (isNullOrEmpty(title) && plainErrorMessage != null) {
				message = plainErrorMessage;
				title = plainErrorTitle;
			}
			// Empty texts fall back to the default error message and title.
			if (isNullOrEmpty(message)) {
				message = activity.getString(WebServiceException.getDefaultError().getEventMessageResId());
			}
			if (isNullOrEmpty(title)) {
				title = activity.getString(WebServiceException.getDefaultTitle().getEventMessageResId());
			}

			showAlertDialog(activity, title, message);
		}

		// Returned whether or not a popup was shown.
		return isError;
	}

	/**
	 * When the result asks for a new login (the session has expired), logs in again with the stored
	 * login and password; the login's result then comes to the listener.
	 *
	 * @return true when a login was started
	 */
	public static boolean retryLoginOnWsResult(CallbackAfterExecutionListener<?> listener, WSResponseContainer<?> result) {
		if (result.isRetryLogin()) {
			final String login = SharedPreferencesSingleton.getPropertyAsString(SharedPreferencesSingleton.Keys.LOGIN_USERNAME);
			final String password = SharedPreferencesSingleton.getPropertyAsString(SharedPreferencesSingleton.Keys.LOGIN_PASSWORD);
			// The stored values are sent as they are, even when empty. The login's result goes to
			// the same listener, which must tell from its own state that it is a login result.
			new LoginAsyncTask(listener).execute(login, password);
			return true;
		}
		return false;
	}
}
