package com.cyroren.wpp;

import com.cyroren.withbaby.utils.WSLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ScaleSession {
    public int size;
    public String str;

    /**
     * Splits str into chunks of at most WPP.STRING_MAX_LEN characters, one session each, then
     * appends an empty session as terminator; an empty str yields only the terminator.
     */
    static public ArrayList<Object> fromString(String str) {
        ScaleSession ss;

        WSLog.d("ScaleSession", "Transform: "+str);

        ArrayList<Object> ssList = new ArrayList<Object>(str.length() / WPP.STRING_MAX_LEN + 1);

        for(int size = 0; size < str.length(); size += WPP.STRING_MAX_LEN) {
            ss = new ScaleSession();

            ss.str = str.substring(size, Math.min(size+WPP.STRING_MAX_LEN, str.length()));
            ssList.add(ss);
            WSLog.d("ScaleSession", ss.str);
            WSLog.d("ScaleSession", WSLog.pretyPrint(ss.toByteArray()));
        }

        // empty session terminates the list
        ss = new ScaleSession();
        ssList.add(ss);

        return ssList;
    }

    public byte[] toByteArray() {
        ByteBuffer bf;

        // A non-empty string gives type 274 with payload length + 1 for the length byte; for "abc"
        // that is size 4 and 8 bytes in all. Lengths count the encoded bytes, not the characters.
        if(this.str != null && this.str.length() > 0) {
            byte[] b = this.str.getBytes();
            bf = ByteBuffer.allocate(b.length+5);

            bf.putShort(WPP.TYPE_SCALE_SESSION);

            bf.putShort((short)(b.length + 1));

            bf.put((byte)b.length);
            bf.put(b);
        }else{
            // Empty or null strings give the terminating header: type 256 with size 0.
            bf = ByteBuffer.allocate(4);

            bf.putShort(WPP.TYPE_NULL);

            bf.putShort((short)0);
        }

        return bf.array();
    }
}
