/*
 * Maps each user-facing notification, notice, error, update prompt and lullaby label to two keys:
 * an Android string resource id for the shown text and a double-underscore text id token. The two
 * static lookups scan the cached ALL_VALUES array to turn either key back into a constant,
 * returning null when nothing matches. getEventMessage resolves the resource id through a
 * Contextable supplied by the caller. Constants hold only final fields set by the constructor, so
 * no call order or setup is needed.
 */
package com.cyroren.withbaby.common.error;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.common.Contextable;

/**
 * This class manage all Something Wrong message
 */
public enum EventCaseEnum {
    //Generic
    SUCCESS_TITLE(R.string.SUCCESS, "__SUCCESS__"),
    ACCEPT(R.string.ACCEPT, "__ACCEPT__"),
    /**
     * Shares both its resource id and its text id with ALERT_TITLE; both lookups return the first
     * match in declaration order, so valueByResId(R.string.NOTIF_ALERTE_TITLE) yields this
     * constant and never ALERT_TITLE.
     */
    NOTIF_ALERT_TITLE(R.string.NOTIF_ALERTE_TITLE, "__NOTIF ALERTE TITLE__"),
    NOTIF_IR_AUTOMATICALLY_DECREASED(R.string.AUTOADJUST_IR_POWER, "__AUTOADJUST IR POWER__"),
    //Notifications
    NOTIF_NOISE_ALERT(R.string.NOTIF_ALERTE_NOISE, "__NOTIF ALERTE NOISE__"),
    NOTIF_MOTION_ALERT(R.string.NOTIF_ALERTE_MOTION, "__NOTIF ALERTE MOTION__"),
    NOTIF_MIN_TEMPERATURE_ALERT(R.string.NOTIF_ALERTE_TEMPERATURE_MIN, "__NOTIF ALERTE TEMPERATURE MIN__"),
    NOTIF_MAX_TEMPERATURE_ALERT(R.string.NOTIF_ALERTE_TEMPERATURE_MAX, "__NOTIF ALERTE TEMPERATURE MAX__"),
    NOTIF_MIN_HYDRO_ALERT(R.string.NOTIF_ALERTE_HYGRO_MIN, "__NOTIF ALERTE HYGRO MIN__"),
    NOTIF_MAX_HYDRO_ALERT(R.string.NOTIF_ALERTE_HYGRO_MAX, "__NOTIF ALERTE HYGRO MAX__"),
    //Global Notice
    NOTICE_SBM_CLOSED(R.string.NOTICE_SBM_CLOSED, "__NOTICE SBM CLOSED__"),
    NOTICE_SBM_LOW_BATTERY(R.string.NOTICE_SBM_LOW_BATTERY, "__NOTICE SBM LOW BATTERY__"),
    //Global Alert
    ALERT_TITLE(R.string.NOTIF_ALERTE_TITLE, "__NOTIF ALERTE TITLE__"),
    //Errors network
    ERROR_HTTP(R.string.ERROR_HTTP, "__ERROR HTTP__"),
    ERROR_NO_JSON(R.string.ERROR_NO_JSON, "__ERROR NO JSON__"),
    ERROR_TITLE(R.string.ERROR, "__ERROR__"),
    INTERNET_NOT_AVAILABLE_ERROR(R.string.ERROR_NET_NOINTERNET, "__ERROR NET NOINTERNET__"),
    WS_HOST_NOT_FOUND_ERROR(R.string.ERROR_NET_CANNOTFINDHOST, "__ERROR NET CANNOTFINDHOST__"),
    WS_AUTHENTICATION_FAILED_ERROR(R.string.ERROR_AUTHFAILED, "__ERROR AUTHFAILED__"),
    UNABLE_TO_CONNECT(R.string.UNABLE_TO_CONNECT, "__UNABLE TO CONNECT__"),
    //Errors associations, presence, wifi, etc...
    ERROR_PRESENCE_TITLE(R.string.ERROR_PRESENCE_TITLE, "__ERROR PRESENCE TITLE__"),
    ERROR_TOO_MANY_PRESENCE(R.string.ERROR_TOO_MANY_PRESENCE, "__ERROR TOO MANY PRESENCE__"),
    ERROR_WIFI_NO_ANSWER(R.string.ERROR_WIFI_NO_ANSWER, "__ERROR WIFI NO ANSWER__"),
    ERROR_WIFI_PASSWORD(R.string.ERROR_WIFI_PASSWORD, "__ERROR WIFI PASSWORD__"),
    ERROR_WIFI_SIGNAL(R.string.ERROR_WIFI_SIGNAL, "__ERROR WIFI SIGNAL__"),
    ERROR_WIFI_SSID(R.string.ERROR_WIFI_SSID, "__ERROR WIFI SSID__"),
    ERROR_WIFI(R.string.ERROR_WIFI, "__ERROR WIFI__"),
    /**
     * The text id carries a %d placeholder; getEventMessage returns the resource text without
     * formatting, so any number must be filled in by the caller, and valueByTextId matches only
     * the literal token containing %d.
     */
    ERROR_WIFI_d(R.string.ERROR_WIFI_d, "__ERROR WIFI %d__"),
    ERROR_POPUP_DISCONNECTED(R.string.ERROR_POPUP_DISCONNECTED, "__ERROR POPUP DISCONNECTED__"),
    //errors Bluetooth
    SBM_CONNECTION(R.string.SBM_CONNECTION, "__SBM CONNECTION__"),
    SBM_DISCONNECTION(R.string.SBM_DISCONNECTION, "__SBM DISCONNECTION__"),
    SBM_COM_ERROR(R.string.SBM_COM_ERROR, "__SBM COM ERROR__"),
    SBM_PROTO_ERROR(R.string.SBM_PROTO_ERROR, "__SBM PROTO ERROR__"),
    SBM_BT_ERROR(R.string.SBM_BT_ERROR, "__SBM BT ERROR__"),
    //specific errors
    LIMIT_CLIENT_TEXT(R.string.LIMIT_CLIENT_TEXT, "__LIMIT CLIENT TEXT__"),
    LIMIT_CLIENT_TITLE(R.string.LIMIT_CLIENT_TITLE, "__LIMIT CLIENT TITLE__"),
    PHOTO_TIP_TITLE(R.string.PHOTO_TIP_TITLE, "__PHOTO TIP TITLE__"),
    PHOTO_TIP_TEXT(R.string.PHOTO_TIP_TEXT, "__PHOTO TIP TEXT__"),
    //Update
    SBM_UPDATE_TITLE(R.string.SBM_UPDATE_TITLE, "__SBM_UPDATE_TITLE__"),
    /**
     * The text id uses single underscores, unlike its neighbours, and lookups compare strings
     * exactly, so valueByTextId("__SBM_UPDATE_OK__") returns null and only "_SBM_UPDATE_OK_" finds
     * this constant.
     */
    SBM_UPDATE_OK(R.string.SBM_UPDATE_OK, "_SBM_UPDATE_OK_"),
    REBOOT_FOR_UPGRADE_POPUP(R.string.REBOOT_FOR_UPGRADE_POPUP, "__REBOOT FOR UPGRADE POPUP__"),
    REBOOT_FOR_UPGRADE_CANCEL(R.string.REBOOT_FOR_UPGRADE_CANCEL, "__REBOOT FOR UPGRADE CANCEL__"),
    REBOOT_FOR_UPGRADE_OK(R.string.REBOOT_FOR_UPGRADE_OK, "__REBOOT FOR UPGRADE OK__"),
    //Build
    CONFIG_END_TITLE(R.string.CONFIG_END_TITLE, "__CONFIG END TITLE__"),
    //lullaby description
    LULLABY_ABC(R.string.LULLABY_ABC, "__LULLABY ABC__"),
    LULLABY_BRAHMS(R.string.LULLABY_BRAHMS, "__LULLABY BRAHMS__"),
    LULLABY_NIGHT(R.string.LULLABY_NIGHT, "__LULLABY NIGHT__"),
    LULLABY_CHOPIN(R.string.LULLABY_CHOPIN, "__LULLABY CHOPIN__"),
    LULLABY_FAISDODO(R.string.LULLABY_FAISDODO, "__LULLABY FAISDODO__"),
    LULLABY_BROTHERJOHN(R.string.LULLABY_BROTHERJOHN, "__LULLABY BROTHERJOHN__"),
    LULLABY_FORELISE(R.string.LULLABY_FORELISE, "__LULLABY FORELISE__"),
    LULLABY_PUPPETS(R.string.LULLABY_PUPPETS, "__LULLABY PUPPETS__"),
    LULLABY_TWINKLE(R.string.LULLABY_TWINKLE, "__LULLABY TWINKLE__"),
    LULLABY_WHITENOISE(R.string.LULLABY_WHITENOISE, "__LULLABY WHITENOISE__"),
    LULLABY_OCEAN(R.string.LULLABY_OCEAN, "__LULLABY OCEAN__");

