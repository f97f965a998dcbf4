/*
 * Draws one column per interval of the chord held in ChordCache.current. Each column shows a note
 * name, a short interval name and a full interval name; columns whose bit is also set in
 * omissionIntervalCode get a ring, a filled disc and a semitone label in the active colors, and
 * the rest get plain text in the inactive color. A horizontal drag scrolls the row within clamped
 * edges, and a release starts an OverScroller fling that computeScroll advances frame by frame. A
 * tap on a column flips that interval's omission bit, recounts the voicing pitches, updates the
 * cache and asks the activity to refresh. Drawing and hit testing read the padding and layout
 * direction cached by onMeasure, so they rely on a measure pass having run first.
 */
package com.mivatia.pocketcomposer.widget;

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

import androidx.core.view.ViewCompat;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

import app.attrs.AttrIds;
import app.chord.ChordCache;
import app.chords.ChordNotes;
import app.music.IntervalTable;
import app.notes.NoteNames;
import app.ui.AndroidUtils;

public final class ChordOmissionView extends View
{
	/**
	 * Has no methods, but the tap handler casts a non-null listener to MainActivity, so any other
	 * implementation would throw ClassCastException on the first toggle.
	 */
	public interface ChordOmissionListener
	{}

	/* size and position */
	public int viewWidth;
	public int viewHeight;
	public int contentWidth;
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	/* colors */
	public int activeTextColor;
	public int inactiveTextColor;
	public int activeIntervalColor;
	public int builderColor;
	/* paint */
	public Paint notePaint;
	public int noteBaseline;
	public Paint outlinePaint;
	public Paint fillPaint;
	public Paint intervalPaint;
	public int intervalBaseline;
	public int columnWidth;
	public int columnGap;
	public Paint semitonePaint;
	public int semitoneBaseline;
	public Paint builderPaint;
	public int builderBaseline;
	public int builderRowHeight;
	public Paint highlightPaint;
	public final RectF highlightRect = new RectF();
	public int circleRadius;
	public int fillRadius;
	public int cornerRadius;
	public int semitoneGap;
	public int rowGap;

	public ChordOmissionListener listener;
	/* touch state */
	public int activePointerId = -1;
	public float lastTouchX;
	public VelocityTracker velocityTracker;
	public int touchSlop;
	public float maxFlingVelocity;
	public OverScroller scroller;
	public int pressedIndex = -1;
	public boolean pressActive;
	public boolean pendingTap;
	public int layoutDirection = View.LAYOUT_DIRECTION_LTR;
	/* 0 idle, 1 dragging, 2 settling after a fling */
	public int scrollState = 0;

	public ChordOmissionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(
				attrs,
				AttrIds.chordOmissionView,
				R.attr.chordOmissionViewStyle,
				0);

		Resources res = context.getResources();

		// The numeric indices pick entries of the AttrIds.chordOmissionView array, and each
		// default applies when the style leaves that attribute unset.
		inactiveTextColor = a.getColor(5, 0xFFCCCCCC);

		cornerRadius = res.getDimensionPixelSize(R.dimen.chord_omission_round_corner);

		final int outlineStrokeWidth = res.getDimensionPixelSize(R.dimen.chord_omission_stroke_width);

		activeTextColor = a.getColor(4, 0xFF000000);

		final int noteTextPadding = res.getDimensionPixelSize(R.dimen.chord_omission_note_padding);

		notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		notePaint.setTextSize(res.getDimensionPixelSize(R.dimen.chord_omission_note_text_size));
		notePaint.setTextAlign(Paint.Align.CENTER);
		float noteFontHeight = notePaint.descent() - notePaint.ascent();
		// The full font height plus padding on both sides, since shifting left by one doubles the
		// padding.
		final int noteEmSize = (int) noteFontHeight + (noteTextPadding << 1);

		// The offset added to a row's center y so the text is vertically centered there: with
		// ascent -28 and descent 8 it gives 10, so the text spans from center-18 to center+18.
		noteBaseline = (int)(-(notePaint.descent() + notePaint.ascent()) * 0.5f);

