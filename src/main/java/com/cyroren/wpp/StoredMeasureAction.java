/*
 * Encodes a stored-measure command (get state, get all, delete all) and parses the device's
 * answer. The answer is read as size, cmd and a result code.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class StoredMeasureAction {
    public int size;
    public short cmd;
    public byte rc;

    static public final byte CMD_GETSTATE = 0;
    static public final byte CMD_GETALL = 1;
    static public final byte CMD_DELALL = 2;

    static public StoredMeasureAction fromBytes(ByteBuffer bf) {
        StoredMeasureAction st = new StoredMeasureAction();

        st.size = UnsignedByteBuffer.getUnsignedShort(bf);
        st.cmd = UnsignedByteBuffer.getUnsignedByte(bf);
        // rc is read as a signed byte, unlike cmd.
        st.rc = bf.get();

        return st;
    }

    public byte[] toByteArray() {
        ByteBuffer bf = ByteBuffer.allocate(6);

        bf.putShort(WPP.TYPE_STORED_MEASURE_ACTION);

        // 2 = 1 cmd byte + 1 rc byte, which gives 6 bytes in total with the header.
        bf.putShort((short)2);

        bf.put((byte)this.cmd);
        bf.put(this.rc);

        return bf.array();
    }
}
