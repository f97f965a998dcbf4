package shadow;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Base for the shadow shapes. Bounds are kept in parent coordinates, and subclasses rebuild their
 * shaders in updateShader whenever the bounds change.
 */
public abstract class ShadowDrawable {

  public int top;
  public int left;
  public int bottom;
  public int right;

  public float scale = 1;
  public boolean hasShadow = false;
  /** Shadow colour, alpha in the top byte. */
  public int color;

  /** Paint for the solid area inside the shadow, created by {@link #setColor}. */
  public Paint paint;
  public int radius;

  public ShadowDrawable(int radius, int alpha, int color, boolean hasShadow) {
    // This runs before any subclass field is set. An overriding setColor is called here too;
    // CircleShadowDrawable's override sets inset to 0xff, which its constructor then resets.
    if (hasShadow) setColor(0xffffffff, 0xff);
    this.radius = radius;
    // The alpha goes in the top byte and the low 24 bits come from color. For example, alpha 0x80
    // and color 0x112233 give 0x80112233.
    this.color = (alpha << 24) | (color & 0x00ffffff);
  }

  public abstract void draw(Canvas canvas);

  /** Rebuilds the gradients after the bounds have changed. */
  public abstract void updateShader();

  public void setColor(int color, int alpha) {
    int mColor = (alpha << 24) | (color & 0x00ffffff);
    if (paint == null) {
      paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      paint.setStyle(Paint.Style.FILL);
    }
    paint.setColor(mColor);
    this.hasShadow = true;
  }

  public void setBounds(int left, int top, int right, int bottom) {
    // The shader is only rebuilt when the bounds really change, so a first call with all bounds 0
    // does not run updateShader.
    if (this.left != left || this.top != top || this.right != right || this.bottom != bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      updateShader();
    }
  }
}
