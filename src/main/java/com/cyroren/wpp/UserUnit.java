/*
 * Holds a size field and serializes to a single zero byte whatever its state.
 */
package com.cyroren.wpp;

import java.nio.ByteBuffer;

public class UserUnit {
    public int size;

    public byte[] toByteArray() {
        return ByteBuffer.allocate(1).array();
    }
}
