/*
 * Maps numeric results of WPP operations to message string resources, and tags each result with a
 * WppResultTypeEnum category. Ids are unique only within a category, so a lookup needs both the id
 * and the category. The one-argument valueById searches only the wifi category, and the
 * two-argument form uses the category it is given. The four constructors all end in the last one:
 * wifi is the default category and null the default params.
 */
package com.cyroren.withbaby.common.enums;

import com.cyroren.withbaby.R;

/** Lists all API's results. */
public enum WppResultEnum {
    SUCCESS(0, R.string.SUCCESS),
    FAIL(1, R.string.ERROR_WIFI),
    BAD_PASSWORD(2, R.string.ERROR_WIFI_2),
    NO_SSID(3, R.string.ERROR_WIFI_3),
    LOW_RSSI(4, R.string.ERROR_WIFI_4),
    NO_ANSWER(5, R.string.ERROR_WIFI_5),
    REFUSED(6, R.string.ERROR_WIFI_6),
    ETHERNET_DOWN(7, R.string.ERROR_WIFI_7),
    /**
     * Shares id 3 with NO_SSID: valueById(3) returns NO_SSID, and valueById(3,
     * WppResultTypeEnum.ws_assoc) returns this constant.
     */
    TOO_MANY_USERS(3, R.string.WIFI_OK_ASSO_ERROR_TOO_MANY, WppResultTypeEnum.ws_assoc),
    /**
     * Negative ids in the others category; they are reached only through the two-argument
     * valueById.
     */
    ERROR_CONFIG(-1, R.string.ERROR_CONFIG, WppResultTypeEnum.others),
    ERROR_DHCP_d(-2, R.string.ERROR_DHCP_d, WppResultTypeEnum.others),
    ERROR_DNS_d(-3, R.string.ERROR_DNS_d, WppResultTypeEnum.others),
    ERROR_HTTP_d(-4, R.string.ERROR_HTTP_d, WppResultTypeEnum.others);

    public static final WppResultEnum[] ALL_VALUES = values();

    /**
     * For example, valueById(-1) returns null, because ERROR_CONFIG is in the others category and
     * not in wifi.
     */
    public static final WppResultEnum valueById(final int id) {
        WppResultEnum befound = null;
        for (WppResultEnum bm : ALL_VALUES) {
            if (bm.type == WppResultTypeEnum.wifi && bm.wppResultId == id) {
                befound = bm;
                break;
            }
        }
        return befound;
    }

    public static final WppResultEnum valueById(final int id, final WppResultTypeEnum type) {
        WppResultEnum befound = null;
        for (WppResultEnum bm : ALL_VALUES) {
            if (bm.type == type && bm.wppResultId == id) {
                befound = bm;
                break;
            }
        }
        return befound;
    }

    private final int wppResultId;
    private final int strResId;
    /**
     * No listed constant supplies params, so each one returns null from getParams and false from
     * isHasParams.
     */
    private final Integer[] params;
    private final boolean hasParams;
    private final WppResultTypeEnum type;

    private WppResultEnum(final int wppResult, final int strResId) {
        this(wppResult, strResId, WppResultTypeEnum.wifi);
    }

    private WppResultEnum(final int wppResult, final int strResId, final Integer[] params) {
        this(wppResult, strResId, params, WppResultTypeEnum.wifi);
    }

    private WppResultEnum(final int wppResult, final int strResId, final WppResultTypeEnum type) {
        this(wppResult, strResId, null, type);
    }

    private WppResultEnum(final int wppResult, final int strResId,
                          final Integer[] params, final WppResultTypeEnum type) {
        wppResultId = wppResult;
        this.strResId = strResId;
        this.params = params;
        // Both a null array and an empty array count as having no params.
        if (params != null && params.length > 0) {
            hasParams = true;
        } else {
            hasParams = false;
        }
        this.type = type;
    }

    public int getWppResultId() {
        return wppResultId;
    }

    public int getStrResId() {
        return strResId;
    }

    public Integer[] getParams() {
        return params;
    }

    public boolean isHasParams() {
        return hasParams;
    }

    public WppResultTypeEnum getType() {
        return type;
    }
}