    /**
     * Cached once because values() returns a new copy of the array on every call; both lookups
     * iterate this array in declaration order.
     */
    public final static EventCaseEnum[] ALL_VALUES = values();

    /**
     * Linear scan comparing resource ids; returns the first constant in declaration order whose id
     * equals resId, or null when none does, so callers must null-check the result.
     */
    public static final EventCaseEnum valueByResId(int resId) {
        for (EventCaseEnum ece : ALL_VALUES) {
            if (ece.getEventMessageResId() == resId) {
                return ece;
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive equals on the text id. A null textId returns null rather than
     * throwing, because equals is called on each constant's own non-null text id; an unknown token
     * also returns null.
     */
    public static final EventCaseEnum valueByTextId(String textId) {
        for (EventCaseEnum ece : ALL_VALUES) {
            if (ece.getEventMessageTextId().equals(textId)) {
                return ece;
            }
        }

        return null;
    }

    /**
     * Read by getEventMessage and valueByResId; not unique across constants, as the two alert
     * title entries show.
     */
    private final int eventMessageResId;
    /**
     * Token matched by valueByTextId; every constant sets a non-null literal here.
     */
    private final String eventMessageTextId;

    EventCaseEnum(int eventMessageResId, String eventMessageTextId) {
        this.eventMessageResId = eventMessageResId;
        this.eventMessageTextId = eventMessageTextId;
    }

    public int getEventMessageResId() {
        return eventMessageResId;
    }

    public String getEventMessageTextId() {
        return eventMessageTextId;
    }

    /**
     * Looks the text up through the given Contextable on every call rather than caching it, then
     * converts the result with toString; a null context throws NullPointerException.
     */
    public String getEventMessage(Contextable context) {
        return context.getText(eventMessageResId).toString();
    }
}
