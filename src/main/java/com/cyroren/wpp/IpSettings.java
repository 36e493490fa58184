/*
 * Converts IP configuration to and from the wire layout. Each address string is a one-byte length
 * followed by its bytes, the mask is four raw bytes and the proxy port is two bytes. fromBytes and
 * toByteArray share one field order: ip, mask, gateway, dns, proxy ip, proxy port.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class IpSettings {
    public int size;
    public String ip = "";
    /**
     * Null until set or parsed; toByteArray reads mask.length, so a mask must be set before
     * serializing.
     */
    public byte[] mask = null;
    public String gateway_ip = "";
    public String dns_ip = "";
    public String proxy_ip = "";
    public int proxy_port = 0;

    static public IpSettings fromBytes(ByteBuffer bf) {
        IpSettings w = new IpSettings();
        short len;

        w.size = UnsignedByteBuffer.getUnsignedShort(bf);

        // A zero length byte leaves the field as its default empty string; otherwise each byte
        // read becomes one char.
        len = UnsignedByteBuffer.getUnsignedByte(bf);

        while(len > 0) {
            w.ip += (char)UnsignedByteBuffer.getUnsignedByte(bf);
            len--;
        }

        // The mask travels as 4 raw bytes with no length byte.
        w.mask = new byte[4];
        bf.get(w.mask);

        len = UnsignedByteBuffer.getUnsignedByte(bf);
        while(len > 0) {
            w.gateway_ip += (char)UnsignedByteBuffer.getUnsignedByte(bf);
            len--;
        }

        len = UnsignedByteBuffer.getUnsignedByte(bf);
        while(len > 0) {
            w.dns_ip += (char)UnsignedByteBuffer.getUnsignedByte(bf);
            len--;
        }

        len = UnsignedByteBuffer.getUnsignedByte(bf);
        while(len > 0) {
            w.proxy_ip += (char)UnsignedByteBuffer.getUnsignedByte(bf);
            len--;
        }

        w.proxy_port = UnsignedByteBuffer.getUnsignedShort(bf);

        return w;
    }

    public byte[] toByteArray() {
        int size = 0;

        size = this.ip.length() + 1 + this.mask.length + 1 + this.gateway_ip.length();
        size += 1 + this.dns_ip.length() + 1 + this.proxy_ip.length() + 2;

        // The extra 4 bytes hold the type and length header.
        ByteBuffer bf = ByteBuffer.allocate(size+4);

        bf.putShort(WPP.TYPE_IP_SETTINGS);
        bf.putShort((short)size);
        // Length bytes and the buffer size come from length() in chars, so each string must encode
        // to one byte per char for the layout to fit.
        bf.put((byte)this.ip.length());
        bf.put(this.ip.getBytes());
        bf.put(this.mask);
        bf.put((byte)this.gateway_ip.length());
        if(this.gateway_ip.length() > 0) {
            bf.put(this.gateway_ip.getBytes());
        }
        bf.put((byte)this.dns_ip.length());
        if(this.dns_ip.length() > 0) {
            bf.put(this.dns_ip.getBytes());
        }
        bf.put((byte)this.proxy_ip.length());
        if(this.proxy_ip.length() > 0) {
            bf.put(this.proxy_ip.getBytes());
        }

        // The cast keeps only the low 16 bits of proxy_port.
        bf.putShort((short)this.proxy_port);

        return bf.array();
    }

}
