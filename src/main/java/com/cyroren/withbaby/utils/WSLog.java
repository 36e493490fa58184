/*
 * Wraps android.util.Log and adds a fixed prefix to every tag so the app's log lines can be
 * filtered together. Debug, info, verbose output and the hex dumps are gated by isDebuggable,
 * while error and warning output is always written. The flag starts as true, and nothing here
 * changes it.
 */
package com.cyroren.withbaby.utils;

import android.util.Log;

public class WSLog {

    private static final String TAG_PREFIX = "-- cyroren -- ";
    private static boolean isDebuggable = true;

    public static void d(String _tag, String _message) {
        if (isDebuggable) {
            Log.d(TAG_PREFIX + _tag, _message);
        }
    }

    public static void e(String _tag, String _message) {
        Log.e(TAG_PREFIX + _tag, _message);
    }

    public static void e(String _tag, String _message, Exception _e) {
        Log.e(TAG_PREFIX + _tag, _message, _e);
    }

    public static void i(String _tag, String _message) {
        if (isDebuggable) {
            Log.i(TAG_PREFIX + _tag, _message);
        }
    }

    public static void v(String _tag, String _message) {
        if (isDebuggable) {
            Log.v(TAG_PREFIX + _tag, _message);
        }
    }

    public static void w(String _tag, String _message) {
        Log.w(TAG_PREFIX + _tag, _message);
    }

    /**
     * Each byte becomes two uppercase hex digits in brackets followed by a space; %02X prints a
     * negative byte in its unsigned form, so {0x0A, -1} gives "[0A] [FF] ". Returns null when
     * debugging is off.
     */
    public static String pretyPrint(byte[] _bytes) {
        String hexStr = null;
        if (isDebuggable) {
            final StringBuilder sb = new StringBuilder();
            for (byte b : _bytes) {
                sb.append(String.format("[%02X] ", b));
            }
            hexStr = sb.toString();
        }
        return hexStr;
    }

    /**
     * Formats only the first _lg bytes; _lg must not exceed the array length, or the indexing
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String pretyPrint(byte[] _bytes, final int _lg) {
        String hexStr = null;
        if (isDebuggable) {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < _lg; i++) {
                byte b = _bytes[i];
                sb.append(String.format("[%02X] ", b));
            }
            hexStr = sb.toString();
        }
        return hexStr;
    }

}
