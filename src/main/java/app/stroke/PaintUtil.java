/*
 * Sets the stroke width on the given paint and returns a new Paint built from the flags argument.
 */
package app.stroke;

import android.graphics.Paint;

public final class PaintUtil {

   public static Paint newStrokedPaint(Paint paint, float strokeWidth, int antialias) {
      paint.setStrokeWidth(strokeWidth);

      return new Paint(antialias);
   }
}
