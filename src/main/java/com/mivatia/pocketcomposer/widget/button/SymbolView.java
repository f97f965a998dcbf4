/*
 * Shows a chord symbol as up to four text runs on one baseline: the root note name, the quality
 * part of the symbol, a raised extension part, and a slash with the bass note when it differs from
 * the root. applySymbol fills the buffers from a Chord, and computeContentWidth sums the run
 * widths. layoutPaints then stores each run's x in ascentOffset and y in descentOffset for onDraw.
 * onMeasure loads the padding fields that computeContentWidth and layoutPaints read, so it has to
 * run before they give the laid-out result. When the text is wider than the view, a horizontal
 * drag scrolls it and releasing flings it with a Scroller. A tap or long press that does not turn
 * into a drag goes to the listener.
 */
package com.mivatia.pocketcomposer.widget.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

import app.attrs.AttrIds;
import app.chord.Chord;
import app.chords.ChordNotes;
import app.drawing.LabelTextPaint;
import app.ui.AndroidUtils;
import app.ui.thumb.ThumbView;
import chord.ChordCodec;
import text.buffer.TextBuffer;

import com.mivatia.pcomposer.R;

public class SymbolView extends ThumbView {
	public interface OnSymbolClickListener {
		void onClick(View view);
		boolean onLongClick(View view);
	}

	/**
	 * Set on down and cleared by any movement past the slop, a drag, a long press or a reset.
	 */
	public boolean pendingClick;
	public boolean longPressPending;
	public final float maxFlingVelocity;
	public final int touchSlopSquared;
	public static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

	public int activePointerId = -1;
	public float downX2, downY2; // last known touch position
	/**
	 * Moves from TAP to DRAG once horizontal motion passes the slop, and to FLING on release after
	 * a drag. It goes back to TAP on a new down during a fling, at a scroll limit, or on cancel.
	 */
	public int dragState = TAP;
	public VelocityTracker velocityTracker;

	public final Scroller scroller;

	public final LabelTextPaint mainPaint, slashPaint;
	public final TextBuffer mainBuffer, slashBuffer;

