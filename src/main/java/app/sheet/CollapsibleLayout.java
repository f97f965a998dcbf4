/*
 * Animates a layout between collapsed and expanded by clipping its bottom edge instead of
 * remeasuring. onLayout and applyOffset both set the bottom to the animator's value times the full
 * laid-out height, but never below minCollapsedHeight. expand and collapse start the animator and
 * ask for a frame, and each computeScroll ticks it and applies the new value. applyOffset reports
 * every step to the OffsetListener, reports reaching either end, and sets state back to settled
 * there.
 */
package app.sheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import app.animation2.SimpleAnimator;
import app.attrs.AttrIds;

import com.mivatia.pocketcomposer.widget.layout.SimpleLinearLayout;

public class CollapsibleLayout extends SimpleLinearLayout {

	// Values of state
	private static final int STATE_SETTLED = 0;
	private static final int STATE_EXPANDING = 1;
	private static final int STATE_COLLAPSING = 2;

	public SimpleAnimator animator = new SimpleAnimator(null, 200, 240);
	public CollapsibleLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public int state = STATE_SETTLED;

	public CollapsibleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.COLLAPSIBLE_LAYOUT, defStyleAttr, 0);
		minCollapsedHeight = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	@Override
	public void computeScroll() {
		// While tick returns true, the new value is applied and another frame is requested, so
		// computeScroll keeps running until tick returns false.
		if (animator.tick()) {
			applyOffset(animator.value);
			postInvalidateOnAnimation();
		}
	}

	public void collapse() {
		state = STATE_COLLAPSING;
		animator.finishOrRestart(false);
		postInvalidateOnAnimation();
	}

	public void expand() {
		state = STATE_EXPANDING;
		setVisibility(VISIBLE);
		animator.playForward(false);
		// Collapsed, the layout is 0 px high and no frame draws it, so computeScroll would never
		// run: the first step is taken on the next frame, and from then on frames draw it.
		postOnAnimation(this::computeScroll);
	}

	public float getOffset() {
		return animator.value;
	}

	public float getTransitionProgress() {
		return animator.progress;
	}

	public boolean isFullyExpanded() {
		// This is true as soon as expand is called, before progress reaches 1.
		return animator.progress == 1f || state == STATE_EXPANDING;
	}

	// Layout bounds, kept in step with offsetTopAndBottom
	public int top, bottom;
	// Smallest height the layout can be
	public int minCollapsedHeight;

	@Override
	public void offsetTopAndBottom(int offset) {
		super.offsetTopAndBottom(offset);
		top += offset;
		bottom += offset;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		top = t;
		bottom = b;
		// With t 100, b 500 and value 0.5, the bottom moves to 300; at value 0 with a minimum of
		// 48, it moves to 148.
		int offset = Math.max((int) (animator.value * (b - t)), minCollapsedHeight);
		setBottom(t + offset);
	}

	public void setMinCollapsedHeight(int minCollapsedHeight) {
		this.minCollapsedHeight = minCollapsedHeight;
	}

	public OffsetListener offsetListener;

	public void setOffsetListener(OffsetListener offsetListener) {
		this.offsetListener = offsetListener;
	}

	// Moves the bottom edge to the given fraction of the full height and notifies the listener
	public void applyOffset(float offset) {
		// The end callbacks fire before the bottom edge moves, and onOffsetChanged fires after it.
		if (offset <= 0) {
			if (offsetListener != null)
				offsetListener.onCollapsed(this);
			state = STATE_SETTLED;
		} else if (offset >= 1f) {
			if (offsetListener != null)
				offsetListener.onExpanded(this);
			state = STATE_SETTLED;
		}

		// bottom - top stays the laid-out height, because setBottom does not change these fields:
		// 400 px at offset 0.25 gives 100, which is raised to the minimum if that is larger.
		int offx2 = (int) ((bottom - top) * offset);
		if (offx2 > minCollapsedHeight)
			setBottom(top + offx2);
		else
			setBottom(top + minCollapsedHeight);
		if (offsetListener != null)
			offsetListener.onOffsetChanged(offset, this);

		// Only a negative offset hides the view; at exactly 0 it stays visible at
		// minCollapsedHeight.
		if (offset < 0f)
			setVisibility(View.INVISIBLE);

	}

	public void setOffsetSettled(float value, boolean settled) {
		// Sets the animator without moving the bottom edge; with settled true and an in-between
		// value, it returns before state changes.
		animator.value = value;
		animator.progress = value;
		if (settled) {
			if (animator.progress <= 0f) {
				if (offsetListener != null)
					offsetListener.onCollapsed(this);
			} else if (animator.progress >= 1f) {
				if (offsetListener != null)
					offsetListener.onExpanded(this);
			} else
				return;
			state = STATE_SETTLED;
		}
	}
}
