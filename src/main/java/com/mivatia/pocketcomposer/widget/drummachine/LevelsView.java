/*
 * Draws a horizontally scrollable row of vertical bars, one per LevelItem, each labelled with its
 * value as formatted by NoteNames, and lets touch edit them. onLayout sets the vertical scale,
 * layoutItems turns values into bar tops, and draw paints only the bars in view. onTouchEvent
 * chooses per gesture between toggling a bar by tap, dragging a selected bar's height, scrolling
 * with fling, and a two-finger pinch that resizes bar width. Value edits go to the step at the
 * same index in the active channel's style child list, which requires the listener to be a
 * BuilderChannelRackOptions.
 */
package com.mivatia.pocketcomposer.widget.drummachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import app.attrs.AttrIds;
import text.buffer.GrowableList;
import com.mivatia.pcomposer.R;
import app.cyrorio.CyroRioChannel;
import app.cyrorio.StyleChild;
import app.harmony.PaintFactory;
import app.notes.NoteNames;

public class LevelsView extends View {
	private static final long LONG_PRESS_TIME = ViewConfiguration.getLongPressTimeout();

	/**
	 * One bar: value is on the view's minValue to maxValue scale, active marks it selected for
	 * editing, and yValue is the pixel top of its bar, set from value by layoutItems or directly
	 * by a drag.
	 */
	public static final class LevelItem {
		public int value;
		public boolean active = false;
		public float yValue;// DrawPosition

		public LevelItem(int value) {
			this.value = value;
			this.yValue = 0;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("LevelItem{");
			sb.append("active=").append(active);
			sb.append(", value=").append(value);
			sb.append(", yValue=").append(yValue);
			sb.append('}');
			return sb.toString();
		}
	}

	public int minValue;
	public int maxValue;
	/**
	 * activeCount counts items with active set; activeIndex is the bar last selected or edited, or
	 * -1 when none is selected.
	 */
	public int activeCount = 0;
	public int activeIndex = -1;

	public GrowableList<LevelItem> items = new GrowableList<LevelItem>(16);
	public int viewWidth;
	public int viewHeight;
	public boolean needsInitialLayout = true;

	public float itemWidth;
	public float minItemWidth;
	public float maxItemWidth;
	/**
	 * Vertical mapping: maxY is the bottom edge and holds minValue, minY lies below the label row
	 * and holds maxValue, and unitHeight is pixels per value step.
	 */
	public float minY;
	public float maxY;
	public float unitHeight;
	public float rangeY;
	public float contentWidth;

	public final RectF itemRect = new RectF();
	public final RectF textRect = new RectF();
	public float scaleFraction;

	public final int numberOffset;
	public int baseline;
	public int textHeight;

	public Paint activePaint;
	public Paint barPaint, borderPaint;
	public Paint textPaint;
	public int cornerRadius;
	public int textSize;
	public int minTextSize;

	public OverScroller scroller;
	public VelocityTracker velocityTracker;

	public final int touchSlopSquared;
	public final int minFlingVelocity;
	public final int maxFlingVelocity;

	/**
	 * Horizontal scroll in whole pixels, kept between 0 and contentWidth minus viewWidth;
	 * scrollRemainder holds the fraction scrollByDelta has not yet applied.
	 */
	public int scrollOffset;
	private float scrollRemainder;
	public float lastX, downX;
	/**
	 * lastPointerSpan is the span at which the pinch or its current step began, and lastSpanDiff
	 * is the span change already applied to itemWidth.
	 */
	public float lastPointerSpan;
	public float lastSpanDiff = 0.0f;

	/**
	 * tapArmed stays true until a drag, scroll or pinch begins, so ACTION_UP treats only still
	 * touches as taps.
	 */
	public boolean tapArmed;
	public boolean isScaling;
	public boolean isDragging;

	public LevelListener mListener;

	public void setListener(LevelListener listener) {
		this.mListener = listener;
	}

