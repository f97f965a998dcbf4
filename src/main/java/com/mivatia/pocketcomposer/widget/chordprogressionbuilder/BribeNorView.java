/*
 * Draws a horizontally scrolling row of chord cells and turns touch input into selection,
 * insertion, pinch scaling, scrolling, and horizontal or vertical dragging of the selected chords.
 * onTouchEvent drives state fields that the long-press runnable and the fling and snap animations
 * also use. computeScroll advances the scrollers and animators each frame, and drawContent paints
 * unselected chords first, then selected ones shifted by the vertical drag value. sortChords
 * commits chord order and compacts positions into consecutive cells, and applyChord writes a
 * chord's symbol and measured text widths into every selected chord. layoutView is taken from the
 * parent in onMeasure, and most handlers use it, so measuring must happen before they run.
 */
package com.mivatia.pocketcomposer.widget.chordprogressionbuilder;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import java.util.Arrays;

import app.animation2.FloatAnimator;
import app.animation2.Scroller2;

import app.attrs.AttrIds;

import app.chord.Chord;

import app.bravaro.ChordList;
import app.bravaro.ChordTimelineView;
import app.bravaro.NoteText;
import app.bravaro.PaintSet;
import app.bravaro.TimelineChord;
import app.bravaro.TimelineGroove;

import app.notes.NoteNames;

import app.audiopanel.TickLabels;

import app.ui.Interpolator2;

import app.bribenor.AppSettings;
import app.bribenor.BribeNorController;

public class BribeNorView extends ChordTimelineView {

    /**
     * System long-press delay; longPressRunnable is posted with it on ACTION_DOWN and fires only
     * if no movement, extra pointer or lift cancels it first.
     */
    public static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    /**
     * Parent layout, assigned lazily in onMeasure; handlers call notifyHasChords and pushHistory
     * on it without a null check.
     */
    public BribeNorLayoutView layoutView;
    /**
     * Chord under the active pointer, looked up at down and when pointers change; a move or drag
     * starts only when it carries flag bit 2.
     */
    public TimelineChord touchedChord;

    /**
     * Scrolls the content while a dragged chord is held near either viewport edge; computeScroll
     * reads its current value.
     */
    public final Scroller2 edgeScroller;
    /**
     * Runs for 200 ms after sortChords so drawContent can blend each chord from prevPosition to
     * its new position.
     */
    public final FloatAnimator smoothAnimator;

    /**
     * labelPaint2 draws degree labels and counters on unselected chords; secondaryPaint is a copy
     * of it with the other style colour, used on selected chords.
     */
    public Paint labelPaint2, secondaryPaint;
    public int textHeight;
    public int textBaseline;
    /**
     * Radius of the degree-label circle, sized so that the wider of "000" and the text height fits
     * inside it.
     */
    public int labelRadius;
    public int labelDiameter;
    public int labelTextWidth;
    /**
     * Distance above a cell's bottom edge at which the span counter text is drawn.
     */
    public final int tickOffset;

    /**
     * True while longPressRunnable is posted; cancelPendingLongPress removes it and clears the
     * flag.
     */
    public boolean longPressPending;
    /**
     * Set when a vertical release starts animateFling; onFinish commits the change only while it
     * is true.
     */
    public boolean snapPending;
    /**
     * Selects the horizontal branch of the chord-move code; set together with chordMoving.
     */
    public boolean horizontalDragging;
    /**
     * Allows chord dragging in ACTION_MOVE; set by a long press or by inserting a chord, cleared
     * by clearSelection and onFinish.
     */
    public boolean touchActive = false;
    /**
     * True when the down landed on an already active chord or a long press fired; one-finger moves
     * then skip the scroll and pinch checks.
     */
    public boolean selectedTouch = false;
    public boolean chordMoving = false;
    public boolean verticalMoving = false;
    /**
     * Distance from the dragged chord's left edge to the finger in content coordinates, so the
     * chord keeps its grab point while it moves.
     */
    public float dragOffsetX;
    /**
     * Cell position the horizontal drag last moved from; each move applies only the change since
     * this value.
     */
    public float dragStartPosition;
    /**
     * Touches whose y is above this value count as taps outside the row.
     */
    public int topOffset;
    public boolean clearOnOutsideTap;
    /**
     * Degree, span count, root and octave of the last selected chord; insertChord copies them into
     * new chords.
     */
    public int lastDegree;
    public int lastLabelIndex;
    public byte lastColorIndex;
    public byte lastStyle;

    /**
     * Sets the defaults for inherited chord attributes, binds the chord list of the current groove
     * (or the fallback selection model when none is current), and derives label metrics from the
     * styled text paint.
     */
    public BribeNorView(Context context, AttributeSet attr) {
        super(context, attr, 0);
        lastDegree = 0;
        lastLabelIndex = 3;
        lastColorIndex = -1;
        lastStyle = -1;
        topOffset = 0;
        clearOnOutsideTap = true;
        final TypedArray a =
                context.obtainStyledAttributes(attr, AttrIds.progressionChord, R.attr.progressionChordStyle, 0);

        // currentItem may be null when no groove exists; beatMapper then falls back to
        // selectionModel, as in setChordList.
        TimelineGroove bounds = (TimelineGroove) AppSettings.instance.soundPool.currentItem();
        beatMapper = bounds != null ? bounds.chords : selectionModel;

        smoothAnimator = new FloatAnimator(200);
        final Resources res = context.getResources();

        edgeScroller = new Scroller2(res.getDimensionPixelSize(R.dimen.groove_min_jump), res.getDimensionPixelSize(R.dimen.groove_max_jump), res.getDimensionPixelSize(R.dimen.groove_edge_size));

        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        labelPaint2 = new Paint(1);
        labelPaint2.setColor(a.getColor(1, 0));
        labelPaint2.setTextSize(res.getDimensionPixelSize(R.dimen.timeline_extra_text_size));
        labelPaint2.setTextAlign(Paint.Align.CENTER);

        // Absolute difference between the text's extent above the baseline (-ascent) and below it
        // (descent); half of it, rounded, becomes the vertical offset that centres label text on
        // the circle's centre.
        textHeight = (int) Math.abs(-labelPaint2.ascent() - labelPaint2.descent());
        textBaseline = (int) (textHeight * 0.5f + 0.5f);
        // Example: if "000" measures 30 px and textHeight is 24, the radius is (int)(30 * 0.5 +
        // 0.5) = 15 and the diameter 30.
        labelRadius = (int) (Math.max(labelPaint2.measureText("000"), textHeight) * 0.5f + 0.5f);
        labelDiameter = labelRadius << 1;
        // Reserved width for a span counter; drawContent shows counters only when a cell is wider
        // than this.
        labelTextWidth = (int) labelPaint2.measureText("00/00");

        secondaryPaint = new Paint(labelPaint2);
        secondaryPaint.setColor(a.getColor(0, 0));
        setHapticFeedbackEnabled(true);
        tickOffset = res.getDimensionPixelSize(R.dimen.timeline_tick_offset);
        // Caps the tappable cell range in ACTION_UP and matches the 64-cell cap on content width
        // in updateLayout.
        visibleCellCount = 64;

        a.recycle();
    }

