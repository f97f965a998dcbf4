/*
 * Holds the shape state the morphing shapes share: a shape code, corner radii, insets, a reusable
 * drawing rectangle and the rule for picking a circle radius.
 */
package graphics.morph;

import android.graphics.RectF;

public abstract class MorphShape {
	// shape codes
	public static final int SQUARE = 256;
	public static final int CIRCLE = 512;

	public int shape = SQUARE;
	public float radiusX = 0;
	public float radiusY = 0;
	public boolean useLargestSideAsCircleRadius = false;
	public final RectF bounds = new RectF();
	public int horizontalInset;
	public int verticalInset;

	/**
	 * Returns half the smaller side, or half the larger side when the flag is set; a 100 by 60 box
	 * gives 30, or 50.
	 */
	public static float computeRadius(boolean useLargestSideAsCircleRadius, float left, float top, float right, float bottom) {
		float boxWidth = (right - left) * 0.5f;
		float boxHeight = (bottom - top) * 0.5f;
		final boolean unequal = useLargestSideAsCircleRadius ? !(boxWidth > boxHeight) : boxWidth > boxHeight;
		return unequal ? boxHeight : boxWidth;
	}
}