	public LevelsView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.LevelsView, R.attr.LevelsViewStyle, 0);

		minValue = ta.getInt(2, 0);
		maxValue = ta.getInt(1, 100);

		Resources res = context.getResources();
		minItemWidth = res.getDimensionPixelSize(R.dimen.levels_view_item_min_width);
		maxItemWidth = res.getDimensionPixelSize(R.dimen.levels_view_item_max_width);
		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activePaint = PaintFactory.createPaint(ta, 5, 0, barPaint, 1);
		activePaint.setColor(ta.getColor(4, 0));
		borderPaint = new Paint();
		borderPaint.setColor(ta.getColor(0, 0));

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textSize = res.getDimensionPixelSize(R.dimen.levels_view_text_size);
		minTextSize = res.getDimensionPixelSize(R.dimen.levels_view_text_min_size);
		textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.levels_view_text_size));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(ta.getColor(3, 0));
		textHeight = (int) Math.abs(-textPaint.ascent() - textPaint.descent());
		cornerRadius = res.getDimensionPixelSize(R.dimen.levels_view_corner_radius);
		numberOffset = res.getDimensionPixelSize(R.dimen.levels_view_number_offset);
		ta.recycle();
		scroller = new OverScroller(context);
		final ViewConfiguration vc = ViewConfiguration.get(context);
		final int touchSlop = vc.getScaledTouchSlop();
		// Squared so distance checks compare squared deltas without a square root.
		touchSlopSquared = touchSlop * touchSlop;
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	public final void layoutItems() {
		// Spreads the items across the view, clamped to the bar width limits; for example, 800 px
		// over 16 items gives 50 px, raised to a 60 px minimum, making contentWidth 960.
		itemWidth = viewWidth / (float) items.size;
		if (itemWidth < minItemWidth)
			itemWidth = minItemWidth;
		else if (itemWidth > maxItemWidth)
			itemWidth = maxItemWidth;
		contentWidth = itemWidth * items.size;

		updateTextSize();
		LevelItem item;
		// Walks from the last item and stops at the first null. Value 25 with maxY 500, minValue 0
		// and unitHeight 4 gives a bar top at 500 - 4*25 = 400.
		int index = items.size;
		while (--index >= 0) {
			item = items.get(index);
			if (item == null)
				break;
			item.yValue =  maxY - unitHeight * (item.value - minValue);
		}
		postInvalidateOnAnimation();
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		viewWidth = (right - left);
		viewHeight = (bottom - top);
		// The first layout starts from the minimum width so updateTextSize has a width to use;
		// layoutItems then recomputes it from the view width.
		if (needsInitialLayout) {
			itemWidth = minItemWidth;
			needsInitialLayout = false;
		}
		updateTextSize();
		// The label row sits above the bars: the baseline is half the number offset below the text
		// height, and the bars start a further number offset lower.
		baseline = textHeight + (numberOffset >> 1);
		minY = baseline + numberOffset;
		maxY = viewHeight;   //Bottom
		rangeY = maxY - minY;
		final int valueRange = maxValue - minValue;
		// A zero value range divides by 1 instead. For example, rangeY 400 over 0 to 100 gives 4
		// px per value.
		unitHeight = rangeY / (valueRange == 0 ? 1 : valueRange);  // Our coordinate system has zero at the bottom.
		itemRect.top = minY;
		itemRect.bottom = maxY;
		textRect.top = minY;
		textRect.bottom = maxY;
		layoutItems();
	}

	@Override
	public @SuppressLint("ClickableViewAccessibility")
	   boolean onTouchEvent(MotionEvent ev) {
		boolean invalidate = false;
		final int action = ev.getActionMasked();
		BuilderChannelRackOptions brOptions;

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		final int count = ev.getPointerCount();
		// On ACTION_POINTER_UP the lifting pointer is left out of the centroid and the span, so
		// they describe only the fingers that stay down.
		final boolean isUpEvent = action == MotionEvent.ACTION_POINTER_UP;
		final int skipIndex = isUpEvent ? ev.getActionIndex() : -1;

		float sumX = 0, sumY = 0;
		final int div = isUpEvent ? count - 1 : count;
		int idx;
		for (idx=0; idx < count; idx++) {
			if (skipIndex == idx) continue;
			sumX += ev.getX(idx);
			sumY += ev.getY(idx);
		}

		final float cx = sumX / div;
		final float cy = sumY / div;
		float devSumX = 0, devSumY = 0;

		for (idx=0;idx<count;idx++) {
			if(skipIndex == idx) continue;
			devSumX += Math.abs(ev.getX(idx) - cx);
			devSumY += Math.abs(ev.getY(idx) - cy);
		}
		final float devX = devSumX / div;
		// Span is twice the mean absolute horizontal distance from the centroid: two fingers 200
		// px apart each deviate by 100, giving a span of 200.
		float spanX = devX * 2;
		int itemIndex;

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastX = cx;
				downX = cx;
				lastPointerSpan = spanX;

				// A touch during a fling stops it and claims the gesture from the parent.
				isDragging = !scroller.isFinished();
				if (isDragging)
					disallowParentIntercept();
				if (!scroller.isFinished())
					scroller.abortAnimation();
				// When bars are selected, the active channel's style child list is passed to
				// history.appendChildList before any move can change velocities.
				if (activeCount != 0 && mListener != null) {
					brOptions = (BuilderChannelRackOptions) mListener;
					CyroRioChannel selChannel = brOptions.builderLayout.sequence.activeElement();
					if (selChannel != null)
						brOptions.history.appendChildList(selChannel.styleChildList);
				}
				isDragging = false;
				isScaling = false;
				tapArmed = true;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				lastX = cx;
				downX = cx;
				lastPointerSpan = spanX;
				lastSpanDiff = 0;
				break;

			case MotionEvent.ACTION_MOVE: {
				// While any bar is selected, a single finger never scrolls; it only sets the
				// height of a selected bar under it.
				if ((!isDragging && activeCount > 0) && (count < 2)) {
					itemIndex = getItemIndexAt(cx);
					if (itemIndex > -1) {
						LevelItem item = items.get(itemIndex);
						if (item != null && item.active) {
							activeIndex = itemIndex;
							if (cy > maxY)
								item.yValue = maxY;
							else if (cy < minY)
								item.yValue = minY;
							else
								item.yValue = cy;
							// Inverts the layout mapping with rounding: with maxY 500 and
							// unitHeight 4, a finger at 401 gives 99/4 + 0.5 = 25.25, so the value
							// is 25.
							int value = (int) ((maxY - item.yValue) / unitHeight + 0.5f);
							item.value = minValue + value;
							disallowParentIntercept();
							tapArmed = false;
							isScaling = false;
							isDragging = false;
							if (mListener != null) {
								brOptions = (BuilderChannelRackOptions) mListener;
								int param1 = activeIndex;
								int param2 = item.value;
								CyroRioChannel selChannel = brOptions.builderLayout.sequence.activeElement();
								if (selChannel != null) {
									// The bar index is also the index into the channel's style
									// child list, whose step receives the new value as its
									// velocity.
									StyleChild styleChild = selChannel.styleChildList.get(param1);
									if (styleChild != null) {
										styleChild.setVelocity(param2);
										brOptions.builderLayout.notifyAndRefresh();
									}
								}
							}
							invalidate = true;
						}
					}
				} else {
					// Two fingers whose span changes by more than the touch slop start a pinch and
					// clear all selections.
					if (!isScaling && count > 1) {
						float spanDiff = spanX - lastPointerSpan;
						if (spanDiff * spanDiff > touchSlopSquared) {
							disallowParentIntercept();
							deactivateAll();
							isScaling = true;
							tapArmed = false;
						}
					}
					if (isScaling && count > 1) {
						float spanDiff = spanX - lastPointerSpan;
						float prevWidth = contentWidth;
						float xPos = scrollOffset + cx;
						float scrollFraction = xPos / prevWidth;
						// Only the change since the last applied step resizes the bars, and the
						// first pinch event only records it. Width 60, minimum 40 and fingers 10
						// px further apart give 60 + 60/40 * 10 * 0.3 = 64.5.
						float stepDiff = spanDiff - lastSpanDiff;
						boolean grew = true;

						// A pinch pushing past a width limit does not grow, and the else branch
						// below resets its baseline so a reversal responds at once.
						if (stepDiff > 0) { // Fingers moved apart, scale larger.
							if (itemWidth >= maxItemWidth) grew = false;
						} else if (itemWidth <= minItemWidth) {
							grew = false;
						}
						if (grew) {
							if (lastSpanDiff != 0) {
								itemWidth += itemWidth / minItemWidth * stepDiff * (3f / 10f);
							}
							lastSpanDiff = spanDiff;
							if (itemWidth < minItemWidth)
								itemWidth = minItemWidth;
							else if (itemWidth > maxItemWidth)
								itemWidth = maxItemWidth;
							contentWidth = itemWidth * items.size;
							updateTextSize();
							// Scrolls by the growth at the focal point's fraction of the content
							// to keep that spot near the fingers; content growing from 960 to 1032
							// with the focal point at half scrolls 36 px.
							final float contentDiff = contentWidth - prevWidth;
							final float scrollDelta = contentDiff * scrollFraction;
							scrollByDelta(scrollDelta);
						}
						if (grew) {
							disallowParentIntercept();
							invalidate = true;
						} else {
							lastPointerSpan = spanX;
							lastSpanDiff = 0;
						}
					}
					if (!isDragging) {
						// Centroid movement beyond the touch slop from the down point starts a
						// scroll and clears the selections.
						int ax = (int) (cx - downX);
						if (ax * ax > touchSlopSquared) {
							isDragging = true;
							deactivateAll();
							disallowParentIntercept();
							tapArmed = false;
						}
					}
					if (isDragging) {
						// Scrolls by the centroid's movement since the last event, so moving the
						// fingers right scrolls toward the start.
						if (scrollByDelta(lastX - cx))
							invalidate = true;
						disallowParentIntercept();
					}
				}
				lastX = cx;
				if (invalidate)
					postInvalidateOnAnimation();
				return true;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				lastX = cx;
				downX = cx;
				lastPointerSpan = spanX;
				lastSpanDiff = 0;
				// If a remaining finger moves against the one lifting, the tracker is cleared so
				// that a later fling does not use opposing velocities.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				final int pointerId = ev.getPointerId(skipIndex);
				final float vX = velocityTracker.getXVelocity(pointerId);
				idx = 0;
				while (idx < count) {
					if (idx == skipIndex) {
						idx++;
						continue;
					}
					int ptrId = ev.getPointerId(idx);
					if (velocityTracker.getXVelocity(ptrId) * vX < 0) {
						velocityTracker.clear();
						break;
					}
					idx++;
				}
				return true;
			}

			case MotionEvent.ACTION_UP:
				if (isDragging) {
					int pointerId = ev.getPointerId(0);
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int xVel = (int) velocityTracker.getXVelocity(pointerId);
					if (Math.abs(xVel) > minFlingVelocity) {
						// Negated because the content moves opposite to the finger. A fling starts
						// only when the view is not already pinned at the edge it would move
						// toward.
						xVel = -xVel;
						int left = 0;
						int right = (int) (contentWidth - viewWidth);
						boolean flung = false;
						if (scrollOffset > left || xVel > 0) {
							if (scrollOffset < right || xVel < 0) {
								flung = true;
							}
						}
						if (flung) {
							scroller.fling(scrollOffset, 0, xVel, 0, left, right, 0, 0);
							postInvalidateOnAnimation();
						}
						postInvalidateOnAnimation();
					}
					tapArmed = false;
				}
				// A still touch toggles the bar under it. Deselecting the active bar moves
				// activeIndex to the first bar still selected, or to -1 when none remain.
				if (tapArmed) {
					itemIndex = getItemIndexAt(cx);
					LevelItem item = items.get(itemIndex);
					if (item == null) {
						deactivateAll();
					} else {
						if (item.active) {
							item.active = false;
							activeCount--;
							if (activeIndex == itemIndex)
								activeIndex = getFirstActiveIndex();
						} else {
							item.active = true;
							activeCount++;
							activeIndex = itemIndex;
						}
						if (activeCount == 0)
							activeIndex = -1;
					}
					postInvalidateOnAnimation();
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// Both ending paths reach this point, and the listener, which must be a
				// BuilderChannelRackOptions, is refreshed.
				resetTouchState();
				if (mListener != null) {
					brOptions = (BuilderChannelRackOptions) mListener;
					brOptions.refresh();
				}
				break;
		}

		return true;
	}

	public void updateTextSize() {
		// Text shrinks with bar width: width 60 of a 120 maximum gives 0.5 + 0.3 = 0.8, so size 20
		// becomes 16, floored at minTextSize. Widths of 70% of the maximum or more use the full
		// size.
		float scaleFraction = (itemWidth / (float) maxItemWidth) + (3f / 10f);
		if (scaleFraction > 1) scaleFraction = 1f;
		this.scaleFraction = scaleFraction;
		float textSize = scaleFraction * this.textSize;
		if (textSize < minTextSize) textSize = minTextSize;
		textPaint.setTextSize(textSize);
	}

	@Override
	public boolean awakenScrollBars() {
		return true;
	}

	/**
	 * Returns the index of the first selected item, or -1 when none is selected.
	 */
	public int getFirstActiveIndex() {
		int index;
		for (index=0; index < items.size; index++) {
			LevelItem item = items.get(index);
			if (item != null && item.active) break;
		}
		if (index < items.size) return index;
		else return -1;
	}

	public void deactivateAll() {
		LevelItem item;
		int index;
		for (index=0; index < items.size; index++) {
			item = items.get(index);
			if (item != null) item.active = false;
		}
		activeCount = 0;
		activeIndex = -1;
	}

	/**
	 * Returns false without moving when the offset is already at the edge the delta points toward.
	 */
	public final boolean scrollByDelta(float delta) {
		int left = 0;
		int right = (int) (contentWidth - viewWidth);
		if (delta > left) {
			if (scrollOffset >= right)	return false;
		} else if (scrollOffset <= left) {
			return false;
		}
		// Whole pixels move the int field; the fraction carries over to the next call.
		final float total = scrollRemainder + delta;
		// Casting truncates toward zero: a remainder of 0.4 plus 1.7 steps 2 and keeps 0.1, while
		// -1.7 from zero steps -1 and keeps -0.7.
		final int step = (int) total;
		scrollRemainder = total - step;
		scrollOffset += step;
		if (scrollOffset < left)
			scrollOffset = left;
		else
		if (scrollOffset > right)
			scrollOffset = right;
		// scrollTo shifts the canvas, so draw works in content coordinates.
		scrollTo(scrollOffset, 0);
		return true;
	}

	@Override
	public void computeScroll() {
		// Runs each frame while a fling is in progress, copying the scroller position and asking
		// for another frame.
		if (scroller.computeScrollOffset()) {
			scrollOffset = scroller.getCurrX();
			scrollTo(scrollOffset, 0);
			postInvalidateOnAnimation();
		}
	}

	public final void resetTouchState() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		tapArmed = true;
		isScaling = false;
		isDragging = false;
	}

	@Override
	@SuppressLint({"MissingSuperCall", "WrongCall"})
	public void draw(Canvas canvas) {
		LevelItem item;
		int index;
		final int rightEdge = scrollOffset + viewWidth;
		float descent, sumX = 0;
		float textX = itemWidth * 0.5f;

		for (index=0; index < items.size; index++) {
			descent = sumX + itemWidth;
			// Bars wholly outside scrollOffset to scrollOffset plus viewWidth are skipped, but
			// they still advance the x positions.
			if (descent < scrollOffset || sumX > rightEdge) {
				textX += itemWidth;
				sumX += itemWidth;
				continue;
			}
			item = (LevelItem) items.elements[index];
			itemRect.left = textRect.left = sumX + 1;
			itemRect.right = textRect.right = sumX + itemWidth;
			itemRect.top = item.yValue;
			// The border is drawn only for bars below maxValue.
			if (item.value < maxValue)
				canvas.drawRoundRect(itemRect, cornerRadius, cornerRadius, borderPaint);
			if (item.active)
				canvas.drawRoundRect(itemRect, cornerRadius, cornerRadius, activePaint);
			else
				canvas.drawRoundRect(itemRect, cornerRadius, cornerRadius, barPaint);
			// format fills NoteNames.chars and length, which the next line draws.
			NoteNames.format(item.value, true);
			canvas.drawText(NoteNames.chars, 0, NoteNames.length, textX, baseline, textPaint);
			sumX = itemRect.right;
			textX += itemWidth;
		}
	}

	public int getItemIndexAt(float x) {
		// Converts a view x to a content x. Edges are excluded, so a point exactly on a bar
		// boundary returns -1. Width 50, scroll 100 and x 30 give 130, which is index 2.
		final float adjustedX = scrollOffset + x;
		float rightEdge = 0;
		int index;
		for (index=0; index < items.size; index++) {
			if (adjustedX > rightEdge && adjustedX < rightEdge + itemWidth)
				return index;
			rightEdge += itemWidth;
		}
		return -1;
	}

	public void disallowParentIntercept() {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	public interface LevelListener {
	}
}