    /**
     * Ends a gesture: besides the base reset, it cancels a pending long press, stops edge
     * scrolling and clears the chord and drag flags, so the next ACTION_DOWN starts from a neutral
     * state.
     */
    @Override
    public void resetTouchState() {
        super.resetTouchState();
        if (longPressPending) {
            cancelPendingLongPress();
        }
        edgeScroller.active = false;
        horizontalDragging = false;
        touchedChord = null;
        chordMoving = false;
        verticalMoving = false;
        dragStartPosition = 0;
    }

    /**
     * Handles all touch phases and always reports the event as consumed, except for an ACTION_DOWN
     * above topOffset, which returns false so the rest of that gesture is not delivered here.
     * Across the handlers, lastX/downX hold the leftmost pointer x and lastY/downY hold the
     * rightmost pointer x, while spanStartX and spanStartY hold y values of the active pointer.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent evt) {
        final int action = evt.getActionMasked();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(evt);

        // A lifting pointer is still reported in the event, so its index is skipped when computing
        // the extremes; otherwise the span would include a finger that is leaving.
        final boolean isPointerUp = (action == MotionEvent.ACTION_POINTER_UP);
        final int skipIndex = isPointerUp ? evt.getActionIndex() : -1;

        // minX starts at the viewport width and maxX at 0, so with one pointer both end up at that
        // pointer's x.
        float minX = viewportWidth;
        float maxX = 0;
        final int n = evt.getPointerCount();

        for (int i = 0; i < n; i++) {
            if (skipIndex == i) {
                continue;
            }
            final float x = evt.getX(i);
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
        }

        boolean handled = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastX = minX;
                downX = minX;
                lastY = maxX;
                downY = maxX;

                // A touch that lands while a fling is running stops it and keeps the parent from
                // taking the gesture; the flag is then cleared again, so the catch itself is not a
                // drag.
                isTouchDragging = !(scroller.isFinished());
                if (isTouchDragging) {
                    disallowParentIntercept();
                }
                if (!(scroller.isFinished())) {
                    scroller.abortAnimation();
                }
                isTouchDragging = (isFlinging = false);
                final float x = evt.getX();
                final float y = evt.getY();
                // Taps above the row clear the selection only when clearOnOutsideTap is set; in
                // every case the gesture is refused.
                if (y < topOffset) {
                    if (clearOnOutsideTap) {
                        clearSelection(true);
                        postInvalidateOnAnimation();
                    }
                    return false;
                }

                final BribeNorLayoutView layout = layoutView;

                // Leaving the groove editor: if grooves were selected there, that editor is
                // refreshed and the parent is told about the chord state before chord handling
                // starts.
                if (layout.grooves.selectedCount > 0) {
                    layout.grooveLayout.updateEditor(false);
                    layout.notifyHasChords();
                    layout.grooveLayout.postInvalidateOnAnimation();
                }
                // lastSpan records the down x for tap and drag maths; spanStartX and spanStartY
                // both record the down y, one as the vertical drag base and one as the release
                // reference.
                lastSpan = x;
                spanStartX = y;
                spanStartY = y;
                // isPanning marks a candidate tap; any slop-sized move, drag, pinch or extra
                // pointer clears it before ACTION_UP.
                isPanning = true;
                activePointerId = evt.getPointerId(0);

                final int idx = positionToIndex(x);
                final boolean valid = idx > -1;

                // A long press is possible only over a real cell; positionToIndex returns -1
                // elsewhere.
                isLongPressPending = valid;
                if (valid) {
                    touchedChord = chordAt(lastSpan);
                    if (touchedChord != null && ((touchedChord.flags & 2) == 2)) {
                        disallowParentIntercept();
                    }
                } else {
                    touchedChord = null;
                }

                // Touching a chord that is already active skips the long press, since the chord is
                // already selected.
                selectedTouch = beatMapper.isActive(idx);
                if ((isLongPressPending && !selectedTouch)) {
                    postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT);
                    longPressPending = true;
                }
            } break;
            case MotionEvent.ACTION_UP: {
                boolean flung = false;
                // Releasing a horizontal chord drag commits the moved positions through
                // sortChords, which also consumes the flag bit 8 marks set during the move.
                if (chordMoving) {
                    sortChords();
                    isPanning = false;
                    isLongPressPending = false;
                } else if (isTouchDragging || verticalMoving) {
                    final VelocityTracker tr = velocityTracker;
                    final int pointerId = evt.getPointerId(0);
                    // Velocities are in pixels per second, capped at maxFlingVelocity; a
                    // horizontal fling starts with the negated x velocity.
                    tr.computeCurrentVelocity(1000, maxFlingVelocity);
                    if (!verticalMoving) {
                        final int initialVelocity = (int) tr.getXVelocity(pointerId);
                        if (Math.abs(initialVelocity) > minFlingVelocity) {
                            startFling(-initialVelocity);
                            flung = true;
                        }
                    } else {
                        // Vertical release: deltaY is the total drag since down, and r = rowTop -
                        // deltaY is passed to animateFling as the base of the reverse target.
                        float deltaY = evt.getY(evt.findPointerIndex(activePointerId)) - spanStartY;
                        float distanceDragged = Math.abs(deltaY);
                        int r = (int) (rowTop - deltaY);
                        // A drag beyond half the view height snaps in the drag direction
                        // regardless of speed; for a 300 px view that is any drag over 150 px.
                        if (distanceDragged > (labelBoxHeight >> 1)) {
                            snapPending = true;
                            animateFling(deltaY < 0, chordHeight, r);
                        } else {
                            float velocity = (int) tr.getYVelocity(pointerId);
                            final int chordItemsHeight = labelBoxHeight;
                            // While the vertical offset animation is still running, a slow release
                            // does nothing, so it is not restarted.
                            final boolean isOk = !chordRenderer.isInProgress();
                            if (isOk) {
                                if (Math.abs(velocity) > 10) {
                                    snapPending = true;
                                    animateFling(velocity < 0, chordItemsHeight, r);
                                } else {
                                    snapPending = false;
                                    // Too slow to snap, so the selected row animates back to zero
                                    // offset over 120 ms, with snapPending false so onFinish
                                    // commits nothing.
                                    smoothScrollTo(0, 120);
                                }
                            }
                        }
                    }

                    isPanning = false;
                    isLongPressPending = false;
                }

                // Still a tap: it inserts, toggles or extends the selection depending on what lies
                // under the finger.
                if (isPanning) {
                    int tapX = (int) evt.getX();
                    if (!chordRenderer.isInProgress()) {
                        // Cell index under the tap, truncated toward zero. Example: scrollX 100,
                        // tapX 250, gridOffset 30 and pixelsPerBeat 80 give (100 + 250 - 30) / 80
                        // = 4.
                        float cell = (int) ((scrollX + tapX - gridOffset) / pixelsPerBeat);
                        if (cell < 0 || cell > visibleCellCount) {
                            clearSelection(true);
                        } else {
                            int index = beatMapper.indexAtX(cell);
                            // Empty cell: the selection is cleared, a history entry is pushed
                            // first, and a copy of the template chord is inserted at that cell,
                            // clamped to at least 0.
                            if (index == -1) {
                                clearSelection(false);
                                layoutView.pushHistory();
                                int position = (int) ((tapX + scrollX - gridOffset) / pixelsPerBeat);
                                insertChord(gestureDetector, position >= 0 ? position : 0);
                            } else if (beatMapper.isActive(index)) {
                                beatMapper.cursor = -1;
                                beatMapper.deselect(index);
                                if ((touchedChord.flags & 2) != 2) {
                                    touchedChord = beatMapper.findSelected();
                                }
                                layoutView.notifyHasChords();
                            } else if (beatMapper.selectedCount <= 0) {
                                clearSelection(false);
                                selectChord((TimelineChord) beatMapper.get(index), index, true, true);
                            } else {
                                beatMapper.anchorIndex = index;
                                beatMapper.select(index);
                                selectChord((TimelineChord) beatMapper.get(index), index, false, false);
                                layoutView.notifyHasChords();
                            }
                        }
                        postInvalidateOnAnimation();
                    }
                }
                // Every release ends in resetTouchState; only the fling path falls through to the
                // redraw below, and both paths return true.
                resetTouchState();
                if (!flung) {
                    return true;
                }
            } break;

            // A second finger rules out a tap and a long press; touchedChord is looked up again at
            // the original down x.
            case MotionEvent.ACTION_POINTER_DOWN: {
                lastX = minX;
                downX = minX;
                lastY = maxX;
                downY = maxX;
                touchedChord = chordAt(lastSpan);
                disallowParentIntercept();
                if (longPressPending) {
                    cancelPendingLongPress();
                }
                isPanning = false;
                isLongPressPending = false;
            } break;

            // Lifting a finger re-bases the span extremes, and if the active pointer lifted,
            // tracking moves to another one (index 1 or 0) with its position as the new drag base.
            case MotionEvent.ACTION_POINTER_UP: {
                lastX = minX;
                downX = minX;
                lastY = maxX;
                downY = maxX;
                if (longPressPending) {
                    cancelPendingLongPress();
                }
                final int upIndex = evt.getActionIndex();
                final int upId = evt.getPointerId(upIndex);
                if (upId == activePointerId) {
                    final int newIndex = upIndex == 0 ? 1 : 0;
                    //noinspection SuspiciousNameCombination
                    lastSpan = evt.getX(newIndex);
                    spanStartY = spanStartX = evt.getY(newIndex);
                    touchedChord = chordAt(lastSpan);
                    activePointerId = evt.getPointerId(newIndex);
                }
                // If any remaining pointer moves in the opposite x direction to the one lifted,
                // the tracker is cleared, so a released pinch does not turn into a fling.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int n1 = evt.getPointerId(skipIndex);
                final float firstVel = velocityTracker.getXVelocity(n1);
                for (int i = 0; i < n; i++) {
                    if (i == skipIndex) {
                        continue;
                    }
                    int id = evt.getPointerId(i);
                    if (velocityTracker.getXVelocity(id) * firstVel < 0) {
                        velocityTracker.clear();
                        break;
                    }
                }
            } break;

            case MotionEvent.ACTION_MOVE: {
                // Scroll and pinch detection runs unless a chord drag is under way or a single
                // finger rests on an already active chord.
                if (!chordMoving && !verticalMoving && (!selectedTouch || n != 1)) {
                    // scrollFactor is the change in distance between the outer pointers since
                    // downX/downY were last set. Example: from 100..300 to 80..340 the span grows
                    // from 200 to 260, giving 60.
                    final float diffSpan = maxX - minX;
                    final float scrollFactor = diffSpan - (downY - downX);
                    final float currentSpanX = (minX + maxX) * 0.5f;
                    // spanX is the previous midpoint minus the current one; moving the midpoint
                    // from 200 to 180 passes 20 to scrollContent.
                    final float spanX = (downX + downY) * 0.5f - currentSpanX;
                    // Midpoint movement since lastX/lastY, which are set only on down and pointer
                    // changes, squared for comparison with touchSlopSquared.
                    final int deltaSum = (int) (currentSpanX - (lastX + lastY) * 0.5f);
                    final int deltaSquared = deltaSum * deltaSum;
                    final float currentDiffX = minX - downX;
                    final float currentDiffY = maxX - downY;
                    final float lastDiffX2 = minX - lastX;
                    final float lastDiffY2 = maxX - lastY;

                    // Span change past the slop switches into pinch mode, which reuses isFlinging
                    // as its flag and ends tap, long-press and chord-move candidates.
                    if (!isFlinging && n > 1 && scrollFactor * scrollFactor > touchSlopSquared) {
                        disallowParentIntercept();
                        isFlinging = true;
                        isPanning = false;
                        isLongPressPending = false;
                        horizontalDragging = false;
                        selectedTouch = false;
                        chordMoving = false;
                        if (longPressPending) {
                            cancelPendingLongPress();
                        }
                    }

                    // When scaleGrid accepts the change, the extremes are re-based so the next
                    // move scales relative to this one.
                    if (isFlinging && n > 1 && scaleGrid(scrollFactor, downX, minX, downY, maxX)) {
                        downX = minX;
                        downY = maxX;
                        disallowParentIntercept();
                        handled = true;
                    }

                    // pointers moving the same way start a scroll
                    if (!(isTouchDragging) && (n == 1 || (lastDiffX2 > 0 && lastDiffY2 > 0) || (lastDiffX2 < 0 && lastDiffY2 < 0))
                            && deltaSquared > touchSlopSquared) {
                        isTouchDragging = true;
                        isPanning = false;
                        isLongPressPending = false;
                        disallowParentIntercept();
                        horizontalDragging = false;
                        selectedTouch = false;
                        chordMoving = false;
                        if (longPressPending) {
                            cancelPendingLongPress();
                        }
                    }

                    // downX/downY are re-based on every scrolling move, so spanX is an incremental
                    // midpoint change; when the pointers diverge, the scroll is skipped for that
                    // move.
                    if (isTouchDragging) {
                        final boolean sameDirection = n == 1 || (currentDiffX > 0 && currentDiffY > 0) || (currentDiffX < 0 && currentDiffY < 0);
                        downX = minX;
                        downY = maxX;
                        if (sameDirection) {
                            handled |= scrollContent(spanX);
                        }
                        disallowParentIntercept();
                    }
                }

                // Vertical movement of the active pointer beyond the slop cancels the tap, even
                // while scrolling.
                int spanIndex = evt.findPointerIndex(activePointerId);
                final float currentY = evt.getY(spanIndex);
                final float verticalDistance = Math.abs(currentY - spanStartY);
                if (verticalDistance > touchSlop) {
                    isPanning = false;
                }

                // Chord dragging needs an active selection (touchActive) and no pinch or scroll in
                // progress.
                if (touchActive && !isFlinging && !isTouchDragging) {
                    final float currentX = evt.getX(spanIndex);
                    final float spanDistance = Math.abs(currentX - lastSpan);

                    if (!(chordMoving) && !(verticalMoving)) {
                        // Only a touch that starts on a selected chord (flag bit 2) can move
                        // chords; other touches just stop being taps once they pass the slop.
                        final boolean hasFlag = touchedChord != null && (touchedChord.flags & 2) == 2;
                        if (isLongPressPending) {
                            if (hasFlag) {
                                disallowParentIntercept();
                            }
                        }
                        if (spanDistance > touchSlop || verticalDistance > touchSlop) {
                            if (longPressPending) {
                                cancelPendingLongPress();
                            }
                            if (hasFlag) {
                                // The dominant axis at the first slop crossing fixes the drag type
                                // for the rest of the gesture.
                                if (spanDistance > verticalDistance) {
                                    // start moving the selected chords horizontally
                                    dragStartPosition = touchedChord.position;
                                    chordMoving = true;
                                    final float chordStart = (dragStartPosition * pixelsPerBeat) + gridOffset;
                                    // Example: a chord at cell 3 with pixelsPerBeat 80 and
                                    // gridOffset 30 starts at 270; a down at x 290 with scrollX 0
                                    // gives dragOffsetX 20.
                                    dragOffsetX = lastSpan + scrollX - chordStart;
                                    horizontalDragging = true;
                                    handled = true;
                                } else if (currentY - spanStartY != 0) {
                                    // start moving the selected chords vertically
                                    verticalMoving = true;
                                    handled = true;
                                }
                            }
                            isPanning = false;
                        }
                    } else {
                        disallowParentIntercept();
                    }

                    if (chordMoving) {
                        boolean moveChord = false;
                        if (touchedChord != null) {
                            if (horizontalDragging) {
                                // Cell under the chord's dragged left edge, truncated toward zero;
                                // negative results skip this move.
                                float newPositionX = (int) (((int) (currentX - dragOffsetX) + scrollX - gridOffset) / pixelsPerBeat);
                                if (!(newPositionX < 0)) {
                                    // Selected chords are laid out as one consecutive block: the
                                    // first selected chord in list order moves by the change,
                                    // clamped so it stays at or above 0, and each later one takes
                                    // the next cell. Example: selected chords at 2 and 3 dragged
                                    // by +3 land at 5 and 6.
                                    float changeInPosition = newPositionX - dragStartPosition;
                                    boolean first = true;
                                    int next = 0;
                                    int start = 0;
                                    for (int index = 0; index < beatMapper.visibleCount; index++) {
                                        final TimelineChord roll = (TimelineChord) beatMapper.elements[index];
                                        final int flag = roll.flags;
                                        if ((flag & 2) == 2) {
                                            if (first) {
                                                final int position = roll.position;
                                                final float moved = position + changeInPosition;
                                                if (moved < 0) {
                                                    changeInPosition = -position;
                                                }
                                                // Every selected chord gets endPosition equal to the
                                                // block start and flag bit 8; sortChords then places
                                                // the whole block at that position, ahead of an
                                                // unselected chord already there.
                                                start = (int) (position + changeInPosition);
                                                roll.position = start;
                                                first = false;
                                                next = start;
                                                roll.flags = flag | 8;
                                                roll.endPosition = start;
                                            } else {
                                                next++;
                                                roll.position = next;
                                                roll.flags = flag | 8;
                                                roll.endPosition = start;
                                            }
                                        }
                                    }
                                    // The new cell becomes the base, so the next move adds only
                                    // its own change.
                                    dragStartPosition = newPositionX;
                                    moveChord = true;
                                }
                            } else {
                                moveChord = true;
                            }
                        }
                        // While a chord is being moved, keeping the finger near either edge
                        // scrolls toward 0 or the maximum scroll; elsewhere edge scrolling stops.
                        if (moveChord) {
                            final int maxAmplitude = (int) (contentWidth - viewportWidth);
                            if (touchedChord != null) {
                                if (edgeScroller.isBeyondLower(currentX)) {
                                    edgeScroller.startScroll(scrollX, 0);
                                } else if (edgeScroller.isBeyondUpper(currentX, viewportWidth)) {
                                    edgeScroller.startScroll(scrollX, maxAmplitude);
                                } else {
                                    edgeScroller.active = false;
                                }
                            }
                            handled = true;
                            // Leaving the switch here skips the vertical step and the early
                            // return, so the moved chords are always redrawn.
                            break;
                        }
                    }

                    // Vertical drag adds the y change since the last move to the shared offset,
                    // which drawContent applies to the selected chords; spanStartX holds the last
                    // y.
                    if (verticalMoving) {
                        if (touchedChord != null) {
                            chordRenderer.value = (int) (currentY - spanStartX + chordRenderer.value);
                            spanStartX = currentY;
                            handled = true;
                        }
                    }
                }

                // Moves that changed nothing return without requesting a redraw.
                if (!handled) {
                    return true;
                }
            } break;

            case MotionEvent.ACTION_CANCEL: {
                resetTouchState();
                return true;
            }
            default: {
                return true;
            }
        }
        postInvalidateOnAnimation();
        return true;
    }

    /**
     * Scrolls only as far as needed to bring the chord's cell fully into view. Example:
     * pixelsPerBeat 80, gridOffset 30, position 10 gives a cell from 830 to 910; with scrollX 0,
     * viewport 800 and trailing padding 20 the visible end is 780, so it scrolls by 130.
     */
    public void scrollToChord(TimelineChord chord) {
        if (chord == null) {
            return;
        }
        float right;
        final float left = (chord.position * pixelsPerBeat) + gridOffset;
        final int startEdge = scrollX + gridOffset;
        final float rightEdge = left + pixelsPerBeat;
        final int endEdge = scrollX + viewportWidth - trailingPadding;

        final float deltaStart = left - startEdge;
        final float deltaEnd = rightEdge - endEdge;

        if (deltaStart < 0) {
            right = deltaStart;
        } else if (deltaEnd > 0) {
            right = deltaEnd;
        } else {
            return;
        }

        scroller.startScroll(scrollX, 0, (int) right, 0);
    }

