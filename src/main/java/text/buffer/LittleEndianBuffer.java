/*
 * Writes ints, longs and single bytes in least-significant-byte-first order into a byte array held
 * as a plain Object. The second constructor instead stores an Object array or null there, which
 * grow treats as a ring. Each method casts buffer to the type it expects, so the buffer's type
 * depends on which constructor ran.
 */
package text.buffer;

import app.ui.Options;

public class LittleEndianBuffer {
    public Object buffer;
    public int writePos;
    public int capacity;

    public LittleEndianBuffer(int initial) {
        buffer = new byte[initial];
        capacity = 0;
    }

    public LittleEndianBuffer(int channelCount, Options options) {
        if (channelCount != 2) {
            writePos = 0;
            buffer = null;
            capacity = 0;
            return;
        }
        buffer = new Object[16];
    }

    /**
     * Unrolls the ring into an array twice as long, oldest element first. With four slots and
     * writePos 1, old [a,b,c,d] becomes [b,c,d,a,null,null,null,null] and writePos returns to 0.
     */
    public void grow() {
        Object[] old = (Object[]) buffer;
        Object[] newest = new Object[old.length << 1];
        System.arraycopy(old, writePos, newest, 0, old.length - writePos);
        System.arraycopy(old, 0, newest, old.length - writePos, writePos);
        buffer = newest;
        writePos = 0;
        capacity = old.length;
    }

    /**
     * Writes do not grow the array; writing past its end throws ArrayIndexOutOfBoundsException.
     * 0x01020304 is stored as the bytes 04 03 02 01.
     */
    public void writeInt(int value) {
        ((byte[]) buffer)[writePos++] = (byte) (value & 0xff);
        ((byte[]) buffer)[writePos++] = (byte) ((value >> 8) & 0xff);
        ((byte[]) buffer)[writePos++] = (byte) ((value >> 16) & 0xff);
        ((byte[]) buffer)[writePos++] = (byte) ((value >> 24) & 0xff);
    }

    public void writeLong(long value) {
        ((byte[]) buffer)[writePos++] = (byte) (value & 255L);
        ((byte[]) buffer)[writePos++] = (byte) (value >> 8 & 255L);
        ((byte[]) buffer)[writePos++] = (byte) (value >> 16 & 255L);
        ((byte[]) buffer)[writePos++] = (byte) (value >> 24 & 255L);
        ((byte[]) buffer)[writePos++] = (byte) (value >> 32 & 255L);
        ((byte[]) buffer)[writePos++] = (byte) (value >> 40 & 255L);
        ((byte[]) buffer)[writePos++] = (byte) (value >> 48 & 255L);
        ((byte[]) buffer)[writePos++] = (byte) (value >> 56 & 255L);
    }

    public void writeByte(int value) {
        ((byte[]) buffer)[writePos++] = (byte) (value & 0xff);
    }
}
