/*
 * A scrollable horizontal chord timeline. addChord stores a chord in a ChordList cell together
 * with two label texts and their measured pixel widths. drawContent paints each cell that overlaps
 * the scrolled viewport, an optional arc or bracket in the analysis band above it, and a
 * highlighted cursor cell. onTouchEvent turns taps into cursor selection reported to the listener,
 * one-finger drags into scrolling and flings, and two-finger spreads into scaleGrid calls.
 * onMeasure and onLayout fix the row geometry and beat width, and setBeatCount refits the width.
 * All of these share the inherited scrollX, pixelsPerBeat, gridOffset and beatMapper.cursor
 * fields.
 */
package com.mivatia.pocketcomposer.widget.chordprogressionbuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import app.chord.Chord;
import app.bravaro.AnalysisPainter;
import app.bravaro.ChordList;
import app.bravaro.ChordTimelineView;
import app.bravaro.NoteText;
import app.bravaro.OnChordActionListener;
import app.bravaro.TimelineChord;

public class BribeNorViewLite extends ChordTimelineView {

    /**
     * Receives onChordSelected when a tap lands on a cell whose shape code is above zero; while it
     * is null, taps still move the cursor but report nothing.
     */
    public OnChordActionListener timelineListener;
    /**
     * Set again on every attach, so the first layout after attaching clears the cursor to -1.
     */
    public boolean needsInitialLayout = true;
    /**
     * Supplies the path, paints and geometry for the arcs and brackets; its analysisHeight is
     * reserved above the chord row in both onMeasure and onLayout.
     */
    public final AnalysisPainter chordRenderer2;

    public BribeNorViewLite(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        beatMapper = new ChordList(orientation, false);
        // Default cell count, used by onLayout to derive a beat width when pixelsPerBeat is still
        // zero, and by tap handling as the upper index bound.
        visibleCellCount = 5;
        chordRenderer2 = new AnalysisPainter(context, this);
    }

