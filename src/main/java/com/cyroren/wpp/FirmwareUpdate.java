/*
 * Builds the firmware-update start message and parses the device's reply to it. The outgoing
 * message carries section and file size. The reply fills a new instance with size, ack, chunk
 * length and chunk number, read in that order.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class FirmwareUpdate {
    public int size;
    public byte section = 0x02;
    public long fsize;
    public short ack;

    public short chunknumber;
    public int chunklen;

    static public FirmwareUpdate fromBytes(ByteBuffer bf) {
        FirmwareUpdate ret = new FirmwareUpdate();

        ret.size = UnsignedByteBuffer.getUnsignedShort(bf);
        ret.ack = UnsignedByteBuffer.getUnsignedByte(bf);
        ret.chunklen = UnsignedByteBuffer.getUnsignedShort(bf);
        ret.chunknumber = UnsignedByteBuffer.getUnsignedByte(bf);

        return ret;
    }

    public byte[] toByteArray() {
        // The scratch buffer is oversized; only the written bytes are copied out below, giving 9
        // bytes: 2 type, 2 length, 1 section, 4 size.
        ByteBuffer bf = ByteBuffer.allocate(100);

        bf.putShort(WPP.TYPE_UP_FIRMWARE_START);

        // 5 = 1 section byte + 4 file-size bytes.
        bf.putShort((short)5);
        bf.put(this.section);
        // fsize is cast to int, so only its low 32 bits are sent.
        bf.putInt((int)this.fsize);

        ByteBuffer ret = ByteBuffer.allocate(bf.position());

        ret.put(bf.array(), 0, bf.position());

        return ret.array();
    }
}
