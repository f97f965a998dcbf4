/*
 * Keeps one rounded rectangle or circle at fixed bounds, draws it with an optional fill and
 * stroke, and clamps points so they stay inside it. setBoundsAndShape stores the box and radii;
 * for CIRCLE it turns the box into a square around its center whose half-side is computeRadius.
 * Both constrainPoint and drawShape work from those squared bounds. drawShape reuses the inherited
 * bounds rectangle for each pass instead of allocating one.
 */
package graphics.morph;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class SingleMorphShape extends MorphShape {
	public float left;
	public float top;
	public float right;
	public float bottom;

	public final float centerX() {
		return (left + right) * 0.5f;
	}

	public final float centerY() {
		return (top + bottom) * 0.5f;
	}

	/**
	 * Changes point in place, read as an x, y pair.
	 */
	public void constrainPoint(float[] point){
		// point must be constrained to [left, top] - [right, bottom] with radiusX and radiusY in X and Y axis
		if (shape == CIRCLE) {
			float centerX = centerX();
			float centerY = centerY();
			float radius = computeRadius(useLargestSideAsCircleRadius, left,top, right,bottom);
			float distX = point[0] < centerX ? centerX - point[0] : point[0] - centerX;
			float distY = point[1] < centerY ? centerY - point[1] : point[1] - centerY;
			float distance = (float) Math.sqrt(distY * distY + distX * distX); // distance from the center
			// A point outside the circle is pulled back along the line from the center; with
			// center (50, 50), radius 30 and point (110, 50), the distance is 60, the angle is 0
			// and the point becomes (80, 50).
			if (distance > radius) {
				// Both offsets are absolute, so asin yields a first-quadrant angle; each
				// coordinate's sign comes back from which side of the center the point lay on.
				float angle = (float) Math.asin(distY / distance);
				if (point[0] < centerX) point[0] = centerX - (float) Math.cos(angle) * radius;
				else point[0] = centerX + (float) Math.cos(angle) * radius;
				if (point[1] < centerY) point[1] = centerY - (float) Math.sin(angle) * radius;
				else point[1] = centerY + (float) Math.sin(angle) * radius;
			}
		} else {
			// Keeps x at least radiusX inside both edges; with left 0, right 100 and radiusX 10, x
			// = 5 becomes 10 and x = 95 becomes 90.
			point[0] = point[0] - radiusX > left
					? point[0] + radiusX < right
					? point[0]
					: right - radiusX
					: left + radiusX;
			point[1] = point[1] - radiusY > top
					? point[1] + radiusY < bottom
					? point[1]
					: bottom - radiusY
					: top + radiusY;
		}
	}

	public SingleMorphShape(int shape, boolean useLargestSideAsCircleRadius) {
		this.shape = shape;
		this.useLargestSideAsCircleRadius = useLargestSideAsCircleRadius;
	}


	public void drawShape(Canvas canvas, Paint fillPaint, Paint strokePaint) {
		boolean fillFlag = fillPaint != null;
		boolean strokeFlag = strokePaint != null;
		int offsetTopLeft = 0, offsetBottomRight = 0;
		if (strokeFlag) {
			float strokeWidth = strokePaint.getStrokeWidth();
			// With a stroke width of 4, the fill is inset by 4 and the stroke path by 2; the
			// stroke is centered on its path, so its inner edge meets the fill's edge.
			offsetTopLeft = (int) Math.abs(strokeWidth + 0.5f);
			offsetBottomRight = (int) Math.abs(strokeWidth * 0.5f + 0.5f);
		}

		// A paint with zero alpha skips its pass entirely.
		if (fillFlag && fillPaint.getAlpha() > 0) {
			bounds.left = left + offsetTopLeft + horizontalInset;
			bounds.top = top + offsetTopLeft + verticalInset;
			bounds.right = right - offsetTopLeft - horizontalInset;
			bounds.bottom = bottom - offsetTopLeft - verticalInset;
			canvas.drawRoundRect(bounds, radiusX, radiusY, fillPaint);
		}
		if (strokeFlag && strokePaint.getAlpha() > 0) {
			bounds.left = left + offsetBottomRight + horizontalInset;
			bounds.top = top + offsetBottomRight + verticalInset;
			bounds.right = right - offsetBottomRight - horizontalInset;
			bounds.bottom = bottom - offsetBottomRight - verticalInset;
			canvas.drawRoundRect(bounds, radiusX, radiusY, strokePaint);
		}
	}

	public void setBounds(float left, float top, float right, float bottom) {
		// Keeps the current radii and shape code, so only the box changes; a CIRCLE still
		// recomputes its radii from the new box.
		setBoundsAndShape(left, top, right, bottom, radiusX, radiusY, shape);
	}
	public void setBoundsAndShape(float left, float top, float right, float bottom, float radiusX, float radiusY, int shape) {
		this.radiusX = radiusX;
		this.radiusY = radiusY;
		this.shape = shape;
		// For CIRCLE the given radii are replaced; the box 0, 0, 100, 60 with the flag off gives
		// radius 30 and bounds 20, 0, 80, 60.
		if (shape == CIRCLE) {
			float centerX = (left + right) * 0.5f;
			float centerY = (top + bottom) * 0.5f;
			float radius = computeRadius(useLargestSideAsCircleRadius, left, top, right, bottom);
			this.radiusY = radius;
			this.radiusX = radius;
			this.left = centerX - radius;
			this.top = centerY - radius;
			this.right = centerX + radius;
			this.bottom = centerY + radius;
		} else {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("MorphShape{");
		sb.append("mShape=").append(shape);
		sb.append(", mRadiusX=").append(radiusX);
		sb.append(", mRadiusY=").append(radiusY);
		sb.append(", mUseLargestSideAsCircleRadius=").append(useLargestSideAsCircleRadius);
		sb.append(", horizontalInset=").append(horizontalInset);
		sb.append(", verticalInset=").append(verticalInset);
		sb.append(", mRectF=").append(bounds);
		sb.append(", left=").append(left);
		sb.append(", top=").append(top);
		sb.append(", right=").append(right);
		sb.append(", bottom=").append(bottom);
		sb.append('}');
		return sb.toString();
	}
}
