/*
 * Holds one notification history event: its type, date, duration, an optional server id, optional
 * threshold and measured quantities, and an Android Bundle for extra data. It can be built from
 * values or parsed from a JSON object, where "type" is looked up with
 * NotificationEventTypeEnum.valueById and "date" is converted from seconds with
 * AppUtils.getDateFromSeconds. Every constructor with arguments ends in the private init chain:
 * the six-argument init calls the three-argument one, which supplies a fresh Bundle. Events sort
 * by date, and toString gives the two-digit day of the month, cached in strRepr.
 */
package com.cyroren.withbaby.common.entity;

import android.os.Bundle;

import com.cyroren.withbaby.common.enums.NotificationEventTypeEnum;
import com.cyroren.withbaby.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryEvent implements Comparable<HistoryEvent> {

    /**
     * Pairs an integer value with a power-of-ten exponent, and computes the display value once at
     * construction.
     */
    public static final class Quantity {
        private final int value;
        private final double unit;
        private final double displayValue;

        public Quantity(final int value, final double unit) {
            this.value = value;
            this.unit = unit;
            // For example, value 215 with unit -1 gives 215 * 10^-1 = 21.5, and unit 0 leaves the
            // value unchanged.
            displayValue = value * Math.pow(10, unit);
        }

        public Quantity(final JSONObject quantityJson) throws JSONException {
            this(quantityJson.getInt("value"), quantityJson.getDouble("unit"));
        }

        public int getValue() {
            return value;
        }

        public double getUnit() {
            return unit;
        }

        public double getDisplayValue() {
            return displayValue;
        }

    }

    /**
     * Pattern for the day of the month with two digits, so the 5th formats as "05".
     */
    public final static String DATE_FORMAT_DAY_STR = "dd";

    /**
     * One formatter is shared by every instance and uses the default locale and time zone.
     */
    private static final SimpleDateFormat
        DATE_FORMAT_DAY = new SimpleDateFormat(DATE_FORMAT_DAY_STR);

    /**
     * Caches the formatted day; it is null until toString first runs or setEventDate refreshes it.
     */
    private String strRepr;
    private Bundle mBundle;
    private NotificationEventTypeEnum mEventType;
    /**
     * Holds -1 when a parsed JSON event has no "duration" key.
     */
    private int mEventDuration;
    private Date mEventDate;
    /**
     * Stays 0 unless the id constructor, the JSON constructor or setId sets it.
     */
    private long mId;
    /**
     * Threshold and measure stay null when they are not supplied or are missing from the JSON.
     */
    private Quantity mThreshold;
    private Quantity mMeasure;

    public HistoryEvent() {}

    public HistoryEvent(final NotificationEventTypeEnum eventType, final Date eventDate,
                        final int eventDuration) {
        this();
        init(eventType, eventDate, eventDuration);
    }

    public HistoryEvent(final NotificationEventTypeEnum eventType, final Date eventDate,
                        final int eventDuration, final Bundle bundle) {
        this();
        init(eventType, eventDate, eventDuration, bundle);
    }

    public HistoryEvent(final long id, final NotificationEventTypeEnum eventType,
                        final Date eventDate, final int eventDuration,
                        final Quantity threshold, final Quantity measure) {
        this();
        init(id, eventType, eventDate, eventDuration, threshold, measure);
    }

    /**
     * "id", "type" and "date" are required, and a missing key throws JSONException; an unknown
     * type id makes valueById return null, so the event type can be null; for example "type": 13
     * gives TEMPERATURE_HIGH.
     */
    public HistoryEvent(final JSONObject eventJson) throws JSONException {
        final long id = eventJson.getLong("id");
        final int typeId = eventJson.getInt("type");
        final NotificationEventTypeEnum type = NotificationEventTypeEnum.valueById(typeId);
        final long dateSec = eventJson.getLong("date");
        final Date date = AppUtils.getDateFromSeconds(dateSec);

        final int duration;
        if (eventJson.has("duration")) {
            duration = eventJson.getInt("duration");
        } else {
            duration = -1;
        }

        final Quantity threshold;
        if (eventJson.has("threshold")) {
            final JSONObject thresholdJson = eventJson.getJSONObject("threshold");
            threshold = new Quantity(thresholdJson);
        } else {
            threshold = null;
        }

        final Quantity measure;
        if (eventJson.has("measure")) {
            final JSONObject measureJson = eventJson.getJSONObject("measure");
            measure = new Quantity(measureJson);
        } else {
            measure = null;
        }

        // Goes through the six-argument init, so a parsed event also gets a fresh empty Bundle.
        init(id, type, date, duration, threshold, measure);
    }

    private void init(final NotificationEventTypeEnum eventType, final Date eventDate,
                      final int eventDuration, final Bundle bundle) {
        mEventType = eventType;
        mEventDuration = eventDuration;
        mEventDate = eventDate;
        mBundle = bundle;
    }

    private void init(final NotificationEventTypeEnum eventType, final Date eventDate,
                      final int eventDuration) {
        // Supplies an empty Bundle so that events built without one still carry their own
        // instance.
        init(eventType, eventDate, eventDuration, new Bundle());
    }

    private void init(final long id, final NotificationEventTypeEnum eventType,
                      final Date eventDate, final int eventDuration,
                      final Quantity threshold, final Quantity measure) {
        init(eventType, eventDate, eventDuration);
        mId = id;
        mThreshold = threshold;
        mMeasure = measure;
    }

    public Bundle getBundle() {
        // Creating the Bundle on demand also covers a null passed to setBundle or to the Bundle
        // constructor; callers get the stored instance, so changes they make stay on this event.
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        return mBundle;
    }

    public void setBundle(final Bundle bundle) {
        mBundle = bundle;
    }

    public NotificationEventTypeEnum getEventType() {
        return mEventType;
    }

    public void setEventType(final NotificationEventTypeEnum eventType) {
        mEventType = eventType;
    }

    public int getEventDuration() {
        return mEventDuration;
    }

    public void setEventDuration(final int eventDuration) {
        mEventDuration = eventDuration;
    }

    public long getId() {
        return mId;
    }

    public void setId(final long mId) {
        this.mId = mId;
    }

    public Quantity getThreshold() {
        return mThreshold;
    }

    public void setThreshold(final Quantity mThreshold) {
        this.mThreshold = mThreshold;
    }

    public Quantity getMeasure() {
        return mMeasure;
    }

    public void setMeasure(final Quantity mMeasure) {
        this.mMeasure = mMeasure;
    }

    public Date getEventDate() {
        return mEventDate;
    }

    public void setEventDate(final Date eventDate) {
        mEventDate = eventDate;
        // Refreshes the cached day so that toString matches the new date; no other setter touches
        // the cache.
        strRepr = formattedDate();
    }

    @Override
    public int compareTo(final HistoryEvent another) {
        // Orders events by ascending date and needs a non-null date on both events.
        return mEventDate.compareTo(another.getEventDate());
    }

    @Override
    public String toString() {
        // Formats lazily the first time, which also covers the constructors, since they set the
        // date without filling the cache.
        if (strRepr == null) {
            strRepr = formattedDate();
        }
        return strRepr;
    }

    private String formattedDate() {
        return DATE_FORMAT_DAY.format(mEventDate);
    }

}
