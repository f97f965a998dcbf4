package app.notes;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.drawing.LabelTextPaint;
import text.buffer.EllipsisTextBuffer;

/**
 * Decimal number text: format writes an int into the shared chars and length, which the caller
 * copies right away; names holds the texts of 0 to 255.
 */
public final class NoteNames {

    public static final char[] chars = new char[12];
    public static int length;

    public static final String[] names = new String[256];

    static {
        for (int i = 0; i < names.length; i++) {
            names[i] = Integer.toString(i);
        }
    }

    /**
     * Writes the decimal digits of value, with a leading '-' when negative, into chars.
     */
    public static void format(int value, boolean b) {
        long v = value;
        boolean negative = v < 0;
        if (negative) {
            v = -v;
        }
        int pos = chars.length;
        do {
            chars[--pos] = (char) ('0' + (v % 10));
            v /= 10;
        } while (v != 0);
        if (negative) {
            chars[--pos] = '-';
        }
        length = chars.length - pos;
        System.arraycopy(chars, pos, chars, 0, length);
    }

    /**
     * Fills text.visibleChars so that the visible text fits width, ending in "..." when it had
     * to be cut.
     */
    public static void ellipsize(int width, EllipsisTextBuffer text, LabelTextPaint paint) {
        if (paint.measureText(text.chars, 0, text.length) <= width) {
            text.truncated = false;
            text.snapshot();
            return;
        }
        text.truncated = true;
        float ellipsisWidth = paint.measureText("...");
        int keep = text.length;
        while (keep > 0 && paint.measureText(text.chars, 0, keep) + ellipsisWidth > width) {
            keep--;
        }
        text.appendEllipsized(new String(text.chars, 0, keep), true);
    }

    public static Layout createLayout(CharSequence text, int width, TextPaint paint, Layout.Alignment align,
                                      float spacingAdd, float spacingMult, boolean includePad) {
        return new StaticLayout(text, paint, width, align, spacingMult, spacingAdd, includePad);
    }
}
