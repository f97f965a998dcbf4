/*
 * Draws a shadow along one edge of its bounds. It has three parts: a linear-gradient band in
 * fillPaint that fades to transparent at the outer edge, rounded ends in blurPaint for a top band
 * with a spread, and an optional solid rectangle in the inherited paint pulled in away from the
 * band. The sides bitmask is tested in the order left, right, top, bottom, so only the first set
 * bit among them counts. updateShader tests the same order so the band and its gradient agree.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public class EdgeShadowDrawable extends ShadowBase {

  public final RectF rect = new RectF();
  /** Edge that gets the shadow: 2 left, 4 top, 8 right, 16 bottom. */
  public int sides = 8;
  public int spread;
  /**
   * Bit 0x10 lets the solid rectangle's bottom reach past the bounds by the scaled spread.
   */
  public int flags = 0;
  /** fill shadow */
  public Paint fillPaint, blurPaint;

  public EdgeShadowDrawable(
      int spread, int radius, int alpha, int color, boolean hasShadow) {
    super(radius, alpha, color, hasShadow);
    // fillPaint and blurPaint exist only when radius is positive; draw and updateShader use them
    // only under the same check.
    if (radius > 0) {
      fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      fillPaint.setStyle(Paint.Style.FILL);

      blurPaint = new Paint(fillPaint);
    }
    this.spread = spread;
  }

  /**
   * Leaves blurPaint null and spread 0, so updateShader returns after the top band's linear
   * gradient and draw never reaches the corner arcs.
   */
  public EdgeShadowDrawable(int radius, int alpha, int color, boolean hasShadow) {
    super(radius, alpha, color, hasShadow);
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);
  }

  @Override
  public void draw(Canvas canvas) {
    // These locals shadow the bound fields and hold how far the solid rectangle is pulled in from
    // each edge; the this-prefixed fields are the bounds.
    int left = 0, top = 0, right = 0, bottom = 0, padding = 0;
    if (radius > 0) {
      padding = (int) (scale * radius);
      final int leftMargin = padding + spread;
      // Only the top band uses corner: with a spread it is shortened by leftMargin at each end to
      // leave room for the arcs.
      int corner = (spread > 0 ? leftMargin : 0);

      if ((sides & 2) != 0) {
        left = padding;
        canvas.drawRect(this.left, this.top, this.left + leftMargin, this.bottom, fillPaint);
      } else if ((sides & 8) != 0) {
        right = padding;
        canvas.drawRect(this.right - leftMargin, this.top, this.right, this.bottom, fillPaint);
      } else if ((sides & 4) != 0) {
        top = padding;
        canvas.drawRect(
            this.left + corner, this.top, this.right - corner, this.top + leftMargin, fillPaint);
      } else if ((sides & 16) != 0) {
        bottom = padding;
        canvas.drawRect(
            this.left, this.bottom - leftMargin, this.right, this.bottom, fillPaint);
      }

      if (spread > 0) {
        // Example: radius 10, spread 4 and scale 1 give a band 14 deep and 28-pixel squares for
        // the arcs, matching the radial gradient centred 14 in from the top-left corner.
        int spreadDiameter = leftMargin * 2;
        if ((sides & 2) == 0 && (sides & 8) == 0) {
          if ((sides & 4) != 0) {
            rect.left = this.left;
            rect.top = this.top;
            rect.right = this.left + spreadDiameter;
            rect.bottom = this.top + spreadDiameter;

            int width = (this.right - this.left) - spreadDiameter;
            /** top left corner */
            canvas.drawArc(rect, 180, 90, true, blurPaint);
            // The shader moves with the canvas, so the same gradient lines up with the arc after
            // the shift to the top-right corner; the shift is undone before later drawing.
            canvas.translate(width, 0);
            /** top right corner */
            canvas.drawArc(rect, 270, 90, true, blurPaint);
            canvas.translate(-width, 0);
            left = padding;
            right = padding;
          }
        }
      }
    }
    if (hasShadow) {
      // padding is reused as the rectangle's corner radius, now scaled from spread instead of
      // radius.
      padding = (int) (scale * spread);
      rect.left = left + this.left + 0;
      rect.top = top + this.top + 0;
      rect.right = this.right - right + 0;
      rect.bottom = this.bottom - bottom + 0;
      if (padding > 0) {
        if ((flags & 0x00000010) != 0) rect.bottom = this.bottom + padding;
        canvas.drawRoundRect(rect, padding, padding, paint);
      } else canvas.drawRect(rect, paint);
    }
  }

  @Override
  public void updateShader() {
    LinearGradient linearGradient;
    if (radius > 0) {
      // The gradient spans radius plus spread, from transparent at the outer edge to full colour
      // at the inner end of the band.
      int d = radius + spread;
      if ((sides & 2) != 0) {
        linearGradient =
            new LinearGradient(
                this.left,
                0,
                this.left + d,
                0,
                new int[] {0, this.color},
                new float[] {0, 1},
                Shader.TileMode.CLAMP);
        fillPaint.setShader(linearGradient);
      } else if ((sides & 8) != 0) {
        linearGradient =
            new LinearGradient(
                this.right - d,
                0,
                this.right,
                0,
                new int[] {this.color, 0},
                new float[] {0, 1},
                Shader.TileMode.CLAMP);
        fillPaint.setShader(linearGradient);
      } else if ((sides & 4) != 0) {
        linearGradient =
            new LinearGradient(
                0,
                this.top,
                0,
                this.top + d,
                new int[] {0, this.color},
                new float[] {0, 1},
                Shader.TileMode.CLAMP);
        fillPaint.setShader(linearGradient);
        if (blurPaint == null) return;
        RadialGradient radialGradient =
            new RadialGradient(
                this.left + d,
                this.top + d,
                d,
                new int[] {this.color, 0},
                new float[] {0, 1},
                Shader.TileMode.CLAMP);
        blurPaint.setShader(radialGradient);

      } else if ((sides & 16) != 0) {
        linearGradient =
            new LinearGradient(
                0,
                this.bottom - d,
                0,
                this.bottom,
                new int[] {this.color, 0},
                new float[] {0, 1},
                Shader.TileMode.CLAMP);
        fillPaint.setShader(linearGradient);
      }
    }
  }
}
