/*
 * Lays out and draws a scale's notes, with an optional key signature, on a staff that can be
 * scrolled sideways and pinch-zoomed. setNotes turns a scale and an interval bit mask into
 * key-signature accidentals and note slots. updateLayout then places the clef, the key signature
 * and the notes, works out the content width and the allowed zoom range, and resets the scroll.
 * onTouchEvent reports pressed notes to the listener and handles two-finger scaling, dragging and
 * fling. computeScroll advances the fling, and onDraw scales the canvas and draws each note,
 * easing moved positions while the inherited scroller runs.
 */
package com.mivatia.pocketcomposer.widget.staff;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.details.ScaleDetailsFragment;

import math.MathUtils;

import app.chords.ChordNotes;

import data.scale.ScaleState;

import ui.staff.NotePosition;
import ui.staff.StaffConstants;
import ui.staff.StaffMeasure;
import ui.staff.StaffNote;
import ui.staff.StaffNoteLayout;
import ui.staff.StaffSymbol;

public class StaffScaleView extends StaffViewBase {
	
	public StaffNoteLayout noteLayout;
	public boolean isDragging = false, isScaling = false;
	/**
	 * Horizontal scroll in scaled pixels, passed to scrollTo. scrollByDelta keeps it between 0 and
	 * scaledContentWidth - width.
	 */
	public int scrollOffset = 0;
	/**
	 * Fraction of a pixel from earlier scroll deltas that has not yet been applied to
	 * scrollOffset.
	 */
	private float scrollRemainder;
	
	/**
	 * The slop is stored squared so that distance checks can compare squares and skip a square
	 * root.
	 */
	public int touchSlopSquared, minFlingVelocity, maxFlingVelocity;
	public VelocityTracker velocityTracker;
	public OverScroller scroller2;
	/**
	 * Pointer x bounds at the last event that changed scale or scroll. The start bounds are reset
	 * on down and whenever a pointer is added or lifted.
	 */
	public float lastMinX = 0, lastMaxX = 0;
	public float startMinX = 0, startMaxX = 0;
	/**
	 * Cached on the first scroll or scale gesture.
	 */
	public ViewParent parentView = null;
	
	public float minNotesPadding, maxNotesPadding;
	public boolean fitToContent = true;
	
	/**
	 * Canvas zoom. Touch code keeps it between minScaleFactor and 1, and updateLayout sets
	 * minScaleFactor from the view and content widths.
	 */
	public float scaleFactor = 1, minScaleFactor = 0.5f;
	/**
	 * contentWidth times scaleFactor. It sets the right-hand scroll limit.
	 */
	public int scaledContentWidth;
	
	public StaffScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setFitToContent(boolean fitToContent) {
		this.fitToContent = fitToContent;
	}
	
	@Override
	public void loadStyle(AttributeSet attrs, int defStyle) {
		super.loadStyle(attrs, defStyle);
		
		noteLayout = new StaffNoteLayout(13);
		
		minNotesPadding = getContext().getResources().getDimensionPixelSize(R.dimen.staff_scale_min_notes_horizontal_padding);
		maxNotesPadding = getContext().getResources().getDimensionPixelSize(R.dimen.staff_scale_max_notes_horizontal_padding);
		
		final Context context = getContext();
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		final int touchSlop = configuration.getScaledTouchSlop();
		touchSlopSquared = touchSlop * touchSlop;
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		// Drives only the fling. The inherited scroller is a separate animator that is read in
		// computeScroll and onDraw.
		scroller2 = new OverScroller(context);
	}
	
	@Override
	public boolean awakenScrollBars() {
		// Returns true without calling View's implementation.
		return true;
	}

