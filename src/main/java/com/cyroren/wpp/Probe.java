/*
 * Parses the device's reply to a probe request and builds that request. fromBytes reads, in order:
 * size, vendor and product ids, then length-prefixed name, mac and secret, then a 4-byte hardware
 * version. After that come a length-prefixed manufacturing id and the bootloader, software and
 * rescue versions. toByteArray sends only the probe command with a zero length.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class Probe {
    private static final String tag = "Probe";

    public int size;

    public int vid;
    public int pid;
    public String name;
    public String mac;
    public String secret;
    public long hard_version;
    public String mfg_id;
    public long bl_version;
    public long soft_version;
    public long rescue_version;

    static public Probe fromBytes(ByteBuffer bf) {
        Probe p = new Probe();
        short len;

        p.size = UnsignedByteBuffer.getUnsignedShort(bf);
        p.vid = UnsignedByteBuffer.getUnsignedShort(bf);
        p.pid = UnsignedByteBuffer.getUnsignedShort(bf);

        len = UnsignedByteBuffer.getUnsignedByte(bf);
        // Each string starts empty, so a zero length byte yields "" rather than null.
        p.name = "";
        while(len > 0) {
            p.name += (char)UnsignedByteBuffer.getUnsignedByte(bf);
            len--;
        }

        len = UnsignedByteBuffer.getUnsignedByte(bf);
        p.mac = "";
        while(len > 0) {
            p.mac += (char)UnsignedByteBuffer.getUnsignedByte(bf);
            len--;
        }

        len = UnsignedByteBuffer.getUnsignedByte(bf);
        p.secret = "";
        while(len > 0) {
            p.secret += (char)UnsignedByteBuffer.getUnsignedByte(bf);
            len--;
        }

        // Unlike the other versions, this uses ByteBuffer's signed getInt, so a value with the top
        // bit set becomes negative when widened to long.
        p.hard_version = bf.getInt();

        len = UnsignedByteBuffer.getUnsignedByte(bf);
        p.mfg_id = "";
        while(len > 0) {
            p.mfg_id += (char)UnsignedByteBuffer.getUnsignedByte(bf);
            len--;
        }

        // These three versions go through the unsigned reader.
        p.bl_version = UnsignedByteBuffer.getUnsignedInt(bf);
        p.soft_version = UnsignedByteBuffer.getUnsignedInt(bf);
        p.rescue_version = UnsignedByteBuffer.getUnsignedInt(bf);

        return p;
    }

    static public byte[] toByteArray() {
        ByteBuffer bf = ByteBuffer.allocate(4);

        bf.putShort(WPP.WPP_CMD_PROBE);
        bf.putShort((short)0);

        return bf.array();
    }
}