    @Override
    public void drawContent(Canvas canvas){
        NoteText label;
        TimelineChord ns;
        float left ;
        float right ;

        boolean showChordLabel;
        NoteText cursorLabel;
        int labelCenter = 0;
        int labelWidth = 0;

        final int viewTop = rowTop;
        // Despite the name this is half a beat, so analysis marks start at a cell's centre:
        // pixelsPerBeat 80 and left 160 give startX 200.
        final float quarterBeat = pixelsPerBeat * 0.5f;
        int iCell = 0;
        // Right edge of the visible region in content coordinates, used with scrollX to cull
        // cells.
        final int endScroll = scrollX + viewportWidth;

        cursorLabel = null;
        showChordLabel = false;

        for (; iCell < beatMapper.visibleCount; ++iCell) {
            ns = (TimelineChord) beatMapper.elements[iCell];
            // Cells are placed by their stored position, not by loop index: gridOffset 16,
            // position 3 and 80 px per beat give left 256 and right 336.
            left = (gridOffset + (ns.position * pixelsPerBeat));
            right = left + pixelsPerBeat;

            // Only cells lying entirely outside the viewport are skipped; a cell that merely
            // touches an edge is still drawn.
            if ((right < scrollX) || (left > endScroll)) {
                continue;
            }
            int  extF = ns.extraFlags;
            // extraFlags packs the analysis kind in its high 16 bits and its length in its low 16
            // bits (set by addChord); zero or negative values draw no mark.
            if (extF > 0){
                // High 16 bits: analysis kind, low 16 bits: span in beats
                final AnalysisPainter painter = chordRenderer2;
                final int startX = (int) (left + quarterBeat);
                // Width comes from the painter's listener rather than this view's own
                // pixelsPerBeat. For extF 65538, kind is 1 and the span is 2 beats, which is 160
                // px at 80 px per beat.
                final int span = (int) (painter.listener.pixelsPerBeat * (extF & 0xFFFF));
                final int kind = extF >> 16;
                painter.path.rewind();
                // Kinds 3 and above draw a bracket: up from the baseline to bracketTop, across the
                // span, then back down.
                if (kind >= 3) {
                    // Square bracket over the span
                    painter.path.moveTo(painter.startInset + startX, painter.analysisHeight - painter.baselineOffset);
                    painter.path.rLineTo(0.0f, -(painter.analysisHeight - painter.baselineOffset - painter.bracketTop));
                    painter.path.rLineTo(span - painter.startInset, 0.0f);
                    painter.path.rLineTo(0.0f, painter.analysisHeight - painter.baselineOffset - painter.bracketTop);
                } else {
                    // Arc over the span
                    painter.path.moveTo(painter.startInset + startX, painter.analysisHeight - painter.baselineOffset);
                    // The control point sits halfway across the span and curveHeight above the
                    // baseline, so the arc ends back on the baseline.
                    painter.path.rQuadTo(span >> 1, -painter.curveHeight, span - painter.startInset, 0.0f);
                }
                // Kinds 1 and 3 get a solid stroke with a primary-coloured end dot; every other
                // kind gets a dashed stroke with a secondary-coloured dot.
                if (kind == 3 || kind == 1) {
                    canvas.drawPath(painter.path, painter.strokePaint);
                    painter.fillPaint.setColor(painter.primaryColor);
                } else {
                    canvas.drawPath(painter.path, painter.dashPaint);
                    painter.fillPaint.setColor(painter.secondaryColor);
                }
                painter.path.rewind();
                // The path is rewound again so the end dot, drawn at startX plus the span, is
                // filled on its own.
                painter.path.addCircle(startX + span, painter.analysisHeight - painter.baselineOffset,
                        painter.circleRadius, Path.Direction.CW);
                canvas.drawPath(painter.path, painter.fillPaint);
            }

            // Mode 0 shows the note text; any other mode shows the roman text.
            label = (mode == 0) ? ns.noteText : ns.romanText;
            final int cursor = beatMapper.cursor;
            // The cursor cell uses its theme's dotPaint and every other cell uses fillPaint,
            // picked through the theme index in its shape.
            final Paint paint = ((iCell == cursor)
                    ? chordColorSchemes[ns.shape.theme].dotPaint
                    : chordColorSchemes[ns.shape.theme].fillPaint);

            cellRect.left = left;
            // Subtracting one pixel leaves a visible gap between neighbouring cells.
            cellRect.right = right - 1;

            // The selection indicator sits below the chord row, offset by selectedIndicatorGap.
            if (iCell == cursor) {
                cellRect.top = rowBottom + selectedIndicatorGap;
                cellRect.bottom = cellRect.top + selectedIndicatorHeight;
                canvas.drawRoundRect(cellRect, selectedIndicatorRounding,
                        selectedIndicatorRounding, paint);
            }

            // cellRect is shared, so top and bottom must be reset after drawing the indicator.
            cellRect.top = viewTop;
            cellRect.bottom = rowBottom;
            // Padding is applied on both sides: a cell 80 px wide with 6 px of padding leaves 68
            // px for text.
            final float padding2 = chordTextPaddingLeft << 1;
            // minimumGridHeight is the text baseline computed in onLayout.
            final float textY = minimumGridHeight;
            canvas.drawRoundRect(cellRect, chordCornerRadius, chordCornerRadius, paint);
            final float textX = left + chordTextPaddingLeft;
            final float cellWidth = right - left;
            final float room = cellWidth - padding2;

            // Cells whose shape has a zero voicingCode get a box but no text.
            if (ns.shape.voicingCode != 0L) {
                // label.index holds the pixel width measured in addChord; the full label is drawn
                // only if it fits strictly inside the room.
                if (label != null && room > label.index) {
                    canvas.drawText(label, 0, label.length, textX,
                            textY, chordTextPaint);
                } else {
                    // A label that does not fit is replaced by the ellipsis when that fits.
                    if (room > ellipsisBuffer.index) {
                        canvas.drawText(ellipsisBuffer, 0, ellipsisBuffer.length, textX,
                                textY, chordTextPaint);
                    }
                    // For the cursor cell the full label is remembered and drawn after the loop,
                    // so it paints over cells drawn later.
                    if (iCell == beatMapper.cursor && label != null) {
                        labelCenter = (int) ((cellWidth * 0.5f) + left);
                        labelWidth = label.index;
                        cursorLabel = label;
                        showChordLabel = true;
                    }
                }

            }
        }

        if (showChordLabel)
            drawChordLabel(canvas, cursorLabel, labelCenter, viewTop, labelWidth);
    }

