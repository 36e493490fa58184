/*
 * Parses the metadata of a stored measurement: a uid, a user count, a user-id slot array,
 * attributes and a timestamp in seconds, which is turned into a Date.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.util.Date;

public class StoredMeasureMeta {
    public int size;
    public long uid;
    public short userCount;
    public short maxUserCount = 3;
    public long[] users = new long[maxUserCount];
    public short attrib;
    public Date date;

    static public StoredMeasureMeta fromBytes(ByteBuffer bf) {
        StoredMeasureMeta st = new StoredMeasureMeta();

        st.size = UnsignedByteBuffer.getUnsignedShort(bf);
        st.uid = UnsignedByteBuffer.getUnsignedInt(bf);
        st.userCount = UnsignedByteBuffer.getUnsignedByte(bf);
        st.maxUserCount = UnsignedByteBuffer.getUnsignedByte(bf);
        // The array starts with 3 slots and grows when the device reports more. All maxUserCount
        // ids are read, even when userCount is smaller.
        if(st.maxUserCount > st.users.length) {
            st.users = new long[st.maxUserCount];
        }
        for(int i = 0; i < st.maxUserCount; i++) {
            st.users[i] = UnsignedByteBuffer.getUnsignedInt(bf);
        }

        st.attrib = UnsignedByteBuffer.getUnsignedByte(bf);

        // Seconds times 1000 gives epoch milliseconds; the long literal keeps the multiplication
        // in long.
        st.date = new Date(UnsignedByteBuffer.getUnsignedInt(bf) * 1000l);

        return st;
    }

}