	@Override
	public void updateLayout() {
		final float unit = StaffConstants.spacingUnit;
		animOffset = baseY;
		baseY = (int) (unit * lineGap);
		pendingOffset = baseY + (int) (unit * 4);
		
		noteState.noteRight = noteState.noteLeft;
		noteState.noteWidth = staffGap;
		
		// vertical position of the clef for each clef kind
		switch (noteState.kind) {
		case 0:
			noteState.noteLeft = baseY - unit * 1.5f;
			break;
		case 1:
		case 2:
			noteState.noteLeft = baseY;
			break;
		case 4:
			noteState.noteLeft = unit * 2 + baseY;
			break;
		case 5:
		case 7:
			noteState.noteLeft = baseY + unit;
			break;
		case 6:
			noteState.noteLeft = baseY - unit * 2;
			break;
		case 9:
			noteState.noteLeft = baseY - unit * 0.5f;
			break;
		default:
			noteState.noteLeft = baseY - unit;
			break;
		}
		
		// When the clef category changes, the saved previous position is replaced by the new one,
		// so the two are equal.
		if (noteState.getCategory(noteState.kind) != noteState.getCategory(noteState.previousKind)) {
			noteState.noteRight = noteState.noteLeft;
		}
		
		noteState.noteScale = noteState.noteOffset;
		final int shift = noteState.keySharps;
		// Only keySharps of ±7 or ±14 give a non-zero offset: the accidental style height below
		// the clef for negatives, the key style height above it for positives.
		if (shift == -14 || shift == -7)
			noteState.noteOffset = noteState.noteLeft + noteState.accidentalStyle.height;
		else if (shift == 7 || shift == 14)
			noteState.noteOffset = noteState.noteLeft - noteState.keyStyle.height;
		else
			noteState.noteOffset = 0;
		
		if (noteState.keyStyle != null) {
			noteState.noteCenter = noteState.accidentalStyle.width / 2.0f - noteState.keyStyle.width / 2.0f + noteState.noteWidth;
		}
		
		// Two passes place the single accidentals (line ±1) before the doubles (line ±2), and each
		// placed symbol advances nextX by its width. The walk is start 3, step 4 (3,0,4,1,5,2,6)
		// when instanceCount is 1, and start 6, step 3 (6,2,5,1,4,0,3) otherwise.
		if (keySignatureVisible) {
			float nextX = noteState.noteWidth + noteState.width + staffGap;
			keySignatureState.padding = nextX;
			int start = (StaffMeasure.instanceCount == 1) ? 3 : 6;
			final int direction = (start == 3) ? 4 : 3;
			
			for (int n = 0, i = start; n < keySignatureState.notes.length; n++, i = (i + direction) % 7) {
				NotePosition k = keySignatureState.notes[i];
				if (k.symbol != null && (k.line == -1 || k.line == 1)) {					
					k.prevLeft = k.left;
					k.left = nextX;
					// Java's % can return a negative value. The ambitus is raised by one octave
					// (7) whenever it falls below the table threshold for this clef kind and
					// direction.
					int ambitus = (noteState.linePosition - i) % 7;
					if (ambitus < StaffMeasure.noteTable[noteState.kind][StaffMeasure.instanceCount])
						ambitus += 7;
					k.prevRight = k.right;
					// y = baseY + ambitus line spacings, lifted by the symbol's own offset in
					// units.
					k.right = (int) (baseY + ambitus * StaffConstants.lineSpacing) - k.symbol.offset * unit;
					nextX += (float) k.symbol.width;
				}
			}
			
			for (int n = 0, i = start; n < keySignatureState.notes.length; n++, i = (i + direction) % 7) {
				NotePosition k = keySignatureState.notes[i];
				if (k.symbol != null && (k.line == -2 || k.line == 2)) {	
					k.prevLeft = k.left;
					k.left = nextX;
					int ambitus = (noteState.linePosition - i) % 7;
					if (ambitus < StaffMeasure.noteTable[noteState.kind][StaffMeasure.instanceCount])
						ambitus += 7;
					k.prevRight = k.right;
					k.right = (int) (baseY + ambitus * StaffConstants.lineSpacing) - k.symbol.offset * unit;
					nextX += (float) k.symbol.width;
				}
			}
			
			// The notes start after the clef, the key signature and one gap.
			noteLayout.layout(keySignatureState.padding + keySignatureState.width + staffGap, this);
		} else {
			noteLayout.layout(noteState.noteWidth + noteState.width + staffGap, this);
		}
		
		// Two gaps plus the clef and note widths, rounded by adding 0.5. The key signature's width
		// and one more gap are added when it is shown.
		contentWidth = (int) (staffGap * 2 + (noteState.width + noteLayout.width + 0.5f));
		if (keySignatureVisible)
			contentWidth = (int) (keySignatureState.width + staffGap + contentWidth);
		
		// Example: width 600 and contentWidth 1000 give 0.6. A contentWidth of 1500 gives 0.4,
		// which is clamped to 0.5. A contentWidth of 400 gives 1.5, which is clamped to 1.
		minScaleFactor = ((float) width) / ((float) contentWidth); 
		if (minScaleFactor < 0.5f)
			minScaleFactor = 0.5f;
		if (minScaleFactor > 1)
			minScaleFactor = 1;
		if (fitToContent)
			scaleFactor = minScaleFactor;
		else
			scaleFactor = 1;
		scaledContentWidth = (int) ((float) contentWidth * scaleFactor);
		
		// Resetting to 0 keeps a stale offset from going past the new scroll limit.
		scrollOffset = 0;
		scrollTo(0, 0);
	}
	