    /**
     * Null chords are ignored. gestureDetector is loaded from the chord before any cell lookup.
     */
    public void addChord(Chord ch, int index, int extraFlags, int l) {
        if (ch == null)
            return;
        gestureDetector.copyFrom(ch, false);
        // visibleCount is set to index + 1 before the lookup, so cells past the added one drop out
        // of drawing and hit testing.
        beatMapper.visibleCount = (index + 1);
        TimelineChord te = (TimelineChord)beatMapper.get(index);
        if (te ==null) {
            // New entries are only created below index 64; a missing entry at a higher index
            // leaves the call without effect.
            if (index < 64) {
                beatMapper.ensureCapacity(index + 1);
                if (index >= beatMapper.size) {
                    beatMapper.size = index + 1;
                }
                if (beatMapper.visibleCount < index) {
                    beatMapper.visibleCount = index;
                }
                // Fill the first free slot up to index, else take the one at index
                for (int slot = 0; ; slot++) {
                    if (slot > index) {
                        te = (TimelineChord) beatMapper.elements[index];
                        break;
                    }
                    if (beatMapper.elements[slot] == null) {
                        te = new TimelineChord(index, 1);
                        te.position = index;
                        te.prevPosition = 0;
                        beatMapper.elements[slot] = te;
                        break;
                    }
                }
            }
            if (te == null) {
                return;
            }
        }
        te.flags = 0;
        // Packs the kind above the length, as drawContent unpacks it: kind 3 with length 2 gives
        // 196610, a two-beat bracket.
        te.extraFlags = extraFlags << 16 | l;
        Chord.writeSymbol(ch,measureBuffer);
        NoteText stringBuilder = tempBuffer;
        tempBuffer.writeBuffer(ch.degreeInfo, true);
        tempBuffer.writeBuffer(ch.symbol, false);
        // The measured widths are stored in index, which drawContent compares against the cell's
        // free room.
        measureBuffer.index = (int)chordTextPaint.measureText(measureBuffer.chars, 0, measureBuffer.length);
        tempBuffer.index = (int)chordTextPaint.measureText(tempBuffer.chars, 0, stringBuilder.length);
        te.shape.copyFrom(ch, false);
        te.setTexts(measureBuffer, tempBuffer);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        boolean actionHandled = false;
        final int actionMask = me.getActionMasked();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(me);
        final boolean isPointerUp = (actionMask == MotionEvent.ACTION_POINTER_UP);
        // The lifting pointer is excluded on POINTER_UP, so the extremes reflect only the fingers
        // that remain.
        final int skipIndex = isPointerUp ? me.getActionIndex() : -1;
        // minX collects the leftmost and sumX the rightmost x; with one pointer both equal its x,
        // provided it lies within viewportWidth.
        float sumX = 0, minX = viewportWidth;
        final int count = me.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            float x = me.getX(i);
            if (x < minX) minX = x;
            if (x > sumX) sumX = x;
        }
        switch (actionMask) {
            case MotionEvent.ACTION_DOWN:
                lastX = minX;
                downX = minX;
                lastY = sumX;
                downY = sumX;
                // Touching down during a running scroll blocks parent interception; the scroll is
                // then aborted and the drag flag cleared again.
                if (isTouchDragging = !scroller.isFinished())
                    disallowParentIntercept();
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                isTouchDragging = false;
                isFlinging = false;
                spanStartX = me.getX();
                spanStartY = me.getY();
                lastSpan = spanStartY;
                isPanning = true;
                activePointerId = me.getPointerId(0);
                // A long press is only pending when the touch starts over a chord cell.
                isLongPressPending = (positionToIndex(spanStartX) > -1);
                break;
            case MotionEvent.ACTION_UP:
                if (isTouchDragging) {
                    int initialVelocity = 0;
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    final int pointerId = me.getPointerId(0);
                    // Velocity is in pixels per second, capped at maxFlingVelocity; the fling is
                    // negated because content moves against the finger.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    initialVelocity = (int) velocityTracker.getXVelocity(pointerId);
                    if (Math.abs(initialVelocity) > minFlingVelocity) {
                        startFling(-initialVelocity);
                        actionHandled = true;
                    }
                    isPanning = false;
                    isLongPressPending = false;
                }
                // isPanning survives to here only if no drag, pinch, extra pointer or vertical
                // drift beyond touchSlop happened, so this is a tap.
                if (isPanning) {
                    final int x = (int) me.getX();
                    // Taps are ignored while chordRenderer reports work in progress.
                    if (!chordRenderer.isInProgress()) {
                        // Maps the tap to a beat: x 100, scrollX 200 and gridOffset 16 at 80 px
                        // per beat give beat 3; beats above visibleCellCount clear the cursor.
                        int it = (int) ((x + scrollX - gridOffset) / pixelsPerBeat);
                        if (((float) it < 0) || it > visibleCellCount) {
                            beatMapper.cursor = -1;
                        } else {
                            beatMapper.cursor = beatMapper.indexAtX((float) it);
                            int it2 = beatMapper.cursor;
                            if (it2 >= 0) {
                                TimelineChord ns = (TimelineChord) beatMapper.get(it2);
                                if (ns != null && timelineListener != null && ns.shape.code > 0L) {
                                    gestureDetector.copyFrom(ns.shape, false);
                                    timelineListener.onChordSelected(ns, it2, true, false);
                                }
                            }
                        }
                        postInvalidateOnAnimation();
                    }
                }
                resetTouchState();
                // Both paths return true; only a started fling falls through to the trailing
                // invalidate.
                if (!actionHandled) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Change in spread between the outermost pointers: going from 100..300 to 90..320
                // gives 230 minus 200, which is 30.
                final float newDist = sumX - minX - (downY - downX);
                final float yCenter = (minX + sumX) * 0.5f;
                // Previous midpoint minus current midpoint, passed to scrollContent, so fingers
                // moving 20 px right give -20.
                final float xMgn = ((downX + downY) * 0.5f) - yCenter;
                // Measured from the positions saved at the last down, so a drag starts once the
                // midpoint has moved more than the slop from there.
                final int xPt = (int) (yCenter - ((lastX + lastY) * 0.5f));
                final int yPt = xPt * xPt;
                final float dx = minX - downX;
                final float dy = sumX - downY;
                final float startDx = minX - lastX;
                final float startDy = sumX - lastY;
                // With more than one pointer, a spread change beyond the slop enters the
                // isFlinging mode and cancels the tap and the long press.
                if (!isFlinging && (count > 1) && ((newDist * newDist) > touchSlopSquared)) {
                    disallowParentIntercept();
                    isFlinging = true;
                    isPanning = false;
                    isLongPressPending = false;
                }
                // When scaleGrid reports a change, the baseline is moved to the current extremes
                // so the next move is measured incrementally.
                if (isFlinging && (count > 1) && scaleGrid(newDist, downX, minX, downY, sumX)) {
                    downX = minX;
                    downY = sumX;
                    disallowParentIntercept();
                    actionHandled = true;
                }
                // A drag needs one pointer, or both extremes moving the same way since the down.
                if (!isTouchDragging && (count == 1 || (startDx > 0 && startDy > 0) || (startDx < 0 && startDy < 0))
                        && yPt > touchSlopSquared) {
                    isTouchDragging = true;
                    isPanning = false;
                    isLongPressPending = false;
                    disallowParentIntercept();
                }
                if (isTouchDragging) {
                    // Scrolling only happens when the extremes moved the same way in this step;
                    // the baseline is updated in either case.
                    boolean consumed = count == 1 || (dx > 0 && dy > 0) || (dx < 0 && dy < 0);
                    downX = minX;
                    downY = sumX;
                    if (consumed) {
                        actionHandled |= scrollContent(xMgn);
                    }
                    disallowParentIntercept();
                }
                // Vertical drift of the active pointer beyond touchSlop cancels the tap.
                if (Math.abs(me.getY(me.findPointerIndex(activePointerId)) - lastSpan) > touchSlop) {
                    isPanning = false;
                }
                if (!actionHandled) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTouchState();
                return true;
            // An extra finger re-baselines the extremes and cancels the tap and the long press.
            case MotionEvent.ACTION_POINTER_DOWN:
                lastX = minX;
                downX = minX;
                lastY = sumX;
                downY = sumX;
                disallowParentIntercept();
                isPanning = false;
                isLongPressPending = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastX = minX;
                downX = minX;
                lastY = sumX;
                downY = sumX;
                final int idx = me.getActionIndex();
                final int pid = me.getPointerId(idx);
                // If the active pointer lifts, tracking passes to index 1 when index 0 lifted,
                // otherwise to index 0.
                if (pid == activePointerId) {
                    final int newIndex = (idx == 0 ? 1 : 0);
                    spanStartX = me.getX(newIndex);
                    lastSpan = spanStartY = me.getY(newIndex);
                    activePointerId = me.getPointerId(newIndex);
                }
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final float upVelocity = velocityTracker.getXVelocity(me.getPointerId(skipIndex));
                // Drop the velocity history when remaining pointers move against the lifted one
                for (int i = 0; i < count; ++i) {
                    if (i == skipIndex)
                        continue;
                    // A negative product means a remaining pointer moves against the lifted one,
                    // so the mixed history is cleared before it can drive a fling.
                    if (velocityTracker.getXVelocity(me.getPointerId(i)) * upVelocity < 0) {
                        velocityTracker.clear();
                        break;
                    }
                }
                break;
            default:
                return true;
        }
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public void onFinish() {
        chordRenderer.release();
    }