    /**
     * Animates the vertical offset of the selected chords from its current value to target over
     * duration ms; touchedChord is cleared so no drag continues during the animation.
     */
    public final void smoothScrollTo(final int target, final int duration) {
        touchedChord = null;
        chordRenderer.endValue = target;
        chordRenderer.setDuration(duration);
        chordRenderer.startValue = chordRenderer.value;
        chordRenderer.fraction = 0;
        chordRenderer.progress = 0;
        chordRenderer.running = true;
        postInvalidateOnAnimation();
    }

    /**
     * Commits chord order and compacts positions: chords with flag bit 8 first take their pending
     * endPosition, the list is sorted, and each chord before the first one with flag bit 1 is
     * renumbered to consecutive cells from 0. Example: unselected chords at 0, 1 and 3 become 0, 1
     * and 2, with prevPosition 0, 0 and 1.
     */
    public void sortChords() {
        int i, j, n, h, s, e;
        for (i = 0; i < beatMapper.size; i++) {
            final TimelineChord chord = (TimelineChord) beatMapper.elements[i];
            h = chord.flags;
            // The dragged position is kept in prevPosition before the pending end position
            // replaces it, so the offset computed below starts from where the chord was dragged.
            if ((h & 8) == 8) {
                chord.prevPosition = chord.position;
                chord.position = chord.endPosition;
            }
            s = (h & 1);
            e = (chord.position << 12);
            n = (h & 2);
            // sort key: hidden flag, position, selection, original index
            chord.orderBits = (s << 30) | (e | (n ^ 2) << 10) | i;
        }
        // Arrays.sort on an Object range uses the elements' Comparable ordering.
        Arrays.sort(beatMapper.elements, 0, beatMapper.size);
        beatMapper.selectedCount = 0;
        int k = 0;
        for (i = 0; i < beatMapper.size; i++) {
            final TimelineChord chord = (TimelineChord) beatMapper.elements[i];
            // Counting stops at the first chord with flag bit 1; that index becomes visibleCount,
            // so those chords are neither drawn nor hit-tested.
            if ((chord.flags & 1) == 1) {
                break;
            }
            // Flag bit 16 is turned into a selected chord (bit 2) that also becomes the anchor at
            // its new index.
            if ((chord.flags & 16) == 16) {
                chord.flags &= ~16;
                beatMapper.anchorIndex = i;
                chord.flags |= 2;
            }

            if ((chord.flags & 8) == 8) {
                chord.flags &= ~8;
                j = chord.prevPosition;
            } else {
                j = chord.position;
            }
            // prevPosition becomes the old position minus the new cell; drawContent blends it
            // toward the new position while smoothAnimator runs.
            chord.prevPosition = j - k;
            if ((chord.flags & 2) == 2) {
                beatMapper.selectedCount++;
            }
            chord.position = k;
            k++;
        }
        // Once chords are selected, the single-chord cursor is dropped.
        beatMapper.visibleCount = i;
        if (beatMapper.selectedCount > 0) {
            beatMapper.cursor = -1;
        }
        updateLayout();
        smoothAnimator.reset();
        postInvalidateOnAnimation();
    }

