/*
 * writeShort puts the high byte first: 0x1234 becomes 0x12 then 0x34, because write keeps only the
 * low eight bits.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Collects a message, big-endian.
 */
public final class MessageChannel extends ByteArrayOutputStream {
    public void writeByte(int value) {
        write(value);
    }

    public void writeShort(int value) {
        write(value >> 8);
        write(value);
    }
}
