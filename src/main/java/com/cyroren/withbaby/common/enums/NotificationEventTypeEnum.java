/*
 * Maps numeric event type ids to the icon and label resources used in the history list.
 * HISTORY_EVENTS_VALUES groups the sensor alert types, ids 10 to 15, and CONNECTION_EVENTS_VALUES
 * groups the connection types, ids 20, 21, 30 and 31. formatIdsCSV turns such a group into a
 * comma-separated id string, and valueById does the reverse lookup from an id. Constants built
 * with the two-argument constructor have no drawable.
 */
package com.cyroren.withbaby.common.enums;

import com.cyroren.withbaby.R;

public enum NotificationEventTypeEnum {
    NOISE_HIGH(10, R.drawable.ic_history_list_cell_icon_n, R.string.BRUIT),
    MOTION_HIGH(11, R.drawable.ic_history_list_cell_icon_m, R.string.MOUVEMENT),
    TEMPERATURE_LOW(12, R.drawable.ic_history_list_cell_icon_t, R.string.TEMP_LOW_HIST),
    TEMPERATURE_HIGH(13, R.drawable.ic_history_list_cell_icon_t, R.string.TEMP_HIGH_HIST),
    HUMIDITY_LOW(14, R.drawable.ic_history_list_cell_icon_h, R.string.HYGRO_LOW_HIST),
    HUMIDITY_HIGH(15, R.drawable.ic_history_list_cell_icon_h, R.string.HYGRO_HIGH_HIST),
    SBM_CONNECTION(20, R.drawable.ic_history_list_cell_icon_sbmup, R.string.SBM_CONNECTION),
    SBM_DISCONNECTION(
        21, R.drawable.ic_history_list_cell_icon_sbmdown, R.string.SBM_DISCONNECTION),
    EVENT_CLIENT_CONNECTION(30, R.string.CLIENT_CONNECTION),
    EVENT_CLIENT_DISCONNECTION(31, R.string.CLIENT_DISCONNECTION);

    /**
     * Kept once because values() builds a new array on every call.
     */
    public static final NotificationEventTypeEnum[] ALL_VALUES = values();
    public static final NotificationEventTypeEnum[] HISTORY_EVENTS_VALUES;
    public static final NotificationEventTypeEnum[] CONNECTION_EVENTS_VALUES;

    static {
        // The static block runs after all constants exist, so both groups can refer to them.
        HISTORY_EVENTS_VALUES  = new NotificationEventTypeEnum[] {
            NOISE_HIGH, MOTION_HIGH, TEMPERATURE_LOW, TEMPERATURE_HIGH, HUMIDITY_LOW, HUMIDITY_HIGH };
        CONNECTION_EVENTS_VALUES  = new NotificationEventTypeEnum[] {
           SBM_CONNECTION, SBM_DISCONNECTION, EVENT_CLIENT_CONNECTION, EVENT_CLIENT_DISCONNECTION };
    }

    /**
     * Does a linear scan and returns the first match, or null for an unknown id; for example 21
     * gives SBM_DISCONNECTION and 16 gives null.
     */
    public static final NotificationEventTypeEnum valueById(final int id) {
        NotificationEventTypeEnum befound = null;
        for (NotificationEventTypeEnum nete : ALL_VALUES) {
            if (nete.mId == id) {
                befound = nete;
                break;
            }
        }
        return befound;
    }

    /**
     * For example, HISTORY_EVENTS_VALUES gives "10,11,12,13,14,15", and an empty array gives "".
     */
    public static final String formatIdsCSV(final NotificationEventTypeEnum[] values) {
        StringBuilder csvBuild = new StringBuilder();
        boolean notFirst = false;
        for (NotificationEventTypeEnum value : values) {
            if (notFirst) {
                csvBuild.append(",");
            }
            csvBuild.append(value.getId());
            // Set after the first id so that commas go only between ids.
            notFirst = true;
        }
        return csvBuild.toString();
    }

    private final int mId;
    private final int mDrawableId;
    private final int mTextId;
    private final boolean hasImage;

    private NotificationEventTypeEnum(final int id, final int drawableId, final int textId) {
        mId = id;
        mDrawableId = drawableId;
        mTextId = textId;
        hasImage = true;
    }

    private NotificationEventTypeEnum(final int id, final int textId) {
        mId = id;
        // -1 marks a missing icon; check isHasImage before using getDrawableId.
        mDrawableId = -1;
        mTextId = textId;
        hasImage = false;
    }

    public int getId() {
        return mId;
    }

    public int getDrawableId() {
        return mDrawableId;
    }

    public int getTextId() {
        return mTextId;
    }

    public boolean isHasImage() {
        return hasImage;
    }
}