    /**
     * Commits a vertical snap only when snapPending was set by animateFling: it pushes history,
     * resets the active state, re-sorts and reselects the cursor chord. The offset animation is
     * always reset afterwards.
     */
    @Override
    public void onFinish() {
        // The cursor is read before sortChords, which sets it to -1 whenever any chord stays
        // selected.
        final int newCursor = beatMapper.cursor;
        if (snapPending) {
            layoutView.pushHistory();
            beatMapper.resetActive();
            sortChords();
            touchActive = false;
            if (newCursor >= 0) {
                final int idx = beatMapper.clampCursor(newCursor);
                selectChord((TimelineChord) beatMapper.get(idx), idx, true, false);
            }
            layoutView.notifyHasChords();
        }
        chordRenderer.reset();
    }

    /**
     * Content width covers the visible chords plus 4 spare cells, capped at 64 cells. Example: 10
     * chords at 80 px per beat give 14 * 80 = 1120 px; content narrower than the viewport resets
     * the scroll to 0.
     */
    @Override
    public void updateLayout() {
        final int s = beatMapper.visibleCount + 4;
        if ((contentWidth = (int) (pixelsPerBeat * (s > 64 ? 64 : s) + 0.5f)) < viewportWidth) {
            scrollX = 0;
            scrollTo(0, 0);
        }
    }