	@Override
	public void measureContent() {
		// Space above the staff is half of (defaultWidth - topLine), rounded, with a floor of 0,
		// plus 4. Example: 28 and 20 give 4, so lineGap is 8.
		int top = (int) ((float) (defaultWidth - noteState.topLine) / 2 + 0.5f);
		if (top < 0)
			top = 0;
		lineGap = top + 4;
		
		int bottom = (int) ((float) (noteState.topLine - 9 - defaultHeight) / 2 + 0.5f);
		if (bottom < 0)
			bottom = 0;
		bottom += 4;
		
		// Height in spacing units: top space, bottom space and 4 for the staff, times the unit
		// size.
		minWidth = (int) ((lineGap + bottom + 4.0f) * StaffConstants.spacingUnit);
	}
	
	public void setNotes(ScaleState scale, int intervals, int octave) {
		// Chained assignment. Semitones times 7/12 in integer steps give a line count: octave 4
		// with step 0 gives 48 * 7 / 12 = 28, and defaultHeight becomes 21.
		defaultHeight = (defaultWidth = (octave * 12 + scale.step) * 7 / 12) - 7;
		
		int prevLine = -1;
		// Each set bit in the 24-bit mask sets one key-signature slot. The slot index is code / 5
		// and the accidental is code % 5 - 2, for example code 17 gives slot 3, accidental 0. A
		// negative sum of accidentals sets instanceCount to 0, otherwise to 1.
		if (keySignatureVisible) {
			keySignatureState.width = 0;
			// interval bits taken into the key signature
			final int keyIntervals = ((intervals & 0x100) == 0 && (intervals & 0x40) != 0) ? 17908817 : 21251345;
			int balance = 0;
			for (int i = 0; i < 24; i++) {
				if ((1 << i & keyIntervals) != 0) {
					final int code = ChordNotes.fingeringIndex(scale.pitch, i);
					final int line = code / 5;
					final NotePosition k = keySignatureState.notes[line];
					final int accidental = code % 5 - 2;
					k.line = accidental;
					balance += accidental;
					
					final StaffSymbol symbol;
					// Only accidentals -2, -1, 1 and 2 get a symbol. Accidental 0 leaves the slot
					// empty and adds no width.
					switch (accidental) {
					case -2:
						symbol = StaffConstants.accidentalStyles[3];
						break;
					case -1:
						symbol = StaffConstants.accidentalStyles[4];
						break;
					case 1:
						symbol = StaffConstants.accidentalStyles[6];
						break;
					case 2:
						symbol = StaffConstants.accidentalStyles[7];
						break;
					default:
						symbol = null;
						break;
					}
					k.symbol = symbol;
					if (symbol != null)
						keySignatureState.width += (float) symbol.width;
					keySignatureState.notes[line] = k;
				}
			}
			StaffMeasure.instanceCount = (balance < 0) ? 0 : 1;
		}
		
		// Seven lines per octave counted from octave 1. Octave 4 gives 21.
		final int octaveLine = (octave - 1) * 7;
		// The layout state is cleared so that repeated calls do not add to the previous notes.
		noteLayout.notes.size = 0;
		noteLayout.padding = 0;
		noteLayout.noteCount = 0;
		for (int i = 0; i < 25; i++) {
			if ((1 << i & intervals) != 0) {
				noteLayout.noteCount++;
				final int code = ChordNotes.fingeringIndex(scale.pitch, i);
				final int line = code / 5;
				final int accidental = code % 5 - 2;
				// notes after the root that fall at or below it go an octave up
				final int shift = (i != 0 && code <= scale.pitch) ? 7 : 0;
				
				final StaffNote note;
				if (keySignatureVisible) {
					// The accidental is dropped (-8) when the key signature already has the same
					// value on that line.
					final int shown = (keySignatureState.notes[line].line == accidental) ? -8 : accidental;
					note = noteLayout.notes.appendSlot(10, shown, line + octaveLine + shift, accidental);
				} else {
					final int shown = (prevLine == line || accidental != 0) ? accidental : -8;
					note = noteLayout.notes.appendSlot(10, shown, octaveLine + line + shift, accidental);
					prevLine = line;
				}
				
				// Padding adds up the widths of the accidental and note symbols that are present.
				if (note.accidental.symbol != null)
					noteLayout.padding += (float) note.accidental.symbol.width;
				if (note.note.symbol != null)
					noteLayout.padding += (float) note.note.symbol.width;
			}
		}
		
		// Does the same as refresh: lays out again, resets the inherited scroller and redraws.
		requestLayout();
		scroller.reset();
		postInvalidateOnAnimation();
	}
	
