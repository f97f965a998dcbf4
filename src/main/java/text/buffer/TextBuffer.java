/*
 * A growable char buffer usable wherever a CharSequence is accepted. Nearly every write takes
 * fromStart: true overwrites from index 0 and sets length to the new text's length, false appends
 * after the current length. Text past length stays in the array but is never read. mark,
 * rewindToMark and reset save and restore a length.
 */
package text.buffer;

import java.util.Arrays;

import app.notes.NoteNames;

public class TextBuffer implements CharSequence {
    public char[] chars;
    public int length;
    public int mark = 0;

    public TextBuffer() {
        this(16);
    }

    public TextBuffer(int initial) {
        chars = new char[initial];
    }

    public TextBuffer(CharSequence text) {
        if (text == null) {
            chars = new char[16];
        } else {
            chars = new char[text.length()];
            writeSequence(text, true);
        }
    }

    public TextBuffer(String text) {
        if (text == null) {
            chars = new char[16];
        } else {
            chars = new char[text.length()];
            writeString(text, true);
        }
    }

    /**
     * Same half-size growth as the other buffers; 16 slots needing 20 become 24.
     */
    public void ensureCapacity(final int minCapacity) {
        int oldCapacity = chars.length;
        if (minCapacity - oldCapacity > 0) {
            int newCapacity = oldCapacity + (oldCapacity >> 1);
            if (newCapacity - minCapacity < 0)
                newCapacity = minCapacity;
            chars = Arrays.copyOf(chars, newCapacity);
        }
    }

    /**
     * Copies whatever NoteNames.format left in the static NoteNames.chars and NoteNames.length, so
     * it relies on that shared state being filled by the call just before.
     */
    public void appendInt(final int value, final boolean fromStart) {
        NoteNames.format(value, true);
        writeChars(NoteNames.chars, 0, NoteNames.length, fromStart);
    }

    /**
     * The length set here is overwritten by writeBuffer with fromStart true; the copy goes through
     * writeBuffer so subclasses that override it see the write.
     */
    public void copyFrom(TextBuffer buffer) {
        this.length = buffer.length;
        this.mark = buffer.mark;
        writeBuffer(buffer, true);
    }

    public void writeBuffer(TextBuffer buffer, boolean fromStart) {
        writeRange(buffer, 0, buffer.length, fromStart);
    }

    @Override
    public char charAt(final int index) {
        // Bounds are checked against length, not capacity, so stale chars beyond length are never
        // returned.
        if (index < 0 || index >= length) {
            throw new StringIndexOutOfBoundsException(index);
        }
        return chars[index];
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        if (start < 0) {
            throw new StringIndexOutOfBoundsException(start);
        }
        if (end > length) {
            throw new StringIndexOutOfBoundsException(end);
        }
        if (start > end) {
            throw new StringIndexOutOfBoundsException(end - start);
        }
        final char[] chars = this.chars;
        final TextBuffer textBuffer = new TextBuffer(end - start);
        textBuffer.writeChars(chars, start, end, true);
        return textBuffer;
    }

    public void writeRange(CharSequence source, int start, int end, boolean fromStart) {
        if (source == null) return;

        // A null source or an invalid range leaves the buffer unchanged without an error.
        if (start >= 0 && start <= end && end <= source.length()) {
            int emitSize = end - start;
            int next = fromStart ? 0 : length;
            // length is updated before ensureCapacity so the growth covers the full new text.
            length = next + emitSize;

            ensureCapacity(length);
            for (int i = start; i < end; i++) {
                chars[next] = source.charAt(i);
                next++;
            }
        }
    }

    public void writeChar(char v, final boolean fromStart) {
        int next = fromStart ? 0 : length;
        length = next + 1;

        ensureCapacity(length);
        chars[next] = v;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof TextBuffer) {
            TextBuffer other = (TextBuffer) o;
            // Only the first length chars are compared, so buffers with different spare contents
            // or capacities can be equal.
            if (this.length != other.length) return false;

            int len = this.length;
            for (int i = 0; len-- != 0; i++) {
                if (chars[i] != other.chars[i])
                    return false;
            }
            return true;
        }
        return false;
    }

    public void writeSequence(final CharSequence text, final boolean fromStart) {
        if (text == null) return;

        // Strings and StringBuilders are copied in bulk with getChars; other sequences go char by
        // char through writeRange.
        if (text instanceof String) {
            writeString((String) text, fromStart);
        } else if (text instanceof StringBuilder) {
            writeBuilder((StringBuilder) text, fromStart);
        } else {
            writeRange(text, 0, text.length(), fromStart);
        }
    }

    public void writeString(String text, boolean fromStart) {
        // Empty text from the start empties the buffer. Null text throws NullPointerException.
        int srcLen = text.length();
        int next = fromStart ? 0 : length;
        length = next + srcLen;

        ensureCapacity(length);
        text.getChars(0, srcLen, chars, next);
    }

    public void appendString(final String text) {
        writeString(text, false);
    }

    public void writeBuilder(StringBuilder builder, boolean fromStart) {
        int srcLength = builder.length();
        int next = fromStart ? 0 : length;
        length = next + srcLength;

        ensureCapacity(length);
        builder.getChars(0, srcLength, chars, next);
    }

    /**
     * end is exclusive: the range start to end-1 is copied.
     */
    public void writeChars(char[] source, int start, int end, boolean fromStart) {
        int srcLength = end - start;
        int next = fromStart ? 0 : length;
        length = next + srcLength;

        ensureCapacity(length);
        for (int i = start; i < end; i++) {
            chars[next] = source[i];
            next++;
        }
    }

    public void writeStrings(boolean fromStart, String... parts) {
        int totalLength = 0;
        // Lengths are summed first so capacity is checked once; a null part throws here, before
        // any change to the buffer.
        for (String part : parts) {
            totalLength += part.length();
        }

        int next = fromStart ? 0 : length;
        length = next + totalLength;

        ensureCapacity(length);
        for (String part : parts) {
            int partLen = part.length();
            part.getChars(0, partLen, chars, next);
            next += partLen;
        }
    }

    @Override
    public int length() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public void mark() {
        mark = length;
    }

    public void reset() {
        // Clears both text and mark; the array is kept for reuse.
        mark = length = 0;
    }

    /**
     * Drops everything written after the last mark() call.
     */
    public void rewindToMark() {
        length = mark;
    }

    @Override
    public String toString() {
        return length == 0 ? "" : String.copyValueOf(chars, 0, length);
    }
}