    /**
     * Advances the three animators each frame; a running fling scroller sets scrollX, and
     * otherwise an active edge scroller does. Another frame is requested only while something
     * changed.
     */
    @Override
    public void computeScroll() {
        boolean redraw = false;
        redraw |= chordRenderer.tick();
        redraw |= edgeScroller.advance();
        redraw |= smoothAnimator.tick();

        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            final int x = scrollX;
            scrollTo(x, 0);
            redraw = true;
        } else if (edgeScroller.active) {
            final int x = scrollX = edgeScroller.current;
            if (edgeScroller.overEdge) {
                int step = edgeScroller.step;
                int direction = edgeScroller.direction;
            } else {
                edgeScroller.overEdge = true;
            }
            scrollTo(x, 0);
        }

        if (redraw) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Draws two passes so the selected chords lie above the rest, and records the one chord whose
     * text does not fit (the cursor chord among unselected, the anchor among selected) so
     * drawChordLabel draws its label last, on top of all cells.
     */
    @Override
    public void drawContent(Canvas c) {
        final int scrollRight = viewportWidth + scrollX;
        // Degree circles are drawn only when the circle fits inside a cell and repeat labels are
        // enabled; counters only when "00/00" fits and ticks are enabled.
        final boolean drawLabels = labelRadius << 1 < pixelsPerBeat && layoutView.repeatVisible;
        final boolean drawCounters = labelTextWidth < pixelsPerBeat && layoutView.tickVisible;
        final int counterY = rowBottom - tickOffset;
        boolean noTracks = true;
        boolean chordCell = false;
        int labelTop = 0, labelX = 0, labelWidth = 0;
        NoteText currentChord = null;

        // Scans up to 5 instrument tracks and 6 styles each, stopping a track's scan at a null
        // entry and the whole scan at the first non-null style; finding none makes every chord use
        // colour scheme 7.
        if (AudioEngine.trackManager.instrumentTracks != null) {
            track_check:
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 6; j++) {
                    if (AudioEngine.trackManager.instrumentTracks[i] == null) {
                        break;
                    }
                    if (AudioEngine.trackManager.instrumentTracks[i].styles[j] != null) {
                        noTracks = false;
                        break track_check;
                    }
                }
            }
        }

        // unselected chords
        for (int index = 0; index < beatMapper.visibleCount; index++) {
            final TimelineChord chord = (TimelineChord) beatMapper.elements[index];
            if ((chord.flags & 2) == 2) {
                continue;
            }

            // A chord keeps the default scheme unless the low byte of one of its first five
            // channel masks is non-zero.
            boolean defaultColor = true;
            if (!noTracks) {
                final long[] masks = chord.shape.channel.cells;
                if ((masks[0] & 0xffL | masks[1] & 0xffL | masks[2] & 0xffL | masks[3] & 0xffL | masks[4] & 0xffL) != 0L) {
                    defaultColor = false;
                }
            }
            // During the reorder animation, x comes from blending prevPosition and position;
            // otherwise it is the cell index.
            final float col = smoothAnimator.isInProgress()
                    ? Interpolator2.blend(1f, smoothAnimator.value, chord.prevPosition, chord.position)
                    : chord.position;
            final float left = col * pixelsPerBeat + gridOffset;
            final float right = pixelsPerBeat + left;
            // Cells entirely outside the visible range are skipped.
            if (right < this.scrollX || left > scrollRight) {
                continue;
            }

            final NoteText txt = mode == 0 ? chord.noteText : chord.romanText;
            final int cursor = beatMapper.cursor;
            // The cursor chord is filled with dotPaint and gets an indicator bar under the row;
            // other chords use fillPaint.
            final PaintSet paints = chordColorSchemes[defaultColor ? 7 : chord.shape.theme];
            final Paint labelFormatBg = index != cursor ? paints.fillPaint : paints.dotPaint;

            tempRect.left = left;
            tempRect.right = right - 1;

            if (index == beatMapper.cursor) {
                tempRect.top = rowBottom + selectedIndicatorGap;
                tempRect.bottom = tempRect.top + selectedIndicatorHeight;
                c.drawRoundRect(tempRect, selectedIndicatorRounding, selectedIndicatorRounding, labelFormatBg);
            }
            tempRect.top = rowTop;
            tempRect.bottom = rowBottom;
            final float textPadding = chordTextPaddingLeft << 1;
            final float textY = minimumGridHeight;

            c.drawRoundRect(tempRect, chordCornerRadius, chordCornerRadius, labelFormatBg);
            // The circle is centred on the cell's top-right corner, which is why onLayout places
            // rowTop labelRadius below the top padding; labelTop is the same for every chord in a
            // frame because drawLabels does not change within it.
            if (drawLabels) {
                final float x = tempRect.right - labelRadius;
                c.drawCircle(x, tempRect.top, labelRadius, labelFormatBg);
                // Degree names are indexed with activeIndex + 1, so an activeIndex of -1 reads
                // entry 0.
                c.drawText(NoteNames.names[chord.activeIndex + 1], x, tempRect.top + textBaseline, labelPaint2);
                labelTop = rowTop - labelRadius;
            } else {
                labelTop = rowTop;
            }

            if (drawCounters) {
                final float spX = tempRect.right - labelTextWidth * 0.5f;
                c.drawText(TickLabels.NAMES[chord.spanCount], spX, counterY, labelPaint2);
            }

            final float textX = chordTextPaddingLeft + left;
            final float width = right - left;
            final float txtW = width - textPadding;
            // Chords with a zero voicingCode get no text; otherwise the text is drawn if its
            // measured width, stored in index by applyChord, fits the padded cell width, else the
            // ellipsis is drawn if that fits.
            if (chord.shape.voicingCode != 0L) {
                if (txt != null && txtW > txt.index) {
                    c.drawText(txt, 0, txt.length, textX, textY, chordTextPaint);
                } else {
                    if (txtW > ellipsisBuffer.index) {
                        c.drawText(ellipsisBuffer, 0, ellipsisBuffer.length, textX, textY, chordTextPaint);
                    }
                    if (index == beatMapper.cursor) {
                        labelWidth = txt.index;
                        labelX = (int) (width * 0.5f + left);
                        chordCell = true;
                        currentChord = txt;
                    }
                }
            }
        }

        // selected chords, drawn on top and shifted by the vertical drag
        for (int k = 0; k < beatMapper.visibleCount; k++) {
            final TimelineChord chord = (TimelineChord) beatMapper.elements[k];
            if ((chord.flags & 2) == 2) {
                boolean defaultColor = true;
                if (!noTracks) {
                    final long[] masks = chord.shape.channel.cells;
                    defaultColor = (masks[0] & 0xffL | masks[1] & 0xffL | masks[2] & 0xffL | masks[3] & 0xffL | masks[4] & 0xffL) == 0L;
                }
                final float col = smoothAnimator.isInProgress()
                        ? Interpolator2.blend(1f, smoothAnimator.value, chord.prevPosition, chord.position)
                        : chord.position;
                final float left = col * pixelsPerBeat + gridOffset;
                final float right = pixelsPerBeat + left;
                if (right < this.scrollX || left > scrollRight) {
                    continue;
                }

                final NoteText txt = mode == 0 ? chord.noteText : chord.romanText;
                // chordRenderer.value is the vertical drag or snap offset, moving the selected
                // cells, their text and labels together.
                final int offset = chordRenderer.value;
                tempRect.top = rowTop - (selectedExpand << 1) + strokeHalfWidth + offset;
                tempRect.bottom = rowBottom - strokeHalfWidth + offset;
                tempRect.left = left + strokeHalfWidth;
                tempRect.right = right - 1 - strokeHalfWidth;
                final float textPadding = chordTextPaddingLeft << 1;
                final float textY = minimumGridHeight + offset;

                // Each selected cell is filled with gridLinePaint and then outlined with the
                // scheme's stroke paint.
                c.drawRoundRect(tempRect, chordCornerRadius, chordCornerRadius, gridLinePaint);
                final PaintSet paints = chordColorSchemes[defaultColor ? 7 : chord.shape.theme];
                c.drawRoundRect(tempRect, chordCornerRadius, chordCornerRadius, paints.strokePaint);

                if (drawLabels) {
                    final float x = tempRect.right - labelRadius;
                    c.drawCircle(x, tempRect.top, labelRadius, gridLinePaint);
                    c.drawText(NoteNames.names[chord.activeIndex + 1], x, tempRect.top + textBaseline, secondaryPaint);
                    labelTop = rowTop - labelRadius;
                } else {
                    labelTop = rowTop;
                }

                // The counter sits in its own rounded box at the cell's bottom-right corner, sized
                // labelTextWidth by labelDiameter.
                if (drawCounters) {
                    final float bottom = tempRect.bottom;
                    final int spY = (int) (bottom - tickOffset);
                    cellRect.top = bottom - labelDiameter;
                    cellRect.bottom = bottom;
                    cellRect.left = tempRect.right - labelTextWidth;
                    cellRect.right = tempRect.right;
                    c.drawRoundRect(cellRect, chordCornerRadius, chordCornerRadius, gridLinePaint);
                    c.drawText(TickLabels.NAMES[chord.spanCount], labelTextWidth * 0.5f + cellRect.left, spY, secondaryPaint);
                }

                final float textX = left + chordTextPaddingLeft;
                final float width = right - left;
                final float txtW = width - textPadding;
                final Chord shape = chord.shape;
                if (shape.voicingCode != 0L) {
                    if (txt != null && txtW > txt.index) {
                        c.drawText(txt, 0, txt.length, textX, textY,
                                chordColorSchemes[defaultColor ? 7 : shape.theme].textPaint);
                    } else {
                        if (txtW > ellipsisBuffer.index) {
                            c.drawText(ellipsisBuffer, 0, ellipsisBuffer.length, textX, textY,
                                    chordColorSchemes[defaultColor ? 7 : shape.theme].textPaint);
                        }
                        if (k == beatMapper.anchorIndex) {
                            labelWidth = txt.index;
                            chordCell = true;
                            labelX = (int) (width * 0.5f + left);
                            currentChord = txt;
                        }
                    }
                }
            }
        }
        // Only one floating label is drawn per frame; if more than one chord qualifies, the last
        // one found wins.
        if (chordCell) {
            drawChordLabel(c, currentChord, labelX, labelTop, labelWidth);
        }
    }

    /**
     * Returns the anchor chord, or some selected chord when the anchor index finds nothing.
     */
    public TimelineChord getActiveChild() {
        TimelineChord child = (TimelineChord) beatMapper.get(beatMapper.anchorIndex);
        return child == null ? beatMapper.findSelected() : child;
    }

    /**
     * Lays out the row: rowTop leaves room above for the label circles, and pixelsPerBeat defaults
     * to a quarter of the usable width before being clamped. Example: width 1080 with 40 px
     * padding on each side gives 1000 / 4 = 250 px, then clamped between minGridWidth and
     * maxGridWidth.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutLocked = true;
        viewportWidth = r - l;
        // The maximum cell width is capped at the viewport width minus protectionArea.
        if (maxGridWidth > viewportWidth - protectionArea) {
            maxGridWidth = viewportWidth - protectionArea;
        }
        rowTop = topOffset + contentPadding + labelRadius;
        rowBottom = rowTop + chordHeight;
        float j = pixelsPerBeat;
        if (j == 0) {
            j = (float) (viewportWidth - (gridOffset + trailingPadding)) / 4;
        }
        j = (j > maxGridWidth ? maxGridWidth : (j < minGridWidth ? minGridWidth : j));
        pixelsPerBeat = j;

        updateLayout();
        // Baseline for chord text: the row's vertical centre plus labelHeight.
        minimumGridHeight = rowTop + (chordHeight >> 1) + labelHeight;

        layoutLocked = false;
    }

    /**
     * Measures to the full given width and a fixed height of labelBoxHeight, which also serves as
     * the vertical snap distance and the animation duration scale.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        // The parent is cast, so this view must sit directly inside a
        // BribeNorLayoutView, or a ClassCastException is thrown.
        if (layoutView == null) {
            layoutView = (BribeNorLayoutView) getParent();
        }

        gridOffset = getPaddingLeft();
        trailingPadding = getPaddingRight();
        contentPadding = getPaddingTop();
        height = getPaddingBottom();
        // Height is the chord row plus the cursor indicator and its gap, room for the label
        // circles above the row, and the top and bottom padding.
        labelBoxHeight = (chordHeight + selectedIndicatorHeight + selectedIndicatorGap + labelRadius + contentPadding + height);

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthSize, labelBoxHeight);
    }

    /**
     * Returns whatever the list's get gives for the index under x, which is -1 when x lies outside
     * all cells.
     */
    public TimelineChord chordAt(float x) {
        int i = positionToIndex(x);
        return (TimelineChord) beatMapper.get(i);
    }

    /**
     * Loads the chord into the template in gestureDetector and remembers its degree, span count,
     * root and octave for later inserts, then informs the controller. It does nothing when the
     * chord or the progression listener is missing.
     */
    public final void selectChord(TimelineChord chord, int i, boolean updateCursor, boolean animate) {
        if (chord == null) {
            return;
        }

        if (layoutView == null || layoutView.progressionListener == null) {
            return;
        }
        gestureDetector.copyFrom(chord.shape, true);
        lastLabelIndex = chord.spanCount;
        lastColorIndex = chord.rootNote;
        lastStyle = chord.octave;
        lastDegree = chord.activeIndex;

        ((BribeNorController) layoutView.progressionListener).onChordSelected(chord, i, animate, false);
        if (updateCursor) {
            beatMapper.cursor = i;
        }
    }

    /**
     * Must run whenever a gesture rules out a long press, or the runnable would select a chord
     * after the finger has moved.
     */
    public void cancelPendingLongPress() {
        removeCallbacks(longPressRunnable);
        longPressPending = false;
    }

    /**
     * Fires when a finger rests on an inactive cell for the timeout: it makes that chord the only
     * selected chord and the anchor, enables dragging through touchActive, and gives haptic
     * feedback.
     */
    public Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            selectedTouch = true;
            isPanning = false;
            final int idx = positionToIndex(lastSpan);
            clearSelection(false);
            beatMapper.anchorIndex = idx;
            beatMapper.select(idx);
            final TimelineChord chord = (TimelineChord) beatMapper.get(idx);
            selectChord(chord, idx, false, false);
            touchActive = true;
            layoutView.notifyHasChords();
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            longPressPending = false;
            postInvalidateOnAnimation();
        }
    };

    /**
     * Ignores null chords and those whose intervalCode is 0; otherwise it copies the chord into
     * the template and applies it to every selected chord.
     */
    public void setChord(Chord chord) {
        if (chord == null || chord.intervalCode == 0) {
            return;
        }
        gestureDetector.copyFrom(chord, false);
        applyChord(gestureDetector);
    }

    /**
     * Creates a chord at the cell through the list, returns if the list yields none, gives it the
     * remembered attributes and the template's channel, then sorts, applies the chord, scrolls it
     * into view and notifies the parent.
     */
    public final void insertChord(Chord chord, int position) {
        if (chord == null) {
            return;
        }
        TimelineChord item = beatMapper.obtainChord(position);
        if (item == null) {
            return;
        }
        touchActive = true;
        item.spanCount = lastLabelIndex;
        item.rootNote = lastColorIndex;
        item.octave = lastStyle;
        item.activeIndex = lastDegree;
        item.shape.channel.copyFrom(gestureDetector.channel);
        // sortChords compacts positions, so a chord inserted past the last one lands in the next
        // consecutive cell.
        sortChords();
        applyChord(chord);
        scrollToChord(item);
        layoutView.notifyHasChords();
    }

    /**
     * Mode 0 draws note-name text; any other value draws the roman-numeral text.
     */
    public void setInfoMode(int mode) {
        this.mode = mode;
        postInvalidateOnAnimation();
    }

    /**
     * Deselects every chord, drops the cursor and disables chord dragging; notify also tells the
     * parent the chord state changed.
     */
    public final void clearSelection(final boolean notify) {
        beatMapper.deselectAll();
        beatMapper.cursor = -1;
        touchActive = false;
        if (notify) {
            layoutView.notifyHasChords();
        }
    }

    /**
     * Snaps the selected row's vertical offset: upward (reverse) to -chordHeight - aY, otherwise
     * down to labelBoxHeight. The duration scales with distance, 200 ms per full view height.
     * Example: labelBoxHeight 300 and target -150 give 100 ms.
     */
    public final void animateFling(final boolean reverse, final int chordHeight, final int aY) {
        touchedChord = null;
        final int target = reverse ? -chordHeight - aY : labelBoxHeight;
        int x = Math.abs(target);
        float h = x / ((float) labelBoxHeight) * 200;
        smoothScrollTo(target, (int) h);
    }

    /**
     * Builds the chord's symbol text and its degree text, stores their measured pixel widths in
     * the buffers' index fields for the fit tests in drawContent, and copies the chord and both
     * texts into every selected chord.
     */
    public void applyChord(Chord chord) {
        if (chord.intervalCode == 0) {
            return;
        }
        Chord.writeSymbol(chord, measureBuffer);
        tempBuffer.writeBuffer(chord.degreeInfo, true);
        tempBuffer.writeBuffer(chord.symbol, false);
        // index holds a width in pixels, not a character position; drawContent compares it with
        // the free cell width.
        measureBuffer.index = (int) chordTextPaint.measureText(measureBuffer.chars, 0, measureBuffer.length);
        tempBuffer.index = (int) chordTextPaint.measureText(tempBuffer.chars, 0, tempBuffer.length);
        for (int i = 0; i < beatMapper.visibleCount; i++) {
            TimelineChord item = (TimelineChord) beatMapper.elements[i];
            if ((item.flags & 2) == 2) {
                item.shape.copyFrom(chord, false);
                item.setTexts(measureBuffer, tempBuffer);
            }
        }
        postInvalidateOnAnimation();
    }

    /**
     * Switches to another chord list, or to the fallback selection model for null, resetting the
     * scroll and selection so no stale cursor or anchor index points into the new list.
     */
    public void setChordList(ChordList list) {
        beatMapper = list == null ? selectionModel : list;
        scrollX = 0;
        clearSelection(false);
        scrollTo(scrollX, 0);
        updateLayout();
        postInvalidateOnAnimation();
    }
}