	public OnSymbolClickListener listener;
	/**
	 * Posted on down and removed on movement or reset. When it runs, it clears the click so the
	 * following ACTION_UP does not also report a click.
	 */
	public Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			longPressPending = pendingClick = false;
			if (listener != null) listener.onLongClick(SymbolView.this);
		}
	};

	public final LabelTextPaint leftPaint, rightPaint;
	public int contentWidth; // total width required to draw the text

	public final TextBuffer symbolBuffer;

	/**
	 * The mark copied from the chord's symbol splits symbolBuffer into the quality part before it
	 * and the extension part after it. The omission text is appended behind the extension. Widths
	 * and positions are then recomputed, and the scroll goes back to the start.
	 */
	public void applySymbol(Chord chord, boolean animate, boolean output) {
		symbolData.copyFrom(chord, false);
		// Without animation, the omission is cleared before any buffer is written.
		if (!animate) symbolData.omission.reset();
		mainBuffer.writeString(ChordNotes.noteNames[symbolData.tonality], true);
		if (symbolData.tonalityIndex != symbolData.bassIndex) {
			// Going back to the mark taken just after the buffer was built from "/" keeps the
			// slash and replaces only the bass name. For bass E this gives "/E".
			slashBuffer.rewindToMark();
			slashBuffer.writeString(ChordNotes.noteNames[symbolData.bass], false);
		}
		ChordCodec.writeChordName(symbolData.symbol, symbolData.symbolCode, true);
		symbolBuffer.writeBuffer(symbolData.symbol, true);
		symbolBuffer.mark = symbolData.symbol.mark;
		symbolBuffer.writeBuffer(symbolData.omission, false);
		computeContentWidth();
		layoutPaints();
		scrollTo(0, 0);
		// When output is false, postInvalidate is used, which may be called from a thread other
		// than the UI thread.
		if (output) invalidate(); else postInvalidate();
	}

	public Chord symbolData;

	private static final int TAP = 0, DRAG = 1, FLING = 2;

	public SymbolView(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);

		final Resources res = context.getResources();
		final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.SYMBOL_VIEW, R.attr.symbolViewStyle, 0);
		// Captured once so that each ColorStateList below starts with the color for the view's
		// current state.
		final int[] state = getDrawableState();

		symbolData = new Chord();
		leftPaint = new LabelTextPaint(Paint.ANTI_ALIAS_FLAG);
		boolean bold = a.getBoolean(3, false);
		leftPaint.setFakeBoldText(bold);
		final ColorStateList symbolColor = a.getColorStateList(2);
		if (symbolColor != null) {
			leftPaint.tint = symbolColor;
			leftPaint.setColor(symbolColor.getColorForState(state, 0));
		}
		final float qualitySize = res.getDimensionPixelSize(R.dimen.symbol_view_quality_text_size);
		leftPaint.setTextSizeAndMode(qualitySize, 2);

		mainPaint = new LabelTextPaint(Paint.ANTI_ALIAS_FLAG);
		mainPaint.setFakeBoldText(bold);
		mainPaint.setTextSizeAndMode(qualitySize, 2);
		if (symbolColor != null) {
			mainPaint.tint = symbolColor;
			mainPaint.setColor(symbolColor.getColorForState(state, 0));
		}

		slashPaint = new LabelTextPaint(Paint.ANTI_ALIAS_FLAG);
		slashPaint.setFakeBoldText(bold);
		slashPaint.setTextSizeAndMode(qualitySize, 2);
		if (symbolColor != null) {
			slashPaint.tint = symbolColor;
			slashPaint.setColor(symbolColor.getColorForState(state, 0));
		}

		rightPaint = new LabelTextPaint(Paint.ANTI_ALIAS_FLAG);
		rightPaint.setFakeBoldText(a.getBoolean(1, false));
		ColorStateList extColor = a.getColorStateList(0);
		if (extColor != null) {
			rightPaint.tint = extColor;
			rightPaint.setColor(extColor.getColorForState(state, 0));
		}
		rightPaint.setTextSizeAndMode(
			res.getDimensionPixelSize(R.dimen.symbol_view_extension_text_size),
			2);

		// The extension text height serves as left padding for the three larger runs.
		final int screwPadding = rightPaint.getTextHeight();
		leftPaint.paddingLeft = slashPaint.paddingLeft = mainPaint.paddingLeft = screwPadding;
		symbolBuffer = new TextBuffer(16);
		mainBuffer = new TextBuffer(16);
		slashBuffer = new TextBuffer("/");
		// Marks the position right after "/" for applySymbol to rewind to.
		slashBuffer.mark();

		a.recycle();

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		touchSlopSquared = touchSlop * touchSlop;
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		scroller = new Scroller(context);
	}

	/**
	 * Returns all per-gesture state to idle and releases the VelocityTracker back to its pool.
	 */
	public void resetTouch() {
		pendingClick = false;
		activePointerId = -1;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		if (longPressPending) {
			removeCallbacks(longPressRunnable);
			longPressPending = false;
		}
	}

	/**
	 * Adds the left and right padding to the padded width of each run that will be drawn. With
	 * padding 4 and 4 and runs of 20, 30 and 15, the width is 73. The slash run is counted only
	 * when the bass differs from the root. An empty run has its textWidth set to 0, since
	 * Math.abs(0.5F) cast to int is 0.
	 */
	public final void computeContentWidth() {
		contentWidth = downX + touchSlop;
		mainPaint.measureChars(mainBuffer.chars, 0, mainBuffer.length);
		contentWidth += mainPaint.getPaddedWidth();
		final int extensionLimit = symbolBuffer.mark;
		if (extensionLimit > 0) {
			leftPaint.measureChars(symbolBuffer.chars, 0, extensionLimit);
			contentWidth += leftPaint.getPaddedWidth();
		} else {
			leftPaint.textWidth = (int) Math.abs(0.5F);
		}
		if (symbolBuffer.length > symbolBuffer.mark) {
			rightPaint.measureChars(
				symbolBuffer.chars, symbolBuffer.mark, symbolBuffer.length - symbolBuffer.mark);
			contentWidth += rightPaint.getPaddedWidth();
		} else {
			rightPaint.textWidth = (int) Math.abs(0.5F);
		}
		if (symbolData.tonalityIndex != symbolData.bassIndex) {
			slashPaint.measureChars(slashBuffer.chars, 0, slashBuffer.length);
			contentWidth += slashPaint.getPaddedWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int motionAction = ev.getActionMasked();
		// Each gesture starts from a clean state so leftovers from the previous gesture cannot
		// fire.
		if (motionAction == MotionEvent.ACTION_DOWN) resetTouch();

		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		boolean redraw = false;
		switch (motionAction) {
			case MotionEvent.ACTION_DOWN: {
				final float x = ev.getX();
				final float y = ev.getY();
				activePointerId = ev.getPointerId(0);

				downX2 = x;
				downY2 = y;

				// A touch during a fling only halts the scroll.
				if (dragState == FLING && !scroller.isFinished()) {
					scroller.abortAnimation();
					dragState = TAP;
					break;
				}

				pendingClick = true;
				postDelayed(longPressRunnable, longPressTimeout);
				longPressPending = true;
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				final int pointerIndex = ev.findPointerIndex(activePointerId);
				// The active pointer can be missing from this event, and in that case the move is
				// ignored.
				if (pointerIndex == -1) break;
				final float x = ev.getX(pointerIndex);
				final float y = ev.getY(pointerIndex);

				final int dx = (int) (x - downX2);
				final int dy = (int) (y - downY2);
				final int dxSquared = dx * dx, dySquared = dy * dy;
				if (dragState != DRAG && dxSquared + dySquared > touchSlopSquared) {
					pendingClick = false;
					if (longPressPending) {
						removeCallbacks(longPressRunnable);
						longPressPending = false;
					}
					// Only mostly horizontal motion starts a drag and stops the parent from
					// intercepting. Vertical motion past the slop only cancels the click and long
					// press.
					if (dxSquared > dySquared) {
						dragState = DRAG;
						final ViewParent parent = getParent();
						if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
					}
				}
				if (dragState == DRAG) {
					pendingClick = false;
					downX2 = x;
					downY2 = y;

					final int scrollPosition = getScrollX();
					final int minValue, maxValue;
					// In left-to-right layout the scroll runs from 0 to contentWidth - width, so
					// content 300 and width 200 give 0..100. Right-to-left mirrors this to
					// -100..0.
					if (lastValue == LAYOUT_DIRECTION_LTR) {
						minValue = 0;
						maxValue = contentWidth - width;
					} else {
						minValue = width - contentWidth;
						maxValue = 0;
					}

					int scrolled = 1;
					// A finger moving right lowers the scroll position, so the scroll is clamped
					// at minValue in that direction.
					final boolean scrollingRight = (dx > 0);
					if (scrollPosition <= minValue && scrollingRight ||
						scrollPosition >= maxValue && !scrollingRight) {
						scrolled = 0; // already at an extreme
					} else {
						if (dx != 0) {
							final int value = AndroidUtils.clamp(scrollPosition - dx, minValue, maxValue);
							scrollTo(value, 0);
						}
					}
					// Pushing against a limit ends the drag, and the next move must pass the slop
					// again from the current point.
					if (scrolled == 0) {
						dragState = TAP;
						redraw = true;
					}
				}
			}
				break;
			case MotionEvent.ACTION_UP:
				if (dragState == DRAG) {
					// Velocity is in pixels per second, capped at the system maximum. It is
					// negated for the fling because scrolling runs opposite to the finger.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					final int velocityX = (int) velocityTracker.getXVelocity(activePointerId);
					dragState = FLING;
					final int minValue, maxValue;
					if (lastValue == LAYOUT_DIRECTION_LTR) {
						minValue = 0;
						maxValue = contentWidth - width;
					} else {
						minValue = width - contentWidth;
						maxValue = 0;
					}
					scroller.fling(getScrollX(), 0, -velocityX, 0,
						minValue, maxValue, 0, 0);
				}
				// A release that ends a drag never reports a click, because the drag cleared
				// pendingClick.
				if (pendingClick && listener != null) listener.onClick(this);
				resetTouch();
				redraw = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				final int activePointerIndex = ev.getActionIndex();
				final int pointerId = ev.getPointerId(activePointerIndex);
				if (activePointerId == pointerId) {
					// resets downX2 to the X of the remaining pointer
					final int newPointerIndex = (activePointerIndex == 0) ? 1 : 0;
					activePointerId = ev.getPointerId(newPointerIndex);
					downX2 = ev.getX(newPointerIndex);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (dragState == DRAG) {
					dragState = TAP;
				}
				resetTouch();
				redraw = true;
				break;
		}

		if (redraw) invalidate();
		return true;
	}

	@Override
	public void computeScroll() {
		// Scroll offsets come from the Scroller only while flinging. dragState stays FLING after
		// the Scroller finishes, until the next down.
		if (dragState == FLING) {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postInvalidateOnAnimation();
			}
		} else {
			super.computeScroll();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Shifts the canvas by the scroll before super.draw, so what it paints stays put. onDraw
		// shifts back, so that only the text follows the scroll.
		canvas.translate(getScrollX(), 0F);
		super.draw(canvas);
	}

	/**
	 * Chains the runs from left to right, each starting where the previous run's padded width
	 * ends. The extension is raised by its own text height. With height 100, a main text height of
	 * 20 and an extension height of 12, the baseline is 70 and the extension y is 58.
	 */
	public final void layoutPaints() {
		final int elevation = (rippleEffect != null) ? rippleEffect.radius : 0;
		final int baseline = (height >> 1) + mainPaint.getTextHeight();
		mainPaint.descentOffset = baseline;
		mainPaint.setTextAlign(Paint.Align.LEFT);
		mainPaint.ascentOffset = downX + mainPaint.paddingTop + elevation;
		leftPaint.setTextAlign(Paint.Align.LEFT);
		leftPaint.ascentOffset = mainPaint.ascentOffset + mainPaint.getPaddedWidth();
		leftPaint.descentOffset = baseline;
		rightPaint.setTextAlign(Paint.Align.LEFT);
		rightPaint.ascentOffset = leftPaint.ascentOffset + leftPaint.getPaddedWidth();
		rightPaint.descentOffset = baseline - rightPaint.getTextHeight();
		slashPaint.setTextAlign(Paint.Align.LEFT);
		slashPaint.ascentOffset = rightPaint.ascentOffset + rightPaint.getPaddedWidth();
		slashPaint.descentOffset = baseline;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Undoes the shift made in draw so that the text moves with the scroll.
		canvas.translate(-getScrollX(), 0F);
		canvas.drawText(
			mainBuffer.chars, 0, mainBuffer.length,
			mainPaint.ascentOffset, mainPaint.descentOffset, mainPaint);
		final int extensionLimit = symbolBuffer.mark;
		if (extensionLimit > 0) {
			canvas.drawText(
				symbolBuffer.chars, 0, extensionLimit,
				leftPaint.ascentOffset, leftPaint.descentOffset, leftPaint);
			if (symbolBuffer.length > symbolBuffer.mark) {
				canvas.drawText(
					symbolBuffer.chars, symbolBuffer.mark, symbolBuffer.length - symbolBuffer.mark,
					rightPaint.ascentOffset, rightPaint.descentOffset, rightPaint);
			}
		} else if (symbolBuffer.length > extensionLimit) {
			canvas.drawText(
				symbolBuffer.chars, extensionLimit, symbolBuffer.length - extensionLimit,
				leftPaint.ascentOffset, rightPaint.descentOffset, rightPaint);
		}
		if (symbolData.tonalityIndex != symbolData.bassIndex) {
			canvas.drawText(
				slashBuffer.chars, 0, slashBuffer.length,
				slashPaint.ascentOffset, slashPaint.descentOffset, slashPaint);
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// ThumbView lays out the ripple over the full view and the background inset by its radius.
		super.onLayout(changed, left, top, right, bottom);
		layoutPaints();
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Stores the layout direction in lastValue, which touch handling reads to choose the
		// scroll range.
		lastValue = getLayoutDirection();

		// These fields hold the four paddings from here on; computeContentWidth and layoutPaints
		// read them as such.
		downX = getPaddingLeft();
		downY = getPaddingTop();
		touchSlop = getPaddingRight();
		pressedDuration = getPaddingBottom();

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = 0;
		int height = 0;
		computeContentWidth();
		// The ripple radius is counted twice, once for each side.
		final int elevation = (rippleEffect != null) ? rippleEffect.radius << 1 : 0;
		contentWidth += elevation;
		width += contentWidth;

		if (widthMode == MeasureSpec.EXACTLY) {
			// Parent has told us how big to be. So be it.
			width = widthSize;
		} else {
			width = Math.max(width, getSuggestedMinimumWidth());
			width += elevation;
			// With a content width of 150, a ripple radius of 10 and AT_MOST 200, width is 150 +
			// 20 + 20 = 190.
			if (widthMode == MeasureSpec.AT_MOST) width = Math.min(widthSize, width);
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			// Parent has told us how big to be. So be it.
			height = heightSize;
		} else {
			height = getPaddingTop() + getPaddingBottom();
			height = Math.max(height + leftPaint.getPaddedHeight() + elevation,
				getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) height = Math.min(height, heightSize);
		}

		setMeasuredDimension(width, height);
	}

	public void set(Chord chord) {
		// Always animates and invalidates directly, so it is meant to be called from the UI
		// thread.
		applySymbol(chord, true, true);
	}

	public void setListener(OnSymbolClickListener listener) {
		this.listener = listener;
	}
}
