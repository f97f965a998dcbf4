/*
 * Sets the given paint's color from a style attribute, using v when the attribute is not defined,
 * and returns a separate new Paint built with size as its flags.
 */
package app.harmony;

import android.content.res.TypedArray;
import android.graphics.Paint;

public final class PaintFactory {

    public static Paint createPaint(TypedArray array, int i, int v, Paint paint, int size) {
        paint.setColor(array.getColor(i, v));
        return new Paint(size);
    }
}
