/*
 * Parses the device's stored-measure summary: how many measures are stored, the time of the oldest
 * one, and whether Wi-Fi is configured.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.sql.Date;

public class StoredMeasuresStatus {
    public int size;
    public int count;
    public Date oldest_meas_time;
    public boolean wifiConfigured;

    static public StoredMeasuresStatus fromBytes(ByteBuffer bf) {
        StoredMeasuresStatus st = new StoredMeasuresStatus();

        st.size = UnsignedByteBuffer.getUnsignedShort(bf);
        st.count = UnsignedByteBuffer.getUnsignedShort(bf);

        // Seconds are scaled to milliseconds for java.sql.Date.
        st.oldest_meas_time = new Date(UnsignedByteBuffer.getUnsignedInt(bf) * 1000l);

        // Only a byte equal to 1 counts as configured; any other value gives false.
        st.wifiConfigured = (bf.get() == 1);

        return st;
    }
}
