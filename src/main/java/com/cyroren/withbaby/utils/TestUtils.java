/*
 * Runs a fixed set of Wi-Fi reply codes through a check that reports, and prints to standard
 * output, the first error found in a WifiConnectReply. isWifiConnectReplyError inspects the
 * reply's fields in priority order: the wifi code, then dhcp, dns_resolv, http, and finally
 * ws_assoc against the TOO_MANY_USERS id. The showError overloads turn an enum value, optionally
 * with a raw code, into a printed line built from its string resource id and parameters.
 */
package com.cyroren.withbaby.utils;

import com.cyroren.withbaby.common.enums.WppResultEnum;
import com.cyroren.wpp.WifiConnectReply;

import java.util.Arrays;

public class TestUtils {

    /**
     * Reuses one reply object and changes only its wifi field between calls, so the later checks
     * (dhcp and the rest) are never reached while wifi is nonzero; the boolean results are
     * discarded.
     */
    public static void isWiFiCorrect() {
        WifiConnectReply wcr = new WifiConnectReply();
        wcr.wifi = 1;
        isWifiConnectReplyError(wcr);
        wcr.wifi = 2;
        isWifiConnectReplyError(wcr);
        wcr.wifi = 3;
        isWifiConnectReplyError(wcr);
        wcr.wifi = 5;
        isWifiConnectReplyError(wcr);
        wcr.wifi = 6;
        isWifiConnectReplyError(wcr);
        wcr.wifi = 7;
        isWifiConnectReplyError(wcr);
    }

    public static boolean isWifiConnectReplyError(WifiConnectReply wcr) {
        boolean hasError;
        final short wifiResultId;
        final WppResultEnum wppResultObj;
        hasError = true;
        wifiResultId = wcr.wifi;
        wppResultObj = WppResultEnum.valueById(wifiResultId);

        // A nonzero wifi code always yields true, even when valueById finds no matching enum and
        // returns null; in that case nothing is printed.
        if (wifiResultId != 0) {
            if (wppResultObj != null) {
                showError(wppResultObj);
            }
        } else if (wcr.dhcp != 0) {
            showError(WppResultEnum.ERROR_DHCP_d, wcr.dhcp);
        } else if (wcr.dns_resolv != 0) {
            showError(WppResultEnum.ERROR_DNS_d, wcr.dns_resolv);
        } else if (wcr.http != 0) {
            showError(WppResultEnum.ERROR_HTTP_d, wcr.http);
        } else if (wcr.ws_assoc == WppResultEnum.TOO_MANY_USERS.getWppResultId()) {
            showError(WppResultEnum.TOO_MANY_USERS);
        } else {
            hasError = false;
        }

        return hasError;
    }

    private static void showError(int messId, Integer... params) {
        String message;

        // With params the id and the array are joined directly, e.g. messId 42 with params {3}
        // gives "42params: [3]"; without params only "42" is printed.
        if (params.length > 0) {
            message = String.valueOf(messId)  + "params: " + Arrays.toString(params);
        } else {
            message = String.valueOf(messId);
        }

        System.out.println(message);
    }

    private static void showError(WppResultEnum wppResult) {

        System.out.println(wppResult);

        if (wppResult.isHasParams()) {
            showError(wppResult.getStrResId(), wppResult.getParams());
        } else {
            showError(wppResult.getStrResId());
        }

    }

    private static void showError(WppResultEnum wppResult, short otherCodeVal) {
        // The short code is widened to int and boxed, so it reaches the varargs overload as a
        // single parameter.
        showError(wppResult.getStrResId(), (int) otherCodeVal);
    }

}
