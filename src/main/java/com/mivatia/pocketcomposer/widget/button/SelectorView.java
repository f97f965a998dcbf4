/*
 * Draws a row of selectable text items and tracks which one is selected through taps. The
 * constructor reads the styled attributes, sizes the text, loads one label per string in the
 * referenced array and builds the paints, with the border, indicator and shadow only when their
 * attributes are set. A touch counts as a tap only if it stays within the touch slop; on release,
 * subclasses map the point to an item through indexAt. The selection then changes, the animator
 * restarts, and the listener hears of it. Only the selected index is saved and restored with the
 * view state.
 */
package com.mivatia.pocketcomposer.widget.button;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.animation2.FloatAnimator;
import app.animation2.LinearInterpolator2;
import app.attrs.AttrIds;
import app.drawing.LabelTextPaint;
import shadow.RoundRectShadowDrawable;
import text.buffer.EllipsisTextBuffer;

import com.mivatia.pcomposer.R;

/**
 * Subclasses supply the item layout through indexAt, which turns a point in view coordinates into
 * an item index.
 */
public abstract class SelectorView extends View {
	/**
	 * A callback interface that each widget instance will utilize to notify that a new item
	 * has been selected.
	 */
	public interface OnSelectedListener {
		/**
		 * The widget instance that has been updated, the index of the newly selected item and its label.
		 */
		void onSelected(SelectorView view, int itemSelected, EllipsisTextBuffer selectedLabel);
	}

	/**
	 * Spacing between items, read from attribute index 11 in pixels.
	 */
	public int itemSpacing;
	/**
	 * Fixed at construction from the length of the string array, and equal to the length of
	 * itemLabels.
	 */
	public final int itemCount;
	public int downX, downY, innerWidth, innerHeight;
	public int width, height, innerTop, innerRight, maxTextWidth;
	public int horizontalPadding, verticalPadding, cornerRadius;
	public int textSize, textBaseline, labelColor, selectedTextColor, disabledColor;
	public int cornerInsetStart, cornerInsetEnd;
	public int strokeAlpha, indicatorAlpha;
	/**
	 * touchSlopSquared is compared against squared distances so no square root is needed.
	 */
	public int selectedIndex, previousSelected, touchSlopSquared;

	/**
	 * Starts at 1 and is reset on every new selection, then advanced once per frame in
	 * computeScroll.
	 */
	public FloatAnimator selectionAnimator;
	public Paint textPaint;
	public Paint backgroundPaint;
	public Paint indicatorPaint;
	/**
	 * Null unless the border color attribute is non-zero.
	 */
	public Paint strokePaint;
	/**
	 * One buffer per item, indexed the same as the string array.
	 */
	public final EllipsisTextBuffer[] itemLabels;
	/**
	 * Null unless an indicator color and a positive elevation are both set.
	 */
	public RoundRectShadowDrawable shadow;

	public OnSelectedListener selectionListener;
	/**
	 * Set on down and cleared once the finger moves past the slop, so ACTION_UP only selects when
	 * it is still set.
	 */
	public boolean tapPending;

	public abstract int indexAt(float x, float y);

