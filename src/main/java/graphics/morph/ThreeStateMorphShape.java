/*
 * Morphs a rounded rectangle or circle through up to three target states as a parametric value
 * rises to 1. Slot 4 of each array holds the drawn values, slot 3 the start of the current segment
 * and slots 0 to 2 the targets. setBoundsWithRadius puts one shape into all of them. setState,
 * setStateBounds and setStateBoundsWithRadius fill a target, record it as currentIndex and split
 * the range into one, two or three equal segments. drawMorph picks the segment for the value,
 * moves slot 4 from slot 3 toward that segment's target and draws the result.
 */
package graphics.morph;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.ui.Interpolator2;

public final class ThreeStateMorphShape extends MorphShape {
	public final float[] lefts = new float[5];
	public final float[] tops = new float[5];
	public final float[] rights = new float[5];
	public final float[] bottoms = new float[5];
	public final float[] radiusXs = new float[5];
	public final float[] radiusYs = new float[5];
	public final int[] shapes = new int[5];
	/**
	 * Upper ends of the segments, filled by updateStops; with two targets they are 0.5 and 1.
	 */
	public final float[] stops = new float[3];
	/**
	 * Slot of the last target set; it caps how far stopIndex can advance.
	 */
	public int currentIndex = 0;
	/**
	 * Segment being drawn; its target is the slot with the same index.
	 */
	public int stopIndex = 0;

	public void drawMorph(Canvas canvas, Paint paint, float parametricValue) {
		// Once the value reaches the current segment's end, the drawn values become the new start,
		// so the next segment continues from where the shape is now.
		if (parametricValue >= stops[stopIndex]) {
			copyState(4,3);
			if (parametricValue >= stops[0] && parametricValue <= stops[1]) {
				// While currentIndex is 0 the index stays 0, so a single-target morph does not
				// move on to a later segment.
				stopIndex = currentIndex > 0 ? 1 : currentIndex;
			} else if (parametricValue >= stops[1]) {
				stopIndex = currentIndex > 1 ? 2 : currentIndex;
			}
		}

		// Rescales the value to a fraction of its segment; with stops 1/3, 2/3 and 1 and value 0.5
		// in segment 1, mv is (0.5 - 1/3) * 3 = 0.5.
		float mappedParamValue = 0;
		if (stopIndex > 0) {
			parametricValue -= stops[stopIndex - 1];
			mappedParamValue = 1f / (stops[stopIndex] - stops[stopIndex - 1]);
		} else {
			mappedParamValue = 1f / stops[stopIndex];
		}

		float mv = mappedParamValue * parametricValue;
		// A side whose start already equals its target is skipped and keeps its slot 4 value.
		if (lefts[3] != lefts[stopIndex]) lefts[4] = Interpolator2.interpolate(lefts[stopIndex], lefts[3], mv, lefts[3]);
		if (tops[3] != tops[stopIndex]) tops[4] = Interpolator2.interpolate(tops[stopIndex], tops[3], mv, tops[3]);
		if (rights[3] != rights[stopIndex])	rights[4] = Interpolator2.interpolate(rights[stopIndex], rights[3], mv, rights[3]);
		if (bottoms[3] != bottoms[stopIndex]) bottoms[4] = Interpolator2.interpolate(bottoms[stopIndex], bottoms[3], mv, bottoms[3]);

		// When both ends are circles, the radius follows the interpolated box instead of being
		// interpolated: half the smaller side, or half the larger side when the flag is set.
		if (shapes[3] == CIRCLE && shapes[stopIndex] == CIRCLE) { // special case - both states are circles
			final float boxWidth = rights[4] - lefts[4];
			final float boxHeight = bottoms[4] - tops[4];
			final boolean unequal = useLargestSideAsCircleRadius ? boxWidth > boxHeight : boxWidth < boxHeight;
			if (unequal) {
				radiusXs[4] =  boxWidth * 0.5f;
				radiusYs[4] =  boxWidth * 0.5f;
			} else {
				radiusXs[4] =  boxHeight * 0.5f;
				radiusYs[4] =  boxHeight * 0.5f;
			}
		} else {
			if (radiusXs[3] != radiusXs[stopIndex]) radiusXs[4] = Interpolator2.interpolate(radiusXs[stopIndex], radiusXs[3], mv, radiusXs[3]);
			if (radiusYs[3] != radiusYs[stopIndex]) radiusYs[4] = Interpolator2.interpolate(radiusYs[stopIndex], radiusYs[3], mv, radiusYs[3]);
		}

		// A null paint still updates the morph state without drawing.
		if (paint != null) {
			bounds.left = lefts[4] + horizontalInset;
			bounds.top = tops[4] + verticalInset;
			bounds.right = rights[4] - horizontalInset;
			bounds.bottom = bottoms[4] - verticalInset;
			canvas.drawRoundRect(bounds, radiusXs[4], radiusYs[4], paint);
		}
	}

