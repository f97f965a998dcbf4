/*
 * Keeps a second display array next to the inherited text. snapshot copies the current text into
 * it. appendEllipsized then writes a string followed by "..." either over it from index 0 or after
 * what is already visible.
 */
package text.buffer;

import java.util.Arrays;

public final class EllipsisTextBuffer extends TextBuffer {
    public char[] visibleChars;
    public int visibleLength;
    public boolean truncated = false;

    public EllipsisTextBuffer(final int capacity) {
        super(capacity);
        this.visibleChars = new char[capacity];
    }

    /**
     * When the visible array is too small it is replaced by a copy of chars cut to length.
     */
    public void snapshot() {
        visibleLength = length;
        if (visibleLength > visibleChars.length) {
            visibleChars = Arrays.copyOf(chars, visibleLength);
        } else {
            System.arraycopy(chars, 0, visibleChars, 0, visibleLength);
        }
    }

    public void appendEllipsized(String text, boolean fromStart) {
        if (text.isEmpty()) return;

        int srcLen = text.length();
        // Appending starts after the previous dots, so "ab..." plus "cd" gives "ab...cd...": start
        // 5, new visibleLength 5+2+3 = 10.
        int start = fromStart ? 0 : visibleLength;
        visibleLength = start + srcLen + 3;

        if (visibleLength > visibleChars.length) {
            visibleChars = Arrays.copyOf(visibleChars, visibleLength);
        }

        text.getChars(0, srcLen, visibleChars, start);
        visibleChars[visibleLength - 3] = '.';
        visibleChars[visibleLength - 2] = '.';
        visibleChars[visibleLength - 1] = '.';
    }
}