		final int noteTextWidth = (int) (notePaint.measureText(ChordNotes.noteLabels[ChordNotes.languageIndex])
				+ (noteTextPadding << 1));

		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setColor(a.getColor(3, 0xFFFFFFFF));
		outlinePaint.setStrokeWidth(outlineStrokeWidth);
		outlinePaint.setStyle(Paint.Style.STROKE);

		// Half of the larger of the em height and the label width, with +0.5 rounding to the
		// nearest pixel: 40 and 33 give 20.5, which truncates to 20.
		circleRadius = (int) (0.5f
				+ (noteEmSize > noteTextWidth ? noteEmSize : noteTextWidth)
				* 0.5f);

		activeIntervalColor = a.getColor(2, 0xFF000000);

		final int intervalTextPadding = res.getDimensionPixelSize(R.dimen.chord_omission_interval_padding);
		intervalPaint = new Paint(notePaint);
		intervalPaint.setFakeBoldText(true);
		intervalPaint.setTextSize(res.getDimensionPixelSize(R.dimen.chord_omission_interval_text_size));
		final int intervalHeight = ((int)(intervalPaint.descent() - intervalPaint.ascent()))
				+ (intervalTextPadding << 1);

		intervalBaseline = (int) (-(intervalPaint.descent() + intervalPaint.ascent()) * 0.5f);

		// The sample string "M13" sets the width that interval names are given.
		final int intervalWidth = (int) (intervalPaint.measureText("M13")
				+ (intervalTextPadding << 1));

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(a.getColor(1, 0xFF000000));

		fillRadius = (int) (0.5f
				+ (intervalHeight > intervalWidth ? intervalHeight : intervalWidth)
				* 0.5f);

		// A column's own width is the wider of the note and interval boxes; columnGap is added
		// separately, so columns sit columnWidth + columnGap apart.
		columnWidth = noteTextWidth > intervalWidth ? noteTextWidth : intervalWidth;
		semitoneGap = res.getDimensionPixelSize(R.dimen.chord_omission_semitone_gap);

		semitonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		semitonePaint.setColor(a.getColor(7, 0xFF888888));
		semitonePaint.setTextSize(res.getDimensionPixelSize(R.dimen.chord_omission_semitone_text_size));
		semitonePaint.setTextAlign(Paint.Align.CENTER);
		semitoneBaseline = (int) (-(semitonePaint.descent() + semitonePaint.ascent()) * 0.5f);

		builderColor = a.getColor(0, 0xFF888888);
		// Copying notePaint carries over anti-aliasing and center alignment, so builder text is
		// centered on each column like the note text.
		builderPaint = new TextPaint(notePaint);
		builderPaint.setTextSize(res.getDimensionPixelSize(R.dimen.chord_omission_builder_text_size));

		final int builderTextPadding = res.getDimensionPixelSize(R.dimen.chord_omission_builder_padding);

		builderRowHeight = ((int)(builderPaint.descent() - builderPaint.ascent()))
				+ (builderTextPadding << 1);

		builderBaseline = (int) (-(builderPaint.descent() + builderPaint.ascent()) * 0.5f);
		builderPaint.measureText("bb15");

		rowGap = res.getDimensionPixelSize(R.dimen.chord_omission_row_gap);
		columnGap = res.getDimensionPixelSize(R.dimen.chord_omission_column_gap);

		highlightPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		highlightPaint.setColor(a.getColor(6, 0xFFFFFFFF));
		highlightPaint.setStrokeWidth(outlineStrokeWidth);
		highlightPaint.setStyle(Paint.Style.STROKE);

		final ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		scroller = new OverScroller(context);

