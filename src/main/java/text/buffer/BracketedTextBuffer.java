/*
 * A character buffer in which text is stored as segments wrapped in '<' and '>' and read back in
 * order. appendBracketed and appendBracketedText write at the end, growing the array as needed.
 * readBracketed consumes from the shared cursor, so successive reads walk through the segments in
 * the order they were written. parseInt reads the next segment into the reusable bracketed buffer
 * and parses it as a decimal int, returning 0 for any input it rejects.
 */
package text.buffer;

import java.util.Arrays;

public class BracketedTextBuffer {
    /**
     * Only the first length slots hold text; the rest is spare capacity.
     */
    public char[] chars;
    public int length;
    public final TextBuffer bracketed;
    /**
     * Read position for readBracketed, independent of length, so appends and reads can interleave.
     */
    public int cursor;

    /**
     * A negative size falls back to 520 slots; zero is allowed because ensureCapacity grows from
     * an empty array straight to the requested size.
     */
    public BracketedTextBuffer(int size) {
        if (size < 0) {
            size = 520;
        }
        this.chars = new char[size];
        this.bracketed = new TextBuffer(16);
    }

    /**
     * Grows by half the current capacity, or to minCapacity if that is larger: 10 slots needing 12
     * become 15, needing 20 become 20. The subtractions keep the comparisons correct when the sum
     * overflows.
     */
    public void ensureCapacity(int minCapacity) {
        int oldCapacity = chars.length;
        if (minCapacity - oldCapacity > 0) {
            int newCapacity = oldCapacity + (oldCapacity >> 1);
            if (newCapacity - minCapacity < 0)
                newCapacity = minCapacity;
            chars = Arrays.copyOf(chars, newCapacity);
        }
    }

    public void appendBracketed(final TextBuffer text) {
        // Reserves room for the text and both brackets up front, so the two single-char writes
        // cannot overflow.
        ensureCapacity(text.length + 2 + length);
        this.chars[this.length++] = '<';
        final char[] source = text.chars;
        final int count = text.length;
        // An empty text, or one whose length exceeds its own array, adds nothing between the
        // brackets, producing "<>".
        if (count > 0 && count <= source.length) {
            final int end = this.length + count;
            if (end > chars.length) {
                chars = Arrays.copyOf(chars, Math.max(chars.length << 1, end));
            }
            System.arraycopy(source, 0, chars, this.length, count);
            this.length = end;
        }
        this.chars[this.length++] = '>';
    }

    /**
     * Returns 0 when there is no segment, a lone sign, a non-digit or overflow, so a result of 0
     * cannot be told apart from the text "0".
     */
    public int parseInt() {
        int result = 0;
        boolean negative = false;
        int i = 0, len;
        int limit;
        int multmin;
        readBracketed(bracketed);
        len = bracketed.length;

        if (len > 0) {
            char firstChar = bracketed.charAt(0);
            // Any char below '0' other than '+' or '-' is rejected here; other non-digits are
            // rejected later by Character.digit.
            if (firstChar < '0') { // Possible leading "+" or "-"
                if (firstChar == '-') {
                    negative = true;
                    limit = Integer.MIN_VALUE;
                } else if (firstChar != '+')
                    return 0;
                else {
                    limit = -Integer.MAX_VALUE;
                }
                if (len == 1) {
                    return 0;
                }
                i++;
            } else {
                limit = -Integer.MAX_VALUE;
            }
            // Digits are subtracted from a negative total so that Integer.MIN_VALUE fits. Tracing
            // "<42>": result goes 0, -4, -42, and the sign flip returns 42.
            multmin = limit / 10;
            int digits;
            while (i < len) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digits = Character.digit(this.bracketed.charAt(i++), 10);
                if (digits < 0) {
                    return 0;
                }
                // Multiplying by 10 would pass the limit, e.g. "2147483648" is rejected here.
                if (result < multmin) {
                    return 0;
                }
                result *= 10;
                if (result < limit + digits) {
                    return 0;
                }
                result -= digits;
            }
        } else {
            return 0;
        }
        return negative ? result : -result;
    }

    /**
     * Skips characters before the first '<' and copies only the outermost pair's content, inner
     * brackets included: "<a<b>c>" yields "a<b>c" and leaves the cursor after the final '>'. If no
     * closing bracket follows, the cursor reaches length and into stays empty.
     */
    public void readBracketed(TextBuffer into) {
        int depth = 0;
        int startBracket = 0;
        int length;
        char currentChar;

        // Clearing first means into is empty on every path that finds no content, including "<>".
        into.reset();

        for (; ; ) {
            if (cursor >= this.length) {
                break;
            }
            currentChar = chars[cursor++];

            switch (currentChar) {
                case '<':
                    if (depth == 0) {
                        startBracket = cursor;
                    }
                    depth++;
                    break;
                case '>':
                    if (depth == 1) {
                        length = cursor - startBracket - 1;

                        if (length > 0) {
                            into.writeChars(chars, startBracket, cursor - 1, false);
                        }
                        return;
                    } else {
                        --depth;
                    }
                    break;
            }
        }
    }

    /**
     * end is used as a count rather than an index: end characters starting at start are copied and
     * length grows by end. With start 0, as in appendBracketedText, this is the whole string.
     */
    public void appendRange(final String text, final int start, final int end) {
        final int oEnd = length + end;
        if (oEnd > chars.length) {
            chars = Arrays.copyOf(chars, Math.max(chars.length << 1, oEnd));
        }
        text.getChars(start, end + start, chars, this.length);
        this.length = oEnd;
    }

    public void appendBracketedText(final String text) {
        final int len = text.length();
        ensureCapacity(len + 2 + length);
        this.chars[length++] = '<';
        this.appendRange(text, 0, len);
        this.chars[length++] = '>';
    }

    @Override
    public String toString() {
        return length == 0 ? "" : String.copyValueOf(chars, 0, length);
    }
}