	public void setScrollPosition(int clef, int shift, boolean update) {
		// Sets the clef and key signature. The view is laid out and redrawn only when update is
		// true.
		noteState.setKeySignature(clef, shift);
		if (update) {
			refresh();
		}
	}
	
	public void refresh() {
		requestLayout();
		scroller.reset();
		postInvalidateOnAnimation();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		
		// Created on demand and recycled on up or cancel.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		
		// a pointer going up is left out of the bounds
		final int upIndex = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
		final int count = event.getPointerCount();
		
		// The bounds start inverted, so any counted pointer replaces them.
		float minX = this.width;
		float minY = this.height;
		float maxX = 0, maxY = 0;
		
		for (int i = 0; i < count; i++) {
			if (upIndex != i) {
				final float x = event.getX(i);
				final float y = event.getY(i);
				
				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				if (y < minY) minY = y;
				if (y > maxY) maxY = y;
			}
		}
		
		boolean scrollMode = false;
		boolean invalidate = false;
		
		switch (action) {
		// On down, a running fling stops. The pointer centre is mapped to unscaled content x, for
		// example (150 + 50) / 0.5 = 400, and tested strictly inside each note's left and right
		// bounds.
		case MotionEvent.ACTION_DOWN: {
			startMinX = lastMinX = minX;
			startMaxX = lastMaxX = maxX;
			
			if (!scroller2.isFinished()) {
	            scroller2.abortAnimation();
	        }
			
			isDragging = false;
			isScaling = false;
			
			StaffNote result = null;
			if (touchEnabled) {
				final float center = 0.5f * (lastMaxX + lastMinX);
				
				final float value = (center + scrollOffset) / scaleFactor;
			
				int notes = noteLayout.notes.size;
				for (int i = 0; i < notes; i++) {
					final StaffNote item = ((StaffNote[]) noteLayout.notes.data)[i];
					if (value > item.left && value < item.right) {
						result = item;
						break;
					}
				}
				
				staffSettings = result;
				
				if (staffSettings != null) {
					staffSettings.isPressed = true;
					if (pressListener != null) {
						int mel = (staffSettings.note.line / 7) * 12;
						int lin = staffSettings.note.line % 7;
						
						mel += (lin > 2) ? (lin * 2 - 1) : (lin * 2);
						mel += staffSettings.accidental.line;
						
						((ScaleDetailsFragment) pressListener).onStaffPressed(staffSettings.note.line + 7, staffSettings.accidental.line, mel + 12);
					}
				}
			}
			invalidate = true;
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			startMinX = lastMinX = minX;
			startMaxX = lastMaxX = maxX;
			invalidate = true;
			scrollMode = true;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// The bounds are reset without the lifted pointer, so the next move does not read the
			// change as a scale or a jump.
			startMinX = lastMinX = minX;
			startMaxX = lastMaxX = maxX;
			
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			final float upVelocity = velocityTracker.getXVelocity(event.getPointerId(upIndex));
			// pointers moving against the lifted one reset the tracker
			for (int i = 0; i < count; i++) {
				if (i != upIndex) {
					if (velocityTracker.getXVelocity(event.getPointerId(i)) * upVelocity < 0) {
						velocityTracker.clear();
						break;
					}
				}
			}
			invalidate = true;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final float distX = maxX - minX;
			// Before scaling or dragging starts, the last bounds are not updated, so diffX
			// measures the spread change since the gesture began.
			final float diffX = distX - (lastMaxX - lastMinX);
			
			final float center1 = 0.5f * (startMinX + startMaxX);
			final float center2 = 0.5f * (minX + maxX);			
			final float diffC = 0.5f * (lastMinX + lastMaxX) - center2;
			final float diffMinX = minX - lastMinX;
			final float diffMaxX = maxX - lastMaxX;
			final float startDistMinX = minX - startMinX;
			final float startDistMaxX = maxX - startMaxX;
			
			if (!isScaling && count > 1 && (diffX * diffX) > touchSlopSquared) {
				isScaling = true;
				scrollMode = true;
			}
			
			if (isScaling && count > 1) {
				if (scaleFactor < minScaleFactor)
					scaleFactor = minScaleFactor;
				else if (scaleFactor > 1)
					scaleFactor = 1;
				
				// Scales only when spreading below 1 or pinching above the minimum. The new factor
				// is the old factor times new spread over old spread: 200 to 220 at 0.8 gives
				// 0.88.
				if (((diffX > 0) ? scaleFactor < 1 : scaleFactor > minScaleFactor)) {					
					final float scaleShiftX = Math.abs(diffX) > 0 ? Math.abs(diffMinX) / Math.abs(diffX) : 0;
					final float prevScaleFactor = scaleFactor;
					scaleFactor = distX / (lastMaxX - lastMinX) * scaleFactor;
					
					if (scaleFactor < minScaleFactor)
						scaleFactor = minScaleFactor;
					else if (scaleFactor > 1)
						scaleFactor = 1;
					
					final float scaledWidth = scaleFactor * contentWidth;
					scaledContentWidth = (int) scaledWidth;
					// Scrolls by the change in scaled width times a ratio built from the pointer
					// positions and current offset over contentWidth.
					scrollByDelta((scaledWidth - prevScaleFactor * contentWidth) *
							((distX * scaleShiftX + minX + diffX + scrollOffset) / contentWidth));
					postInvalidateOnAnimation();
					
					lastMinX = minX;
					lastMaxX = maxX;
					clearSelection();
					invalidate = true;
					scrollMode = true;
				}
			}
			
			if (!isDragging) {
				final int dist = (int) (center2 - center1);
				// Dragging starts once the centre moves past the slop, with one pointer or with
				// both bounds moved the same way since the start.
				if ((count == 1 || (startDistMinX > 0 && startDistMaxX > 0) || (startDistMinX < 0 && startDistMaxX < 0))
						&& (dist * dist) > touchSlopSquared) {
					isDragging = true;
					scrollMode = true;
				}
			}
			
			if (isDragging) {
				boolean scroll = false;
				// Scrolls only when both bounds moved the same way during this step. diffC is the
				// old centre minus the new one, so moving the fingers right scrolls toward 0.
				if (count == 1 || (diffMinX > 0 && diffMaxX > 0) || (diffMinX < 0 && diffMaxX < 0)) {
					scroll = true;
				}
				
				lastMinX = minX;
				lastMaxX = maxX;
				
				if (scroll) {
					scrollByDelta(diffC);					
				}
				
				clearSelection();
				invalidate = true;
				scrollMode = true;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			final VelocityTracker velocityTracker = this.velocityTracker;
			final int pointerId = event.getPointerId(0);
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			final int initialVelocity = (int) (velocityTracker.getXVelocity(pointerId));
			
			if (isDragging && Math.abs(initialVelocity) > minFlingVelocity) {
				final int delta = -initialVelocity;
				final int maxScroll = scaledContentWidth - width;
				final int begin = scrollOffset, end = maxScroll;
				
				// No fling when already at 0 and moving back, or at the limit and moving forward.
				// The fling is bounded to 0..maxScroll.
				if (!((begin <= 0 && delta <= 0) || (begin >= end && delta >= 0))) {
					scroller2.fling(begin, 0, delta, 0, 0, end, 0, 0);
					postInvalidateOnAnimation();
				}
				
				invalidate = true;
			}
			
			if (velocityTracker != null) {
				velocityTracker.recycle();
				this.velocityTracker = null;
			}
			
			isScaling = false;
			isDragging = false;
			
			if (touchEnabled) {
				clearSelection();
				invalidate = true;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			if (touchEnabled) {
				clearSelection();
				invalidate = true;
			}
			
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			
			isScaling = false;
			isDragging = false;
			break;
		}
		}
		
		// Stops the parent from taking over the gesture while this view scrolls or scales.
		if (scrollMode) {
			if (parentView == null)
				parentView = getParent();
			parentView.requestDisallowInterceptTouchEvent(true);
		}
		
		if (invalidate) {
			postInvalidateOnAnimation();
		}
		return true;
	}
	
	@Override
	public void computeScroll() {
		// Redraws keep being posted while either the inherited scroller or the fling is still
		// running.
		boolean scrollMode = scroller.tick();
		
		if (scroller2.computeScrollOffset()) {
			scrollOffset = scroller2.getCurrX();
			scrollTo(scrollOffset, 0);
			scrollMode = true;
		}
		
		if (scrollMode) {
			postInvalidateOnAnimation();
		}
	}
	
	public final void scrollByDelta(float diffX) {
		final int maxScroll = scaledContentWidth - width;
		
		// Returns at once when already at the limit in the direction of movement.
		if (diffX > 0) {
			if (scrollOffset >= maxScroll) {
				return;
			}
		} else if (scrollOffset <= 0) {
			return;
		}
		// Whole pixels move the int field; the fraction carries over to the next call.
		final float total = scrollRemainder + diffX;
		// The cast truncates toward zero: 0.4 + 0.8 gives a step of 1 and leaves 0.2, and -1.3
		// gives a step of -1 and leaves -0.3.
		final int step = (int) total;
		scrollRemainder = total - step;
		scrollOffset += step;
		
		if (scrollOffset < 0) {
			scrollOffset = 0;
		} else if (scrollOffset > maxScroll) {
			scrollOffset = maxScroll;
		}
		
		scrollTo(scrollOffset, 0);
	}
	
	public final void clearSelection() {
		// Unpresses the note and reports zeros to the listener. staffSettings is not cleared, so
		// each later call reports zeros again.
		if (staffSettings != null) {
			staffSettings.isPressed = false;
			if (pressListener != null) {
				((ScaleDetailsFragment) pressListener).onStaffPressed(0, 0, 0);
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {				
		float center = 0.5f * height;
		// Scales about the left edge at mid-height, so all drawing below uses unscaled content
		// coordinates.
		canvas.scale(scaleFactor, scaleFactor, 0, center);
		
		super.onDraw(canvas);
		
		Paint noteListPaint;
		int max = noteLayout.notes.size;
		
		for (int i = 0; i < max; i++) {
			StaffNote staffNote = ((StaffNote[]) noteLayout.notes.data)[i];
			
			noteListPaint = staffNote.isPressed ? accidentalPaint : noteBitmapPaint;
			// The highlight spans the full height, inset by the stroke width when a stroke paint
			// is set.
			if (pressedStrokePaint == null) {
				if (staffNote.isPressed) {
					canvas.drawRect(staffNote.left, 0, staffNote.right, height, pressedFillPaint);
				}
			} else {
				if (staffNote.isPressed) {
					final float offset = pressedStrokePaint.getStrokeWidth();
					canvas.drawRect(staffNote.left, offset, staffNote.right, height - offset, pressedFillPaint);
					canvas.drawRect(staffNote.left, offset, staffNote.right, height - offset, pressedStrokePaint);
				}
			}
			
			final NotePosition accidental = staffNote.accidental;
			if (accidental.symbol != null) {
				float y = accidental.right;
				// While the inherited scroller runs, a changed position whose previous value is
				// positive is interpolated by scroller.value.
				if (scroller.inProgress && accidental.right != accidental.prevRight && accidental.prevRight > 0)
					y = MathUtils.interpolate(1, scroller.value, accidental.right - accidental.prevRight, accidental.right);
				float x = accidental.left;
				if (scroller.inProgress && accidental.left != accidental.prevLeft && accidental.prevLeft > 0)
					x = MathUtils.interpolate(1, scroller.value, accidental.left - accidental.prevLeft, accidental.left);
				final Bitmap bitmap = accidental.symbol.bitmap;
				if (bitmap != null)
					canvas.drawBitmap(bitmap, x, y, noteListPaint);
			}
			
			final NotePosition note = staffNote.note;
			float y = note.right;
			if (scroller.inProgress && note.right != note.prevRight && note.prevRight > 0)
				y = MathUtils.interpolate(1, scroller.value, note.right - note.prevRight, note.right);
			float x = note.left;
			if (scroller.inProgress && note.left != note.prevLeft && note.prevLeft > 0)
				x = MathUtils.interpolate(1, scroller.value, note.left - note.prevLeft, note.left);
			
			// Leger lines step one spacing unit above baseY or below pendingOffset, each centred
			// by half its bitmap height.
			if (staffNote.legerLines > 0) {
				float halfHeight = StaffConstants.accidentalStyles[11].height / 2.0f;
				for (int i1 = 1; i1 <= staffNote.legerLines; i1++) {
					if (StaffConstants.accidentalStyles[11].bitmap != null) {
						if (staffNote.isLegerLinesTop) {
							canvas.drawBitmap(StaffConstants.accidentalStyles[11].bitmap, x, baseY - (i1 * StaffConstants.spacingUnit) - halfHeight, staffLineFilterPaint);
						} else {
							canvas.drawBitmap(StaffConstants.accidentalStyles[11].bitmap, x, (i1 * StaffConstants.spacingUnit) + pendingOffset - halfHeight, staffLineFilterPaint);
						}
					}
				}
			}
			
			final Bitmap bitmap = note.symbol.bitmap;
			if (bitmap != null)
				canvas.drawBitmap(bitmap, x, y, noteListPaint);
		}
	}

	
}