		a.recycle();
	}

	@Override
	public void onLayout(
			boolean changed,
			int left,
			int top,
			int right,
			int bottom)
	{
		// Kept for hit testing, scroll edge clamping and the right-edge anchoring used in
		// right-to-left drawing.
		viewWidth = right - left;
		viewHeight = bottom - top;
	}

	@Override
	public void onMeasure(final int widthMsr_spec, final int heightMsr_spec)
	{
		// Stored in fields because onDraw and the touch code read them, so they only update when
		// the view is measured again.
		layoutDirection = ViewCompat.getLayoutDirection(this);
		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		paddingBottom = getPaddingBottom();

		final int widthMode = MeasureSpec.getMode(widthMsr_spec);
		final int widthSize = MeasureSpec.getSize(widthMsr_spec);
		// Each interval takes one column plus one gap: with a column of 60, a gap of 8, 5
		// intervals and 16 px padding on each side, this gives 340 + 32 = 372.
		contentWidth = (columnWidth + columnGap) * ChordCache.current.intervalCount
			+ paddingLeft + paddingRight;
		final int intervalCount = ChordCache.current.intervalCount;

		final int verticalEdgeSpace = paddingTop + paddingBottom;
		int contentHeight = 0;

		// With no intervals the height stays 0 and the view collapses; otherwise the rows stack as
		// ring diameter, gap, disc diameter, gap, then the builder row.
		if (intervalCount > 0)
			contentHeight =  (circleRadius << 1) + rowGap + (fillRadius << 1) + rowGap + builderRowHeight  // rowGap may be 0
					+ verticalEdgeSpace;

		// Only AT_MOST caps the width at the parent's limit; under EXACTLY or UNSPECIFIED the full
		// content width is reported, and the height spec is ignored.
		setMeasuredDimension(widthMode == MeasureSpec.AT_MOST ? Math.min(widthSize, contentWidth)
            : contentWidth, contentHeight);
	}

	/**
	 * Reset the velocity tracker back to its initial state.
	 */
	public void resetTouch()
	{
		activePointerId = -1;
		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Maps a point in content coordinates to a column index, returning -1 when y falls outside the
	 * padded band. For example, with left-to-right layout, padding 16 and a column pitch of 68, x
	 * = 150 gives 134 / 68 = 1.97, so the index is 1. Callers add getScrollX to screen x first.
	 */
	public int noteIndexAt(final float pointX, final float pointY)
	{
		int result;

		if (pointY <paddingTop || pointY >viewHeight - paddingBottom)
			result = -1;

		else if (layoutDirection == View.LAYOUT_DIRECTION_LTR)
			result = (int)((pointX - paddingLeft) / (columnWidth + columnGap));
		else
            // columns are counted from the right edge in right to left layouts
			result = (int)((viewWidth - pointX - paddingLeft) / (columnWidth + columnGap));

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		final int action = ev.getActionMasked();
		boolean shouldInvalidate = false;

		// A new gesture drops the old pointer and tracker, so the velocity only covers this touch.
		if (action == MotionEvent.ACTION_DOWN)
			resetTouch();

		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();

		// Every event, including the down, is fed to the tracker so the release velocity reflects
		// the whole drag.
		velocityTracker.addMovement(ev);

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				{
					final float x = ev.getX();
					final float y = ev.getY();
					activePointerId = ev.getPointerId(0);
					lastTouchX = x;

					// A touch during a fling only halts the scroll.
					if (scrollState == 2 && !scroller.isFinished())
					{
						scroller.abortAnimation();
						scrollState = 0;
						break;
					}

					// Adding the scroll offset turns the screen x into a content x for
					// noteIndexAt.
					pressedIndex = noteIndexAt(x + getScrollX(), y);

					if (pressedIndex >  -1)
					{
						pendingTap = true;
						pressActive = true;
						shouldInvalidate = true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				{
					final int pointerIndex = ev.findPointerIndex(activePointerId);

					if (pointerIndex == -1)
						break;

					final float x = ev.getX(pointerIndex);
					final int dx = (int) (x - lastTouchX);

					// Squared values avoid abs or sqrt. Because lastTouchX only moves on down or
					// while dragging, dx measures the distance from the touch-down until a drag
					// begins: with a slop of 8, dx = 9 gives 81 > 64 and starts the drag.
					if (scrollState != 1 && dx * dx > touchSlop * touchSlop)
					{
						scrollState = 1;
						final ViewParent parent = getParent();
						if (parent != null)
							// Interrupt and cancel any gestures from items being scrolled.
							parent.requestDisallowInterceptTouchEvent(true);
					}

					if (scrollState == 1)
					{	/* conteract any click before scroll */
						// Once dragging, the press is dropped so the release cannot toggle a
						// column.
						pendingTap = pressActive = false;
						pressedIndex =  -1;
						lastTouchX = x;
						final int startX = getScrollX();
						// A positive dx, with the finger moving right, lowers scrollX, because the
						// new position below is startX - dx.
						final boolean scrollLeft =  dx > 0;
						int leftEdge = 0;
						int rightEdge = 0;

						// In left-to-right layout the scroll range is 0 to contentWidth -
						// viewWidth; in right-to-left layout content grows leftward from the right
						// edge, so the range is negative and runs up to 0.
						if (layoutDirection == View.LAYOUT_DIRECTION_LTR)
						{
							leftEdge = 0;
							rightEdge = contentWidth - viewWidth;
						}
						else
						{
							leftEdge = viewWidth - contentWidth;
							rightEdge = 0;
						}

						// False only when pushing against the edge already reached; the drag then
						// returns to idle, and further movement past the slop starts it again.
						boolean canFling = (startX > leftEdge || !scrollLeft)
								&& (startX < rightEdge || scrollLeft);

						if (canFling)
						{
							if (dx != 0)
							{
								// For example, startX 100 and dx 30 give 70, which is then clamped
								// into the range.
								final int maxF_ling = (startX - dx);
								/* new startX */
								scrollTo(AndroidUtils.clamp(maxF_ling, leftEdge, rightEdge), 0);
							}
						}
						else
						{
							scrollState = 0;
							shouldInvalidate = true;
						}
					}
					break;
				}
			case MotionEvent.ACTION_UP:
				if (scrollState == 1)
				{
					// Velocity is in pixels per second, capped at maxFlingVelocity; it is negated
					// for the fling because content scrolls opposite to the finger.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					final int initialVelocity = (int) velocityTracker.getXVelocity(activePointerId);
					scrollState = 2;
					final int startX = getScrollX();
					int minX = 0;
					int maxX = 0;

					if (layoutDirection == View.LAYOUT_DIRECTION_LTR)
					{
						minX = 0;
						maxX = contentWidth - viewWidth;
					}
					else
					{
						minX = viewWidth - contentWidth;
						maxX = 0;
					}

					scroller.fling(startX, 0, -initialVelocity, 0, minX, maxX, 0, 0);
					shouldInvalidate = true;
				}
				else
				{
					final float upX = ev.getX();
					final float upY = ev.getY();

					// Not dragging, so the release is treated as a possible tap on the column
					// under it.
					final int index = noteIndexAt(upX + getScrollX(), upY);

					if (pressActive)
					{	/* toggle omission of the tapped interval */
						if (index > -1)
						{
							// Columns are the set bits of intervalCode in ascending order, so the
							// loop counts set bits until it reaches the tapped index and XORs that
							// bit: with bits 0, 4 and 7 set and index 1, bit 4 flips.
							int checkedIndex = 0;

							for (int i = 0; i <=34; ++i)
							{
								if ((ChordCache.current.intervalCode & (1L << i)) != 0)
								{
									if (index == checkedIndex)
										ChordCache.current.omissionIntervalCode ^= 1L << i;
									checkedIndex += 1;
								}
							}

							if (listener != null)
							{
								final MainActivity activity = (MainActivity) listener;
								// The voicing pitch count is rebuilt from the new omission mask
								// before the cache update and the activity refresh; without a
								// listener the bit still flips, but none of this runs.
								ChordCache.current.voicingPitchesCount = (byte) ChordCache.pitchCount(
										ChordCache.current.omissionIntervalCode);
								ChordCache.update(ChordCache.current);
								activity.refreshChordState(true, true);
							}

							pressedIndex = -1;
						}

						shouldInvalidate = true;
					}

					pendingTap = pressActive = false;
				}

				// The tracker is released on every up; a started fling keeps going through the
				// scroller alone.
				resetTouch();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				{
					final int pointerIndex = ev.getActionIndex();
					final int pointerId = ev.getPointerId(pointerIndex);

					if (activePointerId == pointerId)
					{	// Pick a new pointer to pick up the slack.
						// The replacement is whichever of the first two pointers is still down,
						// and lastTouchX resets to it so the next move does not jump.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						activePointerId = ev.getPointerId(newPointerIndex);
						lastTouchX = ev.getX(newPointerIndex);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				{
					// A cancel ends a drag without a fling and clears any pending tap highlight.
					if (scrollState == 1)
					{
						scrollState = 0;
					}

					if (pressActive)
					{
						pendingTap = pressActive = false;
						pressedIndex =  -1;
						shouldInvalidate = true;
					}

					resetTouch();
				}
		}

		if (shouldInvalidate)
			invalidate();

		// Always consuming the event keeps the whole gesture coming to this view.
		return true;
	}

	/**
	 * Returns to the first column and remeasures, since a new chord can change the interval count
	 * and so both width and height.
	 */
	public void refresh()
	{
		scrollTo(0, 0);
		requestLayout();
		invalidate();
	}

	/* Advance the fling started when the drag was released */
	@Override
	public void computeScroll()
	{
		// The framework calls this while drawing; invalidating keeps frames coming until
		// computeScrollOffset reports that the fling has finished.
		if (scrollState == 2
				&& scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), 0);
			invalidate();
		}
	}

	@SuppressLint( {"MissingSuperCall", "WrongCall"} )
	@Override
	public void draw(Canvas canvas)
	{
		onDraw(canvas);
	}

	@Override
	public void onDraw(Canvas c)
	{
		float strokeWidth = highlightPaint.getStrokeWidth();
		float centerX = 0;
		// The ring's center sits half a stroke below paddingTop + radius so its outline is not
		// clipped; the disc, semitone label and builder row follow downward.
		float circleCenter = strokeWidth * 0.5f + (circleRadius + paddingTop);
		float bottomCircleCenter = circleCenter + circleRadius + rowGap + fillRadius;
		float omittedSemitoneCenter = bottomCircleCenter + fillRadius - semitoneGap;
		float builderTextCenter = bottomCircleCenter + fillRadius + rowGap + (builderRowHeight * 0.5f);

		// The highlight box is drawn only while a tap is pending on an index inside the chord.
		if (pendingTap && pressedIndex > -1
				&& pressedIndex < ChordCache.current.intervalCount)
		{	/* draw interval highlight */
			float left = 0;
			float right = 0;

			if (layoutDirection == View.LAYOUT_DIRECTION_LTR)
			{
				left = paddingLeft + pressedIndex * (columnWidth + columnGap);
				left += strokeWidth;
			}
			else
			{
				right = viewWidth - paddingRight;
				// In right-to-left layout, column n spans n + 1 pitches leftward from the right
				// padding edge.
				left = right - ((pressedIndex + 1) * (columnWidth + columnGap)
						- strokeWidth);
			}

			// The box spans one column pitch inset by a stroke on each side and the full padded
			// height.
			right = left + columnWidth + columnGap - 2.0f * strokeWidth;
			float boxTopPosition = paddingTop + strokeWidth;
			float boxBottomPosition = viewHeight - paddingBottom - strokeWidth;
			highlightRect.set(left, boxTopPosition, right, boxBottomPosition);
			c.drawRoundRect(highlightRect, cornerRadius, cornerRadius, highlightPaint);
		}

		notePaint.setColor(activeTextColor);
		intervalPaint.setColor(activeIntervalColor);
		builderPaint.setColor(builderColor);

		// First column center: the starting padding plus half a column and half a gap.
		if (layoutDirection == View.LAYOUT_DIRECTION_LTR)
			centerX = (float) paddingLeft + (columnWidth >> 1) + (columnGap >> 1);
		else
			centerX = viewWidth - paddingLeft - (columnWidth >> 1) - (columnGap >> 1);

		/* draw active note names highlighted with circle fill */
		int checkedIntervalIndex = 0;

		// The first pass draws only the intervals in the omission mask in the active colors; the
		// second pass draws the rest in the inactive color. Both passes advance for every chord
		// interval, so the columns line up.
		for (int i = 0; i < 34; ++i)
		{	/* skip intervals that are not part of the chord */
			if ((ChordCache.current.intervalCode & (1L << i)) == 0)
				continue;

			if ((ChordCache.current.omissionIntervalCode & (1L << i)) != 0)
			{
				/* skip rendering circle fill if pressedIndex arrived
					so leaving blank in place of highlight decal */
				if (checkedIntervalIndex != pressedIndex)
				{	/* circle decal */
					c.drawCircle(centerX, circleCenter, circleRadius, outlinePaint);
					c.drawCircle(centerX, bottomCircleCenter, fillRadius, fillPaint);
				}
				int intervalSemitones = IntervalTable.intervals[i].semitones;
				// Wrapped modulo 24 to stay within ChordCache.noteTable.
				int checkedNote = (ChordCache.current.tonalityIndex
						+ intervalSemitones) % 24;
				c.drawText(
						ChordNotes.noteNames[ChordCache.noteTable[checkedNote]],
						centerX,
						circleCenter + noteBaseline,
						notePaint);
				/* interval name */
				c.drawText(IntervalTable.shortNames[i],	centerX,
						bottomCircleCenter + intervalBaseline,
						intervalPaint);

				c.drawText(NoteNames.names[intervalSemitones], centerX,
						omittedSemitoneCenter - semitoneBaseline,
						semitonePaint);
				/* interval full name */
				c.drawText(IntervalTable.names[i], centerX,
						builderTextCenter + builderBaseline,
						builderPaint);
			}

			// Counts every chord interval, matching the column index that noteIndexAt and
			// pressedIndex use.
			checkedIntervalIndex += 1;
			final int dx = (layoutDirection == View.LAYOUT_DIRECTION_LTR ?
					columnWidth + columnGap : -(columnWidth + columnGap));
			centerX += dx;
		}

		// Resets to the first column for the second pass.
		centerX = (layoutDirection == View.LAYOUT_DIRECTION_LTR ?
				paddingLeft + (columnWidth >> 1) + (columnGap >> 1)
				: viewWidth - paddingLeft - (columnWidth >> 1) - (columnGap >> 1));
		notePaint.setColor(inactiveTextColor);
		intervalPaint.setColor(inactiveTextColor);
		builderPaint.setColor(inactiveTextColor);

		for (int i = 0; i < 34; ++i)
		{
			if ((ChordCache.current.intervalCode & (1L << i)) == 0)
				continue;
			// Intervals not in the omission mask get only three text rows, with no ring, disc or
			// semitone label.
			if ((ChordCache.current.omissionIntervalCode & (1L << i)) == 0)
			{
				c.drawText(ChordNotes.noteNames[ChordCache.noteTable[(ChordCache.current.tonalityIndex
							+ IntervalTable.intervals[i].semitones) % 24]],
							centerX, circleCenter + noteBaseline,
							notePaint);
				c.drawText(IntervalTable.shortNames[i],	centerX,
						bottomCircleCenter + intervalBaseline, intervalPaint);
				c.drawText(IntervalTable.names[i], centerX,
						builderTextCenter + builderBaseline, builderPaint);
			}
			centerX += (layoutDirection == View.LAYOUT_DIRECTION_LTR ?
					columnWidth + columnGap : -(columnWidth + columnGap));
		}
	}

	public void setListener(ChordOmissionListener l)
	{
		listener = l;
	}
}
