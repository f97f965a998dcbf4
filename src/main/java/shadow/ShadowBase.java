/*
 * Adds nothing beyond passing constructor arguments to ShadowDrawable.
 */
package shadow;

public abstract class ShadowBase extends ShadowDrawable {

  public ShadowBase(int radius, int alpha, int color, boolean hasShadow) {
    super(radius, alpha, color, hasShadow);
  }
}