	public SelectorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public SelectorView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle);

		final Resources res = getResources();
		final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.SELECTOR, defStyle, defStyleRes);

		textPaint = new LabelTextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		horizontalPadding = a.getDimensionPixelSize(10, 0);
		verticalPadding = a.getDimensionPixelSize(9, 0);
		cornerInsetStart = a.getDimensionPixelSize(5, 0);
		cornerInsetEnd = a.getDimensionPixelSize(6, 0);

		final int valueList = a.getResourceId(17, 0);
		final String[] values = res.getStringArray(valueList);
		itemCount = values.length;
		itemLabels = new EllipsisTextBuffer[itemCount];

		labelColor = a.getColor(2, 0);
		selectedTextColor = a.getColor(7, 0);
		disabledColor = a.getColor(3, 0);

		textSize = a.getDimensionPixelSize(8, 0);

		itemSpacing = a.getDimensionPixelSize(11, 0);

		textPaint.setTextSize(textSize);
		// ascent is negative and descent positive, so for ascent -30 and descent 8 this is -22 and
		// textBaseline becomes 22.
		float height = textPaint.descent() + textPaint.ascent();
		textBaseline = (int) -height;

		textPaint.setTextAlign(Paint.Align.CENTER);

		for (int i = 0; i < itemCount; i++) {
			// Adding 0.5 before the int cast rounds to nearest, so 40.6 gives 41.
			final int itemWidth = (int) (textPaint.measureText(values[i]) + 0.5F);
			if (itemWidth > maxTextWidth) maxTextWidth = itemWidth;
			itemLabels[i] = new EllipsisTextBuffer(16);
			itemLabels[i].writeString(values[i], true);
		}

		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(a.getColor(4, 0));
		final int borderColor = a.getColor(15, 0);
		final int indicatorColor = a.getColor(1, 0);
		// A zero color means no border, so strokePaint stays null and later drawing has to handle
		// that.
		if (borderColor != 0) {
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.stroke_width_1dp));
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(borderColor);
			strokeAlpha = strokePaint.getAlpha();
		}

		cornerRadius = getResources().getDimensionPixelSize(R.dimen.selector_corner_radius);

		// The shadow is built only together with an indicator, because it needs indicatorColor to
		// be non-zero.
		if (indicatorColor != 0) {
			indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			indicatorPaint.setColor(indicatorColor);
			indicatorAlpha = indicatorPaint.getAlpha();
			final int elevation = a.getDimensionPixelSize(14, 0);
			if (elevation > 0) {
				shadow = new RoundRectShadowDrawable(cornerRadius, elevation,
					a.getInteger(12, 0), a.getInteger(13, 0), false);
			}
		}
		final LinearInterpolator2 interpolator = new LinearInterpolator2();
		selectionAnimator = new FloatAnimator(interpolator, 240);
		// Starting at 1 means the view does not animate at first show until reset is called.
		selectionAnimator.value = 1F;

		final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		touchSlopSquared = touchSlop * touchSlop;
		// The TypedArray must be recycled once all attributes have been read.
		a.recycle();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// tick returns true while the animation should go on, and each frame posts the next one.
		if (selectionAnimator.tick())
			postInvalidateOnAnimation();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled view returns false and so does not take the gesture.
		if (!isEnabled()) return false;
		final int action = event.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				tapPending = true;
				downX = (int) event.getX();
				downY = (int) event.getY();
				indexAt(downX, downY);
				break;
			case MotionEvent.ACTION_MOVE:
				final int touchX = (int) event.getX(), touchY = (int) event.getY();
				// Squared distance from the last reference point is checked against the squared
				// slop; with a slop of 8, moving 6 px on each axis gives 72 > 64 and the tap is
				// dropped.
				int dx = touchX - downX, dy = touchY - downY; // disable sloppy taps
				dx *= dx; dy *= dy;
				if (dx + dy > touchSlopSquared) {
					// The reference point moves to the current touch once the slop is exceeded.
					downX = touchX; downY = touchY;
					tapPending = false;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (tapPending) {
					final int tapped = indexAt((int) event.getX(), (int) event.getY());
					// The old index is kept in previousSelected so drawing can animate from it to
					// the new one.
					previousSelected = selectedIndex;
					selectedIndex = tapped;
					selectionAnimator.reset();
					invalidate();
					// The listener runs after the state is updated and the redraw is requested, so
					// it sees the new selectedIndex.
					if (selectionListener != null) selectionListener.onSelected(this, tapped, itemLabels[tapped]);
				}
				break;
		}

		// The return value comes from View's default handling, not from whether a tap was handled.
		return super.onTouchEvent(event);
	}

	public int getSelected() {
		return selectedIndex;
	}

	@Override
	public void onRestoreInstanceState(Parcelable s) {
		// Expects the SavedState produced by onSaveInstanceState.
		SavedState ss = (SavedState) s;
		super.onRestoreInstanceState(ss.getSuperState());
		selectedIndex = ss.selectedIndex2;
		// A restored index only changes fields, so a new layout pass is requested to show it.
		requestLayout();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.selectedIndex2 = selectedIndex;
		return ss;
	}

	public void setOnSelectedListener(OnSelectedListener listener) {
		selectionListener = listener;
	}

	/**
	 * Holds the selected index alongside the parent View state.
	 */
	public static class SavedState extends BaseSavedState {
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel p) { return new SavedState(p); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};

		public int selectedIndex2;

		private SavedState(Parcel parcel) {
			super(parcel);
			// Reads the int in the same order that writeToParcel writes it, after the super state.
			selectedIndex2 = parcel.readInt();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(selectedIndex2);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("Selector.SavedState{");
			sb.append(Integer.toHexString(System.identityHashCode(this)))
				.append(" itemSelected=")
				.append(selectedIndex2).append("}");
			return sb.toString();
		}
	}
}
