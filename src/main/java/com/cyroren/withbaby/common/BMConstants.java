package com.cyroren.withbaby.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Constants shared by the web services, the screens and the push-to-talk recorder.
 */
public final class BMConstants {

	/**
	 * Day header of the history list, e.g. "05 March 2014".
	 */
	public static final DateFormat TIME_FORMAT_DD_MMMM_YYYY = new SimpleDateFormat("dd MMMM yyyy");

	/**
	 * Time of an event in the history list, hours 1-24, e.g. "21:05".
	 */
	public static final DateFormat TIME_FORMAT_KK_MM = new SimpleDateFormat("kk:mm");

	/**
	 * Private constructors here and in the nested classes keep these constant holders from being
	 * instantiated.
	 */
	private BMConstants() {
	}

	public static final class WebServiceConstants {

		private WebServiceConstants() {
		}

		public static final class WsRequestComponentsConstants {

			/**
			 * Device type of the baby monitor: the "type" of associations and devices, the "appli" of push
			 * registrations.
			 */
			public static final String BABY_MONITOR_TYPE_STR = "babymonitor";

			/**
			 * Push consumer of the registrations made through Google Cloud Messaging.
			 */
			public static final String OAUTH_CONSUMER_CGM_STR = "gcm";

			private WsRequestComponentsConstants() {
			}
		}
	}

	public static final class PushNotificationsConstants {

		/**
		 * Sender id (project number) the app registers with for push messages.
		 */
		public static final String GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

		private PushNotificationsConstants() {
		}
	}

	public static final class DateTimeConstants {

		/**
		 * Birthdate as shown in the baby profile and kept in the preferences, day/month/year without
		 * leading zeros, e.g. "5/3/2014", the text the date picker writes.
		 */
		public static final DateFormat BIRTHDATE_FORMAT = new SimpleDateFormat("d/M/yyyy", Locale.US);

		/**
		 * Compares two dates by their calendar day only (local time), so two times of the same day are
		 * equal.
		 */
		public static final Comparator<Date> DATE_DAY_COMPARATOR = new Comparator<Date>() {

			@Override
			public int compare(Date lhs, Date rhs) {
				// Calendar.getInstance uses the default time zone, so a day ends at local
				// midnight.
				final Calendar lhsCalendar = Calendar.getInstance();
				lhsCalendar.setTime(lhs);
				final Calendar rhsCalendar = Calendar.getInstance();
				rhsCalendar.setTime(rhs);

				// Only the sign of the result matters. The years decide first, so 31 Dec 2013
				// against 1 Jan 2014 is negative from the years alone.
				int result = lhsCalendar.get(Calendar.YEAR) - rhsCalendar.get(Calendar.YEAR);
				if (result == 0) {
					// Days of the year are compared only within the same year, where 1 to 366
					// keeps the order of the days.
					result = lhsCalendar.get(Calendar.DAY_OF_YEAR) - rhsCalendar.get(Calendar.DAY_OF_YEAR);
				}
				return result;
			}
		};

		private DateTimeConstants() {
		}
	}

	public static final class BabyProfileConstants {

		/**
		 * Time stamp in the names of the photos taken for the baby profile.
		 */
		public static final DateFormat DATE_FORMAT_FOR_MEDIA_FILE = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

		private BabyProfileConstants() {
		}
	}

	public static final class PushToTalkConstants {

		/**
		 * The recorded audio chunks are deleted once they have been played.
		 */
		public static final boolean AUTODELETE_AUDIO_FILES = true;

		private PushToTalkConstants() {
		}
	}
}
