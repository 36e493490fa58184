/*
 * Parses one stored measurement record: size, a 32-bit value, a type and a unit, read in that
 * order. It has no serializer.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class StoredMeasureData {
    public int size;
    public long value;
    public int type;
    public int unit;

    static public StoredMeasureData fromBytes(ByteBuffer bf) {
        StoredMeasureData st = new StoredMeasureData();

        st.size = UnsignedByteBuffer.getUnsignedShort(bf);
        st.value = UnsignedByteBuffer.getUnsignedInt(bf);
        st.type = UnsignedByteBuffer.getUnsignedShort(bf);
        // unit uses the signed getShort and can be negative, while type is read unsigned.
        st.unit = bf.getShort();

        return st;
    }
}