    @Override
    public void updateLayout() {
        // The content width is the cell count times the beat width.
        maxGridWidth = (int) (visibleCellCount * pixelsPerBeat);
    }

    @Override
    public void computeScroll(){
        // tick runs on every pass, even while the scroller is idle, so renderer changes still
        // trigger a redraw.
        final boolean contentChanged = chordRenderer.tick();
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            scrollTo(scrollX, 0);
            postInvalidateOnAnimation();
        }else{
            if(contentChanged)
                postInvalidateOnAnimation();
        }
    }

    public ChordList getList(){
        return beatMapper;
    }

    @Override
    public int positionToIndex(float touchX) {
        // Uses the same mapping as tap handling; ACTION_DOWN treats any result above -1 as a hit.
        int x = (int) ((touchX + scrollX - gridOffset) / pixelsPerBeat);
        int i = beatMapper.indexAtX(x);
        return i;
    }

    public void setBeatCount(int count){
        // Counts of zero or less are ignored.
        if (count > 0){
            // Splits the viewport minus the protected strip across the beats, rounded: 800 px with
            // 100 protected and 5 beats gives 140, then clamps it to the min and max widths.
            pixelsPerBeat = (int)(((viewportWidth - protectionArea) / (float)count) +0.5f);
            if(pixelsPerBeat < minGridWidth)
                pixelsPerBeat = minGridWidth;
            if(pixelsPerBeat > maxGridWidth)
                pixelsPerBeat = maxGridWidth;
            visibleCellCount = count;
            // maxGridWidth is recomputed after the clamp, so the next call clamps against this
            // content width.
            maxGridWidth = (int)(pixelsPerBeat * count +0.5f);
            scrollX = 0;
            scrollTo(0,0);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        needsInitialLayout  = true;
    }

    @Override
    public void onLayout(boolean changed, int l,int t, int r, int b){
        // layoutLocked brackets the whole recomputation.
        layoutLocked = true;
        viewportWidth = r - l;
        // One eighth of the width is kept as a protected strip: 800 px gives 100.
        protectionArea = viewportWidth >> 3;
        if(maxGridWidth > (viewportWidth-protectionArea))
            maxGridWidth = viewportWidth - protectionArea;
        rowTop = contentPadding + chordRenderer2.analysisHeight;
        rowBottom = rowTop + chordHeight;
        float f = pixelsPerBeat;
        if (f == 0){
            // With no beat width yet, the padded width is split across visibleCellCount cells.
            f = (viewportWidth - (trailingPadding + gridOffset)) / (float) visibleCellCount;
        }
        if (f > maxGridWidth) {
            f = maxGridWidth;
        } else if (f < minGridWidth) {
            f = minGridWidth;
        }
        pixelsPerBeat = f;
        // One extra cell of width beyond the visible chords.
        maxGridWidth = (int) ((beatMapper.visibleCount +1) * pixelsPerBeat);
        if(needsInitialLayout){
            needsInitialLayout = false;
            beatMapper.cursor = -1;
        }
        minimumGridHeight = rowTop + (chordHeight >> 1) + labelHeight;
        // Refits the beat width to the viewport; when there are no visible chords this call
        // changes nothing.
        setBeatCount(beatMapper.visibleCount);
        layoutLocked= false;
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        gridOffset = getPaddingLeft();
        trailingPadding = getPaddingRight();
        contentPadding = getPaddingTop();
        final int padY = getPaddingBottom();
        // Height stacks the indicator and its gap, the chord row, the vertical padding and the
        // analysis band; the width is taken from the spec in every mode.
        labelBoxHeight = (selectedIndicatorHeight + selectedIndicatorGap + chordHeight) + (contentPadding + padY) + chordRenderer2.analysisHeight;
        final int w = MeasureSpec.getSize(wSpec);
        setMeasuredDimension(w, labelBoxHeight);
    }

    public void setTimelineListener(OnChordActionListener timelineListener){
        this.timelineListener = timelineListener;
    }

}
