/*
 * A text buffer that records the buffer length after each write in offsets, building a history
 * that undo and rollbackTo use to restore earlier lengths. Overrides call the base methods, which
 * may call other overridden methods, so one call can record several entries: appendString records
 * three (one from writeString plus two), writeSequence with a String records two, and appendInt
 * records two through writeChars. mark and rewindToMark are redefined to use this history instead
 * of the mark field.
 */
package text.buffer;

import java.util.Arrays;

public class TrackingTextBuffer extends TextBuffer {
    public IntList offsets;

    public TrackingTextBuffer(String... strings) {
        chars = new char[16];
        offsets = new IntList(4);
        writeStrings(true, strings);
    }

    public TrackingTextBuffer() {
        chars = new char[16];
        offsets = new IntList(4);
    }

    @Override
    public void appendString(final String s) {
        super.writeString(s, false);
        offsets.add(length);
        offsets.add(length);
    }

    @Override
    public void writeBuffer(TextBuffer buffer, boolean fromStart) {
        // Delegates to writeRange, whose override records the single offset for this write.
        writeRange(buffer, 0, buffer.length, fromStart);
    }

    /**
     * This overload takes a TrackingTextBuffer, so it is chosen over the inherited copyFrom only
     * when the argument's static type is TrackingTextBuffer.
     */
    public void copyFrom(TrackingTextBuffer buffer) {
        if (buffer.length > chars.length) {
            chars = Arrays.copyOf(buffer.chars, buffer.length);
        } else {
            System.arraycopy(buffer.chars, 0, chars, 0, buffer.length);
        }
        this.length = buffer.length;
        this.mark = buffer.mark;

        // Copies the offset values and the offset count
        int count = buffer.offsets.size;
        offsets.size = count;
        // When the source history is longer than this array, the copy is cut to exactly count
        // entries.
        if (count > offsets.data.length) {
            offsets.data = Arrays.copyOf(buffer.offsets.data, count);
        } else {
            System.arraycopy(buffer.offsets.data, 0, offsets.data, 0, count);
        }
    }

    @Override
    public void writeChar(char v, final boolean fromStart) {
        super.writeChar(v, fromStart);
        offsets.add(length);
    }

    @Override
    public void appendInt(final int value, final boolean spaceAtEnd) {
        super.appendInt(value, spaceAtEnd);
        offsets.add(length);
    }

    @Override
    public void writeRange(final CharSequence source, final int start, final int end, final boolean fromStart) {
        super.writeRange(source, start, end, fromStart);
        offsets.add(length);
    }

    @Override
    public void writeSequence(final CharSequence text, final boolean fromStart) {
        super.writeSequence(text, fromStart);
        offsets.add(length);
    }

    @Override
    public void writeString(final String text, final boolean fromStart) {
        super.writeString(text, fromStart);
        offsets.add(length);
    }

    @Override
    public void writeBuilder(final StringBuilder builder, final boolean fromStart) {
        super.writeBuilder(builder, fromStart);
        offsets.add(length);
    }

    @Override
    public void writeChars(final char[] chars, final int start, final int count, final boolean fromStart) {
        super.writeChars(chars, start, count, fromStart);
        offsets.add(length);
    }

    @Override
    public void writeStrings(final boolean fromStart, final String... texts) {
        super.writeStrings(fromStart, texts);
        offsets.add(length);
    }

    @Override
    public void mark() {
        // Records the current length as a history entry; the inherited mark field is not changed.
        offsets.add(length);
    }

    @Override
    public void rewindToMark() {
        // Returns to the first recorded length; with no history nothing changes.
        rollbackTo(0);
    }

    /**
     * Sets length to the recorded entry without removing later entries, so rolling forward again
     * is possible. An index at or past size is ignored; a negative one throws.
     */
    public void rollbackTo(int markIndex) {
        if (markIndex >= offsets.size) return;
        length = offsets.data[markIndex];
    }

    /**
     * Drops the newest entry and restores the length of the one before. With offsets [3,7] and
     * length 7: size becomes 1 and length 3. Undoing again leaves size 0 and length data[0], still
     * 3.
     */
    public void undo() {
        if (offsets.size > 0) {
            offsets.size--;
        }
        length = offsets.size > 0 ? offsets.data[offsets.size - 1] : offsets.data[0];
    }
}
