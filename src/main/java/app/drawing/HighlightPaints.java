/*
 * Bundles a highlight's colors, radii, bounds and three fill paints. Each paint is created with
 * flags 5, which is ANTI_ALIAS_FLAG | DITHER_FLAG.
 */
package app.drawing;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;

public class HighlightPaints {
   public int secondaryColor;
   public int primaryColor;
   public int gradientRadius;
   public int bottom;
   public int top;
   public int left;
   public int radiusY;
   public int radiusX;
   public int highlightRadius;
   public int right;
   public Paint linearPaint;
   public boolean filled;
   public Paint cornerPaint;
   public Paint radialPaint;

   public HighlightPaints(int color, int alpha, float radius, float offset, boolean filled) {
      this.filled = false;
      this.primaryColor = color;
      this.secondaryColor = alpha;
      // Both radii are truncated to ints.
      this.radiusX = (int)radius;
      this.radiusY = (int)offset;
      this.filled = filled;
      this.linearPaint = new Paint(5);
      this.linearPaint.setStyle(Paint.Style.FILL);
      this.linearPaint.setColor(color);
      // radialPaint gets only its style here, and no color.
      this.radialPaint = new Paint(5);
      this.radialPaint.setStyle(Paint.Style.FILL);
      this.cornerPaint = new Paint(5);
      this.cornerPaint.setStyle(Paint.Style.FILL);
      // cornerPaint is translucent white: color -1 is opaque white, then alpha 80 of 255 is
      // applied, and an inner blur of radius 100 softens it.
      this.cornerPaint.setMaskFilter(new BlurMaskFilter(100.0F, BlurMaskFilter.Blur.INNER));
      this.cornerPaint.setColor(-1);
      this.cornerPaint.setAlpha(80);
   }
}
