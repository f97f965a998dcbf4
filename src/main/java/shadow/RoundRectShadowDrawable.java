/*
 * Draws a blurred shadow around a rounded rectangle: four quarter-circle corners in shadowPaint,
 * four straight edge strips in fillPaint, and an optional solid rounded rectangle in the inherited
 * paint, inset by radius. draw walks the outline once, translating by the edge length and rotating
 * 90 degrees after each edge. This lets one corner shape and one edge gradient serve all four
 * sides. setBounds rebuilds the shaders only when the bounds change.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundRectShadowDrawable extends ShadowBase {

  public final RectF rect;
  public int cornerRadius;
  /** Paint for the rounded corners. */
  public Paint shadowPaint;
  /** Paint for the straight edges. */
  public Paint fillPaint;

  public RoundRectShadowDrawable(
      int cornerRadius, int radius, int alpha, int color, boolean hasShadow) {
    super(radius, alpha, color, hasShadow);

    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);

    shadowPaint = new Paint(fillPaint);

    this.cornerRadius = cornerRadius;

    rect = new RectF();
  }

  @Override
  public void draw(Canvas canvas) {
    int scale1;
    if (radius > 0) {
      int right1 = right - left;
      int bottom1 = bottom - top;

      scale1 = (int) (scale * radius);
      final int outerRadius = radius + cornerRadius;
      // With scale 1 insideRadius is 0 and the arc square runs from 0 to twice outerRadius,
      // matching the radial gradient; a smaller scale pulls the arc and strip in from the outer
      // edge.
      int insideRadius = radius - scale1;

      int roundedRectSize = outerRadius * 2;

      canvas.save();
      canvas.translate(left, top);

      rect.left = rect.top = insideRadius;
      rect.right = rect.bottom = roundedRectSize - insideRadius;
      /** top-left */
      canvas.drawArc(rect, 180, 90, true, shadowPaint);

      // The strip runs from outerRadius to the edge length minus outerRadius; width 100, radius 8
      // and cornerRadius 4 give x from 12 to 88 and y from 0 to 12.
      canvas.drawRect(
          outerRadius,
          insideRadius,
          right1 - roundedRectSize + outerRadius,
          outerRadius,
          this.fillPaint);

      /** top-right */
      canvas.translate(right1, 0);
      // After the turn, local x runs down the right edge and local y points inward. The linear
      // gradient, transparent at y 0 and full colour at outerRadius, therefore fades outward on
      // every side.
      canvas.rotate(90);
      canvas.drawArc(rect, 180, 90, true, shadowPaint);

      canvas.drawRect(
          outerRadius,
          insideRadius,
          bottom1 - roundedRectSize + outerRadius,
          outerRadius,
          this.fillPaint);

      /** bottom-right */
      canvas.translate(bottom1, 0);
      canvas.rotate(90);
      canvas.drawArc(rect, 180, 90, true, shadowPaint);

      canvas.drawRect(
          outerRadius,
          insideRadius,
          right1 - roundedRectSize + outerRadius,
          outerRadius,
          fillPaint);

      /** bottom-left */
      canvas.translate(right1, 0);
      canvas.rotate(90);
      canvas.drawArc(rect, 180, 90, true, shadowPaint);

      canvas.drawRect(
          outerRadius,
          insideRadius,
          bottom1 - roundedRectSize + outerRadius,
          outerRadius,
          fillPaint);

      // Undoes the translate and the four rotations, so the solid rectangle below is drawn in the
      // original frame.
      canvas.restore();
    }
    if (hasShadow) {
      rect.left = left + radius + 0;
      rect.top = top + radius + 0;
      rect.right = right - radius + 0;
      rect.bottom = bottom - radius + 0;
      if (cornerRadius > 0) canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
      else canvas.drawRect(rect, paint);
    }
  }

  @Override
  public void updateShader() {
    // The gradient is centred on the corner square in the local frame, which matches the arc rect.
    // When outerRadius is 0, shadowPaint keeps no shader.
    final int outerRadius = radius + cornerRadius;
    if (outerRadius > 0) {
      Shader shader =
          new RadialGradient(
              outerRadius,
              outerRadius,
              outerRadius,
              new int[] {color, 0},
              new float[] {0.0f, 1.0f},
              Shader.TileMode.CLAMP);
      shadowPaint.setShader(shader);
    }
    LinearGradient linearGradient =
        new LinearGradient(
            0, 0, 0, outerRadius, new int[] {0, this.color}, new float[] {0, 1}, Shader.TileMode.CLAMP);
    fillPaint.setShader(linearGradient);
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    if (this.left != left || this.top != top || this.right != right || this.bottom != bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      updateShader();
    }
  }
}
