/*
 * Draws a circular shadow centred at half the width and height of its bounds. It has two parts,
 * both optional: a radial-gradient disc in fillPaint, solid out to the stop fraction and fading to
 * transparent at its edge, and a solid inner circle in the inherited paint. updateShader derives
 * the centre and gradient radius from the bounds, so it has to run before draw.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

public class CircleShadowDrawable extends ShadowDrawable {

  public final Paint fillPaint;
  /** Position in the gradient up to which the colour stays solid. */
  public final float stop;
  public int inset;

  /** The Radius of The Gradient */
  public int gradientRadius;

  /** The Center for the Shadow */
  public float centerX = 0, centerY = 0;

  public CircleShadowDrawable(int radius, int alpha, int color, float stop, boolean hasShadow) {
    super(radius, alpha, color, hasShadow);
    // The base constructor calls the overridden setColor with 0xff as its second argument, which
    // lands in inset, so it is reset to 0 here.
    inset = 0;
    this.stop = stop;
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);
  }

  @Override
  public void draw(Canvas canvas) {
    if (radius > 0) {
      // With scale 1 and radius 5 the gap is 10, so a gradientRadius of 40 draws the disc at
      // radius 30.
      final int gap = (int) (scale * (radius * 2));
      canvas.drawCircle(centerX, centerY, gradientRadius - gap, fillPaint);
    }
    if (hasShadow) {
      final int shadowRadius = gradientRadius - radius - inset;
      canvas.drawCircle(centerX, centerY, shadowRadius, paint);
    }
  }

  @Override
  public void updateShader() {
    centerX = ((right - left) * 0.5f);
    centerY = ((bottom - top) * 0.5f);

    gradientRadius = (int) Math.min(centerX, centerY);
    // Skipped for empty or inverted bounds, because RadialGradient rejects a radius that isn't
    // positive; fillPaint then keeps its previous shader.
    if (gradientRadius > 0) {
      RadialGradient radialGradient =
          new RadialGradient(
              centerX,
              centerY,
              gradientRadius,
              new int[] {this.color, this.color, 0},
              new float[] {0.0f, stop, 1f},
              Shader.TileMode.CLAMP);
      fillPaint.setShader(radialGradient);
    }
  }

  /** Uses {@code color} as given and shrinks the inner circle by {@code inset}. */
  @Override
  public void setColor(int color, int inset) {
    if (paint == null) {
      paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      paint.setStyle(Paint.Style.FILL);
    }
    paint.setColor(color);
    this.hasShadow = true;
    this.inset = inset;
  }
}
