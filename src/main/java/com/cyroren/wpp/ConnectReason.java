/*
 * Models the connect-reason record. fromBytes expects the buffer positioned at the size field and
 * reads size, then reason. toByteArray builds a four-byte request that holds only the command type
 * and a zero length.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class ConnectReason {
    public int size;
    /**
     * Compared against the REASON_* constants; it stays 0 (unknown) until fromBytes sets it.
     */
    public int reason = 0;

    public static final short REASON_UNKNOWN = 0;
    public static final short REASON_USER_REQ = 1;
    public static final short REASON_DEVICE_REQ = 2;
    public static final short REASON_FIRM_UPDATE = 3;

    static public ConnectReason fromBytes(ByteBuffer bf) {
        ConnectReason c = new ConnectReason();

        c.size = UnsignedByteBuffer.getUnsignedShort(bf);
        c.reason = UnsignedByteBuffer.getUnsignedShort(bf);

        return c;
    }

    static public byte[] toByteArray() {
        ByteBuffer bf = ByteBuffer.allocate(4);

        bf.putShort(WPP.WPP_CMD_CONNECT_REASON);
        // A zero length means the request has no payload.
        bf.putShort((short)0);

        return bf.array();
    }
}
