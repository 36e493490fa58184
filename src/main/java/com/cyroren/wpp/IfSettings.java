/*
 * Serializes and parses the interface-settings record: a command from the IFSETTING_* set, a
 * result code and 32-bit flags. fromBytes reads size, cmd, rc and flags in that order. toByteArray
 * writes the type, length 6 and the same three fields into exactly 10 bytes.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class IfSettings {
    static public final byte IFSETTING_SET = 0;
    static public final byte IFSETTING_GET = 1;
    static public final byte IFSETTING_DEL = 2;
    static public final byte IFSETTING_REP = 3;

    int size;
    public short cmd;
    public short rc;
    public long flags;

    static public IfSettings fromBytes(ByteBuffer bf) {
        IfSettings i = new IfSettings();

        i.size = UnsignedByteBuffer.getUnsignedShort(bf);
        i.cmd = UnsignedByteBuffer.getUnsignedByte(bf);
        i.rc = UnsignedByteBuffer.getUnsignedByte(bf);
        i.flags = UnsignedByteBuffer.getUnsignedInt(bf);

        return i;
    }

    public byte[] toByteArray() {
        ByteBuffer bf = ByteBuffer.allocate(10);

        bf.putShort(WPP.TYPE_IFSETTINGS);
        // 6 = 1 cmd byte + 1 rc byte + 4 flag bytes.
        bf.putShort((short)6);
        bf.put((byte)this.cmd);
        bf.put((byte)this.rc);
        // flags is a long, and the cast keeps only its low 32 bits.
        bf.putInt((int)this.flags);

        return bf.array();
    }
}