	/**
	 * Copies another shape's bounds, radii and shape code into the given slot, then treats that
	 * slot as the last target.
	 */
	public void setState(int state, SingleMorphShape other) {
		lefts[state] = other.left;
		tops[state] = other.top;
		rights[state] = other.right;
		bottoms[state] = other.bottom;
		radiusXs[state] = other.radiusX;
		radiusYs[state] = other.radiusY;
		shapes[state] = other.shape;
		currentIndex = state;
		updateStops(state);
	}

	public ThreeStateMorphShape(int shape, boolean useLargestSideAsCircleRadius) {
		this.shape = shape;
		this.useLargestSideAsCircleRadius = useLargestSideAsCircleRadius;
	}

	public final void copyState(int fromState, int toState) {
		lefts[toState] = lefts[fromState];
		tops[toState] = tops[fromState];
		rights[toState] = rights[fromState];
		bottoms[toState] = bottoms[fromState];
		radiusXs[toState] = radiusXs[fromState];
		radiusYs[toState] = radiusYs[fromState];
		shapes[toState] = shapes[fromState];
	}

	public void setBoundsWithRadius(float left, float top, float right, float bottom, float radiusX, float radiusY, int shape) {
		setStateValues(4, left, top, right, bottom, radiusX, radiusY, shape);    // current value
		// Start and end get the same values, so each side stays put in drawMorph until a new
		// target is set.
		copyState(4, 3);    // initial value
		copyState(4, 0);    // end value
		currentIndex = 0;
		updateStops(0);
	}

	public void setBounds(float left, float top, float right, float bottom, int shape) {
		// Passes the inherited radiusX and radiusY fields, not the per-slot arrays.
		setBoundsWithRadius(left, top, right, bottom, radiusX, radiusY, shape);
	}

	public void setStateBoundsWithRadius(int state, float left, float top, float right, float bottom, float radiusX, float radiusY, int shape) {
		setStateValues(state, left, top, right, bottom, radiusX, radiusY, shape);
		currentIndex = state;
		updateStops(state);
	}

	public void setStateBounds(int state, float left, float top, float right, float bottom, int shape) {
		setStateValues(state, left, top, right, bottom, radiusX, radiusY, shape);
		currentIndex = state;
		updateStops(state);
	}

	/**
	 * For CIRCLE the box is squared around its center and the radius arguments are ignored.
	 */
	public final void setStateValues(int state, float left, float top, float right, float bottom, float radiusX, float radiusY, int shape) {
		shapes[state] = shape;
		if (shapes[state] == CIRCLE) {
			float centerX = (left + right) * 0.5f;
			float centerY = (top + bottom) * 0.5f;
			float radius = computeRadius(useLargestSideAsCircleRadius, left, top, right, bottom);
			radiusXs[state] = radius;
			radiusYs[state] = radius;
			lefts[state] = centerX - radius;
			tops[state] = centerY - radius;
			rights[state] = centerX + radius;
			bottoms[state] = centerY + radius;
		} else {
			radiusXs[state] = radiusX;
			radiusYs[state] = radiusY;
			lefts[state] = left;
			tops[state] = top;
			rights[state] = right;
			bottoms[state] = bottom;
		}
	}

	/**
	 * Modes 1 and 2 split the range into two or three equal parts; any other mode sets only
	 * stops[0] to 1 and leaves the other entries as they were.
	 */
	public final void updateStops(int mode) {
		switch (mode) {
			case 1:
				stops[0] = 0.5f;
				stops[1] = 1f;
			break;
			case 2:
				stops[0] = 0.333333333f;
				stops[1] = 0.666666667f;
				stops[2] = 1f;
			break;
			default:
				stops[0] = 1f;
		}
	}

	public String describeState(int state) {
		return new StringBuilder().append('(')
				.append("left ").append(lefts[state]).append(", ")
				.append("top ").append(tops[state]).append(", ")
				.append("right ").append(rights[state]).append(", ")
				.append("bottom ").append(bottoms[state]).append(", ")
				.append("radiusX ").append(radiusXs[state]).append(", ")
				.append("radiusY ").append(radiusYs[state]).append(", ")
				.append("shape ").append(shapes[state])
				.append(')').toString();
	}

	@Override
	public String toString() {
		// Lists the drawn, start and end slots, which are 4, 3 and 0.
		return new StringBuilder().append("current ").append(describeState(4)).append(" start ")
				.append(describeState(3)).append(" end ")
				.append(describeState(0)).toString();
	}
}
