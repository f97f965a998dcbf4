/*
 * Draws and edits a drum pattern grid with one row per channel and time running along x at 96
 * ticks per beat. Here zoom is horizontal pixels per beat and layout.zoom is the row height.
 * onTouchEvent turns taps, long presses and drags into several actions: adding notes, flagging
 * notes, moving the playhead, editing a note's length or velocity, pinch zoom, and scrolling.
 * Flings run on the OverScroller and are drained in computeScroll. Scroll offsets, row height and
 * the active note (layout.sequence.activePitch) live on DrumBuilderLayout and are shared with
 * draw. The layout and delegate fields must be set before the first layout pass or touch, since
 * nearly every method reads them.
 */
package com.mivatia.pocketcomposer.widget.drummachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.mivatia.pcomposer.R;

import app.attrs.AttrIds;
import app.cyrorio.DrumCursor;
import app.cyrorio.CyroRioChannel;
import app.cyrorio.StyleChild;
import app.cyrorio.StyleChildList;
import grid.GridConfig;
import app.harmony.PaintFactory;
import app.notes.NoteNames;
import app.stroke.PaintUtil;

public class DrumBuilderView extends View {
    /**
     * Delay before longPressRunnable fires; it is read once when the class loads.
     */
    public static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    /**
     * Supplies timeSignatureNumerator (beats in the pattern) and beatQuantize (grid cells per
     * beat); it is set through setDelegate.
     */
    public GridConfig delegate;
    public DrumBuilderLayout layout;
    public OverScroller scroller;

    /**
     * tapPending is true at the start of each gesture and is cleared once a drag or edit is
     * detected, so ACTION_UP treats a touch as a tap only if nothing moved past the slop.
     * longPressPending mirrors whether longPressRunnable is currently posted.
     */
    public boolean playing, firstLayout = true, tapPending, longPressPending;
    /**
     * draggingHorizontal marks a pinch zoom (a change in finger spread). draggingVertical marks a
     * scroll of the centroid along gestureAxis. resizingNote marks a length or velocity drag on
     * the active note.
     */
    public boolean draggingHorizontal, draggingVertical, resizingNote;
    /**
     * downX and downY hold the pointer centroid at the last down or pointer change and are used
     * for slop tests. lastTouchX and lastTouchY hold the centroid of the previous event and are
     * used for per-event deltas.
     */
    public float downX, downY, lastTouchX, lastTouchY;
    /**
     * Defaults for the next added note: a velocity and a length in ticks (24 is a quarter of a
     * beat). Both are overwritten by the note last edited, selected or tapped.
     */
    public int noteVelocity = 100, noteLength = 24;

    /**
     * zoom is kept within [minZoom, maxZoom], and contentWidth is zoom times the beat count.
     * lastScaledX and lastScaledY hold the finger spread that the pinch is measured against.
     */
    public float contentWidth, zoom, minZoom, maxZoom, lastScaledX, lastScaledY;
    public int touchSize, viewWidth, labelOffset;
    /**
     * Stored squared so the move checks can compare squared distances without taking a square
     * root.
     */
    public final int touchSlopSquared;
    public final int minFlingVelocity, maxFlingVelocity;
    public VelocityTracker velocityTracker;

    /**
     * Reused by draw for every note rectangle so drawing allocates nothing per note.
     */
    public final RectF noteRect = new RectF();

    /**
     * Track and note index found under the current touch; they are copied into
     * layout.sequence.activePitch when a note becomes the active one.
     */
    public DrumCursor selection = new DrumCursor();

    // 0 = none current, 1 = horizontal, 2 = vertical.
    public int gestureAxis = 0, flingAxis = 0;

    /**
     * pendingX and pendingY keep the down position for longPressRunnable. dragOffset is the spread
     * change already applied as zoom during the current pinch.
     */
    public float pendingX = 0, pendingY = 0, dragOffset = 0;
    /**
     * Runs after longPressTimeout unless a move, an extra pointer or an up removes it first. Over
     * a note, it makes that note active. Over an empty spot of a track, it adds a note at the
     * quantized tick and makes that note active.
     */
    public Runnable longPressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            longPressPending = false;
            tapPending = false;

            // Resets only activePitch; selection still holds the track and note found at
            // ACTION_DOWN, which drives the branch below.
            clearSelection();
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            if (selection.pitch > -1) {
                // The time bar holds no notes, so a long press there only clears the active note.
                if (pendingY < layout.timeBarHeight) {
                    clearSelection();
                    postInvalidateOnAnimation();
                    return;
                }

                // Track and note are resolved again from the stored down position rather than
                // reusing the index found at ACTION_DOWN.
                selection.track = trackIndexAt(pendingY);

                int tick = tickAt(pendingX);

                if (selection.track > -1) {
                    CyroRioChannel channel = layout.sequence.get(selection.track);
                    if (channel != null) {
                        selection.pitch = findNoteIndex(channel.styleChildList, tick);
                        selection.child = channel.styleChildList.get(selection.pitch);
                    }
                }

                // No note lies near the pressed tick, so nothing becomes active.
                if (selection.pitch == -1) {
                    clearSelection();
                    postInvalidateOnAnimation();
                    return;
                }

                // child is assigned explicitly after copyFrom, so the active entry points at the
                // StyleChild that later resize and velocity drags change.
                layout.sequence.activePitch.copyFrom(selection);
                layout.sequence.activePitch.child = selection.child;
                if (selection.child != null) {
                    // The selected note's length and velocity become the defaults for the next
                    // added note.
                    noteLength = selection.child.getEndPoint();
                    noteVelocity = selection.child.getVelocity();

                    // scale is the note's width in pixels (zoom / 96 pixels per tick, times its
                    // ticks) and index is its velocity; the drags in onTouchEvent accumulate into
                    // these. With zoom 192, a 24-tick note is 48 px wide.
                    layout.sequence.activePitch.scale = (zoom / 96) * selection.child.getEndPoint();
                    layout.sequence.activePitch.index = selection.child.getVelocity();
                }

                layout.refreshView(0);
            } else {
                // Without a track under the press there is nowhere to add a note.
                if (selection.track <= -1)
                    return;

                // The new note snaps to the start of its grid cell, and the same tick is then used
                // to find its index in the re-sorted list.
                int tick = quantizedTickAt(pendingX);
                addNote(tick, selection.track);

                CyroRioChannel channel = layout.sequence.get(selection.track);
                if (channel == null)
                    return;

                selection.pitch = findNoteIndex(channel.styleChildList, tick);

                if (selection.pitch > -1) {
                    layout.sequence.activePitch.copyFrom(selection);
                    layout.sequence.activePitch.child = channel.styleChildList.get(selection.pitch);

                    if (layout.sequence.activePitch.child != null) {
                        layout.sequence.activePitch.scale = (zoom / 96) * layout.sequence.activePitch.child.getEndPoint();
                        layout.sequence.activePitch.index = layout.sequence.activePitch.child.getVelocity();
                    }
                }
            }

            // Redraws for every outcome that reaches this point, including the add path where no
            // active note was found.
            postInvalidateOnAnimation();
        }
    };

    // set while a note is resized or its velocity changed; reported to the listener on ACTION_UP
    public boolean noteEdited = false;

    public int backgroundColor, indicatorRadius, indicatorHalfStroke, pitchCornerRadius,
            timeTextHalfHeight, pitchInset;
    public final int timeTextOffsetX;

    public final Paint rowPaint, beatPaint, divisionPaint, indicatorPaint, timeTextPaint,
            centerTextPaint, headerPaint;
    public Paint lockedPaint;
    /**
     * Quantize division lines are drawn only while one grid cell is at least this many pixels
     * wide.
     */
    public int minVisibleQuantizeWidth;

    public DrumBuilderView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // Attribute values below are read by index into AttrIds.styleBuilderView, so those indexes
        // must follow that array's order.
        TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.styleBuilderView, R.attr.styleBuilderViewStyle, 0);
        Resources r = context.getResources();

        backgroundColor = a.getColor(0, 0);

        rowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        beatPaint = PaintFactory.createPaint(a, 5, 0, rowPaint, 1);
        beatPaint.setColor(a.getColor(1, 0));

        int strokeWidth = r.getDimensionPixelSize(R.dimen.style_builder_beat_division_stroke_width);
        divisionPaint = PaintUtil.newStrokedPaint(beatPaint, strokeWidth, 1);
        divisionPaint.setColor(a.getColor(2, 0));

        strokeWidth = r.getDimensionPixelSize(R.dimen.style_builder_beat_quantize_division_stroke_width);
        indicatorPaint = PaintUtil.newStrokedPaint(divisionPaint, strokeWidth, 1);
        indicatorPaint.setColor(a.getColor(3, 0));
        indicatorPaint.setStyle(Paint.Style.STROKE);

        indicatorRadius = r.getDimensionPixelSize(R.dimen.style_builder_indicator_radius);
        // Half the indicator stroke width; draw uses it to lift the playhead circle so its outline
        // ends at the time bar's bottom edge.
        indicatorHalfStroke = r.getDimensionPixelSize(R.dimen.style_builder_indicator_stroke_width) >> 1;
        indicatorPaint.setStrokeWidth(r.getDimensionPixelSize(R.dimen.style_builder_indicator_stroke_width));

        timeTextOffsetX =  r.getDimensionPixelSize(R.dimen.style_builder_time_bar_text_offsetX);
        timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeTextPaint.setColor(a.getColor(7, 0));
        timeTextPaint.setTextSize(r.getDimensionPixelSize(R.dimen.style_builder_time_bar_text_size));
        timeTextPaint.setTextAlign(Paint.Align.LEFT);
        timeTextPaint.setFakeBoldText(false);
        // ascent is negative, so -ascent - descent is the ascent height less the descent. Half of
        // it, rounded, is added to a center line to place the baseline so the glyphs sit centered
        // on that line.
        timeTextHalfHeight = (int) Math.abs((-timeTextPaint.ascent() - timeTextPaint.descent()) * 0.5f + 0.5);

        centerTextPaint = new Paint(timeTextPaint);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);

        minVisibleQuantizeWidth =  r.getDimensionPixelSize(R.dimen.style_builder_min_beat_quantize_width_visible);

        pitchCornerRadius = r.getDimensionPixelSize(R.dimen.style_builder_pitch_corner_radius);
        touchSize = r.getDimensionPixelSize(R.dimen.style_builder_touch_size);
        pitchInset = r.getDimensionPixelSize(R.dimen.style_builder_pitch_inset);

        headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        lockedPaint = PaintFactory.createPaint(a, 6, 0, headerPaint, 1);
        lockedPaint.setColor(a.getColor(4, 0));

        // Recycled only after every attribute above has been read from it.
        a.recycle();
        scroller = new OverScroller(context);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        int slop = configuration.getScaledTouchSlop();
        touchSlopSquared = slop * slop;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Adds a note at tick on the channel of trackIndex, using the current default velocity and
     * length. A spare list element is reused if one exists; otherwise the list grows, up to 120
     * elements. When the list is full and has no spare, no note is added and nothing is notified.
     */
    public void addNote(int tick, int trackIndex) {
        CyroRioChannel channel = layout.sequence.get(trackIndex);
        if (channel == null)
            return;

        // A note event for the channel's pitch at the default velocity is sent only while playback
        // is stopped.
        if (!playing)
            layout.sendNoteEvent(9, channel.styleModelReference.pitchIndex, noteVelocity);

        StyleChildList pitches = channel.styleChildList;
        int pitch = channel.styleModelReference.pitchIndex;

        int velocity = noteVelocity;
        int length = noteLength;
        int end = tick + length;
        // Pattern end in ticks is the beat count times 96, and a note is shortened so it never
        // runs past it. With 4 beats, maxTick is 384; a 24-tick note at tick 372 would end at 396,
        // so it is cut to 12.
        int maxTick = delegate.timeSignatureNumerator * 96;
        if (end > maxTick) {
            length = length - (end - maxTick);
        }

        StyleChild newElement;
        int count = pitches.inUse;
        int size = pitches.size;
        // inUse counts live notes and size counts allocated elements. Elements from inUse up to
        // size are spare, and the one at inUse is overwritten.
        if (count < size) {
            // recycle old elements
            newElement = (StyleChild) pitches.elements[count];
            newElement.setAll(pitch, velocity, tick, length, 0x10);
        } else if (size >= 120) {
            newElement = null;
        } else {
            pitches.ensureCapacity(size + 1);
            newElement = new StyleChild();
            newElement.setAll(pitch, velocity, tick, length, 0x10);
            pitches.elements[pitches.size++] = newElement;
        }

        if (newElement != null) {
            // The list is sorted and marked before the listener is told and the view refreshed.
            StyleChildList.sortAndMark(pitches);
            layout.listener.onStepsChanged();
            layout.refreshView(0);
        }
    }

    /**
     * Brings every track in line with the current pattern length. Notes starting at or after the
     * end get flag 0x1, the flag findNoteIndex stops at. Notes crossing the end are shortened.
     */
    public void trimNotes() {
        int maxTick = delegate.timeSignatureNumerator * 96;

        for(int i = 0; i < layout.sequence.inUseCount; i++) {
            CyroRioChannel channel = layout.sequence.get(i);

            if (channel == null)
                continue;

            StyleChildList styleChildList = channel.styleChildList;

            for(int j = 0; j < styleChildList.inUse; j++) {
                StyleChild child = (StyleChild) styleChildList.elements[j];

                // start tick in bits 16-31, length in bits 32-47
                long params = child.params;
                int start = (int) ((params >> 16) & 0xFFFF);
                int length = (int) ((params >> 32) & 0xFFFF);
                int end = start + length;

                // flag notes starting past the sequence end, trim notes that run over it
                if (start >= maxTick) {
                    // flags is assigned outright, so any other flag bits on this note are cleared.
                    child.flags = 0x1;
                } else if (end > maxTick) {
                    // With 3 beats, maxTick is 288; a note starting at 276 with length 24 ends at
                    // 300 and is cut to 12.
                    child.setEndPoint(length - (end - maxTick));
                }
            }

            if (styleChildList.inUse > 0)
                StyleChildList.sortAndMark(styleChildList);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // invalidate redraws only this view. scroll means the layout's vertical offset or row
        // height changed, so every view of the layout is invalidated.
        boolean invalidate = false, scroll = false;

        final int action = ev.getActionMasked();
        // One tracker spans the whole gesture; resetGesture releases it and the next event obtains
        // a new one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);

        // The gesture position is the centroid of all pointers. The spread (xDiffScaled,
        // yDiffScaled) is twice the mean distance from it, so it tracks the distance between two
        // fingers. Pointers at x 100 and 300 give centroid 200 and spread 200.
        float x, y, xSum = 0, ySum = 0, xDiff = 0, yDiff = 0, xDiffScaled, yDiffScaled;
        // On ACTION_POINTER_UP the lifting pointer is still in the event, so it is skipped and
        // count is one lower. The centroid then already reflects the fingers that remain.
        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        int pointerCount = ev.getPointerCount(), skipIndex = pointerUp ? ev.getActionIndex() : -1;

        final int count = pointerUp ? pointerCount - 1 : pointerCount;

        for (int i = 0; i < pointerCount; i++) {
            if (skipIndex == i)
                continue;

            xSum += ev.getX(i);
            ySum += ev.getY(i);
        }

        x = xSum / count;
        y = ySum / count;

        for (int i = 0; i < pointerCount; i++) {
            if (skipIndex == i)
                continue;

            xDiff += Math.abs(ev.getX(i) - x);
            yDiff += Math.abs(ev.getY(i) - y);
        }

        xDiffScaled = (xDiff / count) * 2;
        yDiffScaled = (yDiff / count) * 2;

        switch(action) {
            case MotionEvent.ACTION_MOVE: {
                // While a note is active, a drag edits it: a horizontal drag changes its length
                // and a vertical drag changes its velocity.
                if (layout.sequence.activePitch.pitch > -1) {
                    if (!resizingNote) {
                        // Slop is measured from the down point. The axis is the one with the
                        // larger squared distance, chosen once that distance passes
                        // touchSlopSquared.
                        int dx = (int) (x - downX), xDistance = dx * dx;
                        int dy = (int) (y - downY), yDistance = dy * dy;

                        if (gestureAxis == 0) {
                            if (xDistance > yDistance) {
                                if (xDistance > touchSlopSquared) {
                                    gestureAxis = 1;
                                    resizingNote = true;
                                }
                            } else {
                                if (yDistance > touchSlopSquared) {
                                    gestureAxis = 2;
                                    resizingNote = true;
                                }
                            }
                        } else if (gestureAxis == 1 ? xDistance > touchSlopSquared : yDistance > touchSlopSquared) {
                            resizingNote = true;
                        }

                        if (resizingNote) {
                            // Starting an edit stops the parent from intercepting, cancels the tap
                            // and any pending long press, and reloads the active note from
                            // selection, which holds the note touched at ACTION_DOWN.
                            disallowIntercept();
                            layout.refreshTrackState();

                            tapPending = false;
                            draggingVertical = false;
                            draggingHorizontal = false;

                            layout.refreshTrackState();

                            if (longPressPending)
                                removeLongPressCallback();

                            layout.sequence.activePitch.copyFrom(selection);

                            CyroRioChannel channel = layout.sequence.get(selection.track);
                            if (channel != null) {
                                layout.sequence.activePitch.child = channel.styleChildList.get(selection.pitch);

                                // If the touched note cannot be resolved, resizingNote is cleared
                                // and the next move checks again.
                                if (layout.sequence.activePitch.child != null) {
                                    layout.sequence.activePitch.scale = (zoom / 96) * layout.sequence.activePitch.child.getEndPoint();
                                    layout.sequence.activePitch.index = layout.sequence.activePitch.child.getVelocity();
                                } else resizingNote = false;
                            } else resizingNote = false;
                        }
                    }

                    if (resizingNote){
                        switch (gestureAxis) {
                            case 1: {
                                // lastTouchX - x is negative when the finger moves right, which
                                // lengthens the note.
                                float dragX = lastTouchX - x;

                                // Width stays between one grid cell (zoom / beatQuantize pixels)
                                // and four beats (4 * zoom pixels). A drag pushing further past a
                                // limit the width already sits at is ignored.
                                final int max = (int) (4 * zoom);
                                final int subdivisions = delegate.beatQuantize;
                                final float min = zoom / subdivisions;
                                boolean doDrag = dragX < 0 ? layout.sequence.activePitch.scale < max : layout.sequence.activePitch.scale > min;
                                if (doDrag) {
                                    layout.sequence.activePitch.scale = layout.sequence.activePitch.scale - dragX;
                                    if (layout.sequence.activePitch.scale < min)
                                        layout.sequence.activePitch.scale = min;
                                    else if (layout.sequence.activePitch.scale > max)
                                        layout.sequence.activePitch.scale = max;

                                    final int step = 96 / subdivisions;

                                    // The pixel width is converted to ticks and floored to whole
                                    // grid steps. With zoom 200 and beatQuantize 4, min is 50 px
                                    // and step is 24 ticks; a width of 130 px gives 62.4,
                                    // truncated to 62, which is 2 steps, so 48 ticks. scale keeps
                                    // the unrounded width so small moves add up.
                                    noteLength = ((int) (layout.sequence.activePitch.scale / min * step) / step) * step;

                                    layout.sequence.activePitch.child.setEndPoint(noteLength);

                                    noteEdited = true;

                                    invalidate = true;
                                }

                                disallowIntercept();

                                break;
                            }

                            case 2: {
                                // Moving up gives a positive dragY and raises velocity by one per
                                // pixel, clamped to 10 through 127. noteVelocity follows, so new
                                // notes use the same velocity.
                                float dragY = lastTouchY - y;

                                boolean doDrag = dragY > 0 ? layout.sequence.activePitch.index < 0x7F : layout.sequence.activePitch.index > 10;

                                if (doDrag) {
                                    layout.sequence.activePitch.index = (int) (layout.sequence.activePitch.index + dragY);
                                    if (layout.sequence.activePitch.index < 10)
                                        layout.sequence.activePitch.index = 10;
                                    else if (layout.sequence.activePitch.index > 0x7F)
                                        layout.sequence.activePitch.index = 0x7F;

                                    layout.sequence.activePitch.child.setVelocity(layout.sequence.activePitch.index);
                                    noteVelocity = layout.sequence.activePitch.index;

                                    noteEdited = true;

                                    invalidate = true;
                                }

                                disallowIntercept();

                                break;
                            }
                        }
                    }
                } else {
                    // With no active note, a change in finger spread since lastScaledX/lastScaledY
                    // starts a pinch zoom along the axis whose spread changed most.
                    if (!draggingHorizontal) {
                        float xDistance = (xDiffScaled - lastScaledX);
                        xDistance *= xDistance;

                        float yDistance = (yDiffScaled - lastScaledY);
                        yDistance *= yDistance;

                        if (gestureAxis == 0) {
                            if (xDistance > yDistance) {
                                if (xDistance > touchSlopSquared) {
                                    gestureAxis = 1;
                                    draggingHorizontal = true;
                                }
                            } else {
                                if (yDistance > touchSlopSquared) {
                                    gestureAxis = 2;
                                    draggingHorizontal = true;
                                }
                            }
                        } else if (gestureAxis == 1 ? xDistance > touchSlopSquared : yDistance > touchSlopSquared) {
                            draggingHorizontal = true;
                        }

                        if (draggingHorizontal) {
                            disallowIntercept();
                            layout.refreshTrackState();

                            tapPending = false;
                            resizingNote = false;

                            if (longPressPending)
                                removeLongPressCallback();
                        }
                    }

                    if (draggingHorizontal) {
                        if (gestureAxis == 1) {
                            // dragX is the spread change since the pinch baseline and dragOffset
                            // is the part already applied, so dB is the change new in this event.
                            float dragX = xDiffScaled - lastScaledX;

                            float oldContentWidth = contentWidth;
                            // zoomX is the fraction of the content width under the centroid before
                            // zooming.
                            float zoomX = (layout.scrollX + x) / oldContentWidth;
                            float dA = dragOffset;
                            float dB = dragX - dragOffset;

                            boolean doDrag = dB > 0 ? zoom < maxZoom : zoom > minZoom;

                            if (doDrag) {
                                // The first event after a baseline only records dragOffset, so the
                                // spread used to pass the slop does not make the zoom jump. Each
                                // later step is scaled by zoom / minZoom, so zooming gets faster
                                // the further the grid is already enlarged.
                                if (dA != 0)
                                    zoom = zoom / minZoom * dB * 0.3f + zoom;

                                dragOffset = dragX;

                                if (zoom < minZoom)
                                    zoom = minZoom;
                                else if (zoom > maxZoom)
                                    zoom = maxZoom;

                                clampContentWidth();

                                // keep the content under the gesture center in place
                                scrollByX((contentWidth - oldContentWidth) * zoomX);

                                disallowIntercept();
                            } else {
                                // At a zoom limit, the baseline moves to the current spread, so
                                // reversing the pinch takes effect at once instead of first
                                // undoing the overshoot.
                                lastScaledX = xDiffScaled;
                                dragOffset = 0;
                            }

                            invalidate = doDrag;
                        } else {
                            // A vertical pinch changes the layout's row height with the same
                            // scheme at 0.25 per step. It then clamps the layout's scroll,
                            // rescales the channel rack text, and scrolls to keep the row under
                            // the centroid in place.
                            DrumBuilderLayout v = layout;
                            float dragY = yDiffScaled - lastScaledY;
                            float oldContentHeight = v.contentHeight;
                            float zoomY = (v.scrollY + y) / oldContentHeight;
                            float dA = dragOffset;
                            float dB = dragY - dragOffset;

                            boolean doDrag = dB > 0 ? v.zoom < v.maxZoom : v.zoom > v.minZoom;

                            if (doDrag) {
                                if (dA != 0)
                                    v.zoom = v.zoom / v.minZoom * dB * 0.25f + v.zoom;

                                dragOffset = dragY;

                                if (v.zoom < v.minZoom)
                                    v.zoom = v.minZoom;
                                else if (v.zoom > v.maxZoom)
                                    v.zoom = v.maxZoom;

                                v.clampScroll();
                                layout.channelRack.updateTextScale();

                                scrollByY((layout.contentHeight - oldContentHeight) * zoomY);

                                disallowIntercept();
                                // Row height affects every view of the layout, so all of them are
                                // invalidated at the end of the event.
                                scroll = true;
                            } else {
                                lastScaledY = yDiffScaled;
                                dragOffset = 0;
                            }
                        }
                    }

                    // Separately from the pinch test, movement of the centroid from the down point
                    // past the slop starts a scroll. Nothing here checks draggingHorizontal, so
                    // one gesture can both zoom and scroll.
                    if (!draggingVertical) {
                        int dx = (int) (x - downX);
                        int xDistance = dx * dx;
                        int dy = (int) (y - downY);
                        int yDistance = dy * dy;

                        if (gestureAxis == 0) {
                            if (xDistance > yDistance) {
                                if (xDistance > touchSlopSquared) {
                                    gestureAxis = 1;
                                    draggingVertical = true;
                                }
                            } else {
                                if (yDistance > touchSlopSquared) {
                                    gestureAxis = 2;
                                    draggingVertical = true;
                                }
                            }
                        } else if (gestureAxis == 1 ? xDistance > touchSlopSquared : yDistance > touchSlopSquared)
                            draggingVertical = true;

                        if (draggingVertical) {
                            disallowIntercept();
                            layout.refreshTrackState();

                            tapPending = false;
                            resizingNote = false;

                            if (longPressPending)
                                removeLongPressCallback();
                        }
                    }

                    if (draggingVertical) {
                        switch (gestureAxis) {
                            case 1: {
                                // scrollByX reports whether the offset moved, so dragging against
                                // an edge does not redraw.
                                invalidate |= scrollByX(lastTouchX - x);
                                disallowIntercept();
                                break;
                            }

                            case 2: {
                                scroll |= scrollByY(lastTouchY - y);
                                disallowIntercept();
                                break;
                            }
                        }
                    }
                }

                // The previous centroid is stored only after every delta above has used the old
                // one.
                lastTouchX = x;
                lastTouchY = y;

                if (scroll) {
                    layout.invalidateViews();
                } else if (invalidate) {
                    postInvalidateOnAnimation();
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                // Only a scroll flings. A finished length or velocity edit is reported to the
                // listener once here rather than on every move.
                if (draggingVertical || resizingNote) {
                    if (draggingVertical) {
                        final VelocityTracker velocityTracker = this.velocityTracker;
                        // Fling velocity is read for the pointer at index 0 of this event.
                        final int id = ev.getPointerId(0);
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        // computeScroll reads flingAxis to decide which offset the running fling
                        // updates.
                        flingAxis = gestureAxis;

                        if (flingAxis == 1) {
                            final int initialVelocity = (int) velocityTracker.getXVelocity(id);

                            if (Math.abs(initialVelocity) > minFlingVelocity) {
                                // Content moves opposite to the finger, so the velocity is
                                // negated. A fling starts only if it can move: at scrollX 0 only
                                // with a positive velocity, and at maxScrollX only with a negative
                                // one.
                                final int velocityX = -initialVelocity;
                                final int maxScrollX = (int) (contentWidth - viewWidth);
                                int scrollX = layout.scrollX;
                                boolean flingHorizontally = (scrollX > 0 || velocityX > 0) && (scrollX < maxScrollX || velocityX < 0);
                                if (flingHorizontally) {
                                    scroller.fling(scrollX, 0, velocityX, 0, 0, maxScrollX, 0, 0);
                                    postInvalidateOnAnimation();
                                }
                            }
                        } else {
                            final int initialVelocity = (int) velocityTracker.getYVelocity(id);

                            if (Math.abs(initialVelocity) > minFlingVelocity) {
                                final int velocityY = -initialVelocity;
                                DrumBuilderLayout v = layout;

                                final int maxScrollY = (int) (v.contentHeight - v.viewHeight);
                                int scrollY = v.scrollY;
                                boolean flingVertically = (scrollY > 0 || velocityY > 0) && (scrollY < maxScrollY || velocityY < 0);
                                if (flingVertically) {
                                    // Passing scrollX as both x bounds keeps the horizontal offset
                                    // fixed during a vertical fling.
                                    scroller.fling(v.scrollX, scrollY, 0, velocityY, v.scrollX, v.scrollX, 0, maxScrollY);
                                    layout.invalidateViews();
                                }
                            }
                        }
                    } else if (noteEdited) {
                        noteEdited = false;
                        layout.listener.onStepsChanged();
                    }

                    // A drag or an edit never also counts as a tap.
                    tapPending = false;
                }

                if (tapPending) {
                    // A tap in the time bar moves the playhead to the start of the tapped grid
                    // cell and drops the active note.
                    if (y < layout.timeBarHeight) {
                        layout.selectedTheme.currentStep = quantizedTickAt(x);
                        layout.listener.onPositionChanged();
                        clearSelection();
                        postInvalidateOnAnimation();
                    } else {
                        // While a note is active, any tap in the grid only deselects it.
                        if (layout.sequence.activePitch.pitch > -1) {
                            clearSelection();
                            layout.listener.onStepsChanged();
                            postInvalidateOnAnimation();
                        } else {
                            int trackIndex = trackIndexAt(y);
                            CyroRioChannel channel = layout.sequence.get(trackIndex);
                            if (channel != null) {
                                int tick = tickAt(x);
                                int pitch = findNoteIndex(channel.styleChildList, tick);

                                // A tap on an empty spot adds a note at the cell start. A tap on a
                                // note flags it with 1, the flag findNoteIndex stops at, and makes
                                // its length and velocity the new defaults.
                                if (pitch == -1)
                                    addNote(quantizedTickAt(x), trackIndex);
                                else {
                                    StyleChildList styleChildList = channel.styleChildList;
                                    StyleChild styleChild = null;
                                    if (pitch >= 0 && pitch <= styleChildList.inUse) {
                                        styleChild = (StyleChild) styleChildList.elements[pitch];
                                        styleChild.flags = 1;
                                    }

                                    if (styleChild != null) {
                                        noteLength = styleChild.getEndPoint();
                                        noteVelocity = styleChild.getVelocity();
                                    }

                                    StyleChildList.sortAndMark(styleChildList);
                                    layout.listener.onStepsChanged();
                                    layout.refreshView(0);
                                }

                                postInvalidateOnAnimation();
                            }
                        }
                    }
                }

                // Every up clears the gesture state, including the velocity tracker used for the
                // fling above.
                resetGesture();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Rebasing the down point, last point and spread to the remaining fingers keeps
                // the centroid jump from being read as movement.
                lastTouchX = x;
                downX = x;
                lastTouchY = y;
                downY = y;
                lastScaledX = xDiffScaled;
                lastScaledY = yDiffScaled;
                dragOffset = 0;

                if (longPressPending)
                    removeLongPressCallback();

                // If the lifting finger moved opposite to any remaining finger along the gesture
                // axis, as in a pinch, the tracker is cleared so the final release does not fling.
                if (gestureAxis == 1) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final int pointerId = ev.getPointerId(skipIndex);
                    final float vx = velocityTracker.getXVelocity(pointerId);

                    for (int i = 0; i < pointerCount; i++) {
                        if (i == skipIndex)
                            continue;

                        float vx2 = velocityTracker.getXVelocity(ev.getPointerId(i));
                        if (vx2 * vx < 0) {
                            velocityTracker.clear();
                            break;
                        }
                    }
                } else if (gestureAxis == 2) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final int pointerId = ev.getPointerId(skipIndex);
                    final float vy = velocityTracker.getYVelocity(pointerId);

                    for (int i = 0; i < pointerCount; i++) {
                        if (i == skipIndex)
                            continue;

                        float vy2 = velocityTracker.getYVelocity(ev.getPointerId(i));
                        if (vy2 * vy < 0) {
                            velocityTracker.clear();
                            break;
                        }
                    }
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                resetGesture();
                break;
            }

            // An added finger rebases the same way as a pointer up and cancels any pending long
            // press.
            case MotionEvent.ACTION_POINTER_DOWN: {
                lastTouchX = x;
                downX = x;
                lastTouchY = y;
                downY = y;
                lastScaledX = xDiffScaled;
                lastScaledY = yDiffScaled;
                dragOffset = 0;

                if (longPressPending)
                    removeLongPressCallback();

                break;
            }

            case MotionEvent.ACTION_DOWN: {
                lastTouchX = x;
                downX = x;
                lastTouchY = y;
                downY = y;
                lastScaledX = xDiffScaled;
                lastScaledY = yDiffScaled;
                // While a note is active, touching a different note schedules a long press that
                // switches the selection. Touching the active note or an empty spot schedules
                // nothing. tapPending keeps the value resetGesture gave it.
                if (layout.sequence.activePitch.pitch > -1) {
                    int trackIndex = -1;
                    int pitch = -1;

                    if (y >= layout.timeBarHeight) {
                        trackIndex = trackIndexAt(y);
                        if (trackIndex > -1) {
                            CyroRioChannel channel = layout.sequence.get(trackIndex);
                            if (channel != null) {
                                int tick = tickAt(x);
                                pitch = findNoteIndex(channel.styleChildList, tick);
                            }
                        }
                    }

                    if (pitch > -1) {
                        selection.track = trackIndex;
                        selection.pitch = pitch;

                        if (!layout.sequence.activePitch.matches(selection)) {
                            longPressPending = true;
                            pendingX = x;
                            pendingY = y;

                            postDelayed(longPressRunnable, longPressTimeout);
                        }
                    }
                } else {
                    // A touch during a fling stops it and claims the gesture from the parent; the
                    // flag is then cleared along with the others.
                    draggingVertical = !scroller.isFinished();
                    if (draggingVertical)
                        disallowIntercept();

                    if (!scroller.isFinished())
                        scroller.abortAnimation();

                    draggingVertical = resizingNote = draggingHorizontal = false;
                    tapPending = true;
                    selection.reset();

                    if (y >= layout.timeBarHeight) {
                        // trackIndexAt truncates toward zero, so points just above the grid would
                        // map to track 0; the y test above keeps the time bar out.
                        selection.track = trackIndexAt(y);

                        if (selection.track > -1) {
                            int tick = tickAt(x);

                            CyroRioChannel channel = layout.sequence.get(selection.track);
                            // A missing channel ends handling early, with tapPending already set.
                            if (channel == null)
                                return true;

                            selection.pitch = findNoteIndex(channel.styleChildList, tick);
                            // The long press can be scheduled when no note lies under the finger,
                            // since it then adds a note there.
                            if (!layout.sequence.activePitch.matches(selection)) {
                                longPressPending = true;
                                pendingX = x;
                                pendingY = y;

                                postDelayed(longPressRunnable, longPressTimeout);
                            }
                        }
                    }
                }

                break;
            }
        }

        return true;
    }

    @Override
    public boolean awakenScrollBars() {
        return true;
    }

    /* called when zoom changes, recomputes the content width and keeps it at least as wide as the view */
    public void clampContentWidth() {
        // With 4 beats and a 1080 px view, minZoom is 270. Any smaller zoom would leave the
        // content narrower than the view, so zoom snaps back and horizontal scroll returns to 0.
        contentWidth = zoom * delegate.timeSignatureNumerator;
        if (contentWidth < viewWidth) {
            layout.scrollX = 0;
            scrollTo(0, layout.scrollY);
            zoom = minZoom;
            contentWidth = viewWidth;
        }
    }

    /**
     * minZoom fits all beats across the view width. maxZoom is touchSize * beats * beatQuantize
     * pixels per beat, for example 48 * 4 * 4 = 768. onLayout reruns this on every pass.
     */
    public void updateZoomLimits() {
        maxZoom = touchSize * delegate.timeSignatureNumerator * delegate.beatQuantize;
        minZoom = viewWidth / (float) delegate.timeSignatureNumerator;
    }

    @Override
    public void computeScroll() {
        // Advances the fling started in onTouchEvent one frame at a time; computeScrollOffset
        // returns false once it has ended.
        if (scroller.computeScrollOffset()) {
            layout.scrollX = scroller.getCurrX();
            if (flingAxis == 1) {
                // The horizontal offset is applied with this view's own scrollTo; the vertical
                // offset goes through the layout's scrollViews.
                scrollTo(layout.scrollX, layout.scrollY);
                postInvalidateOnAnimation();
            } else {
                layout.scrollY = scroller.getCurrY();
                layout.scrollViews();
                layout.invalidateViews();
            }
        }
    }

    public void clearSelection() {
        // Only the active note is reset; selection keeps its values.
        layout.sequence.activePitch.reset();
    }

    @Override
    @SuppressLint({"MissingSuperCall", "WrongCall"})
    public void draw(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        float x, y;
        int j;
        final int endX = viewWidth + layout.scrollX;
        final int height = layout.viewHeight + layout.scrollY;
        // When the content is shorter than the view, grid lines stop at the content bottom instead
        // of the view bottom.
        final int contentHeight = layout.viewHeight > this.layout.contentHeight ? (int) (layout.contentHeight + layout.scrollY) : height;
        final float quantizeBeatWidth = zoom / delegate.beatQuantize;

        // In hasSteps mode, rows before activeTrack are skipped without advancing y, so the active
        // track is drawn first, right under the time bar at the current scroll. Otherwise, rows
        // keep their slots and off-screen rows are skipped.
        y = layout.hasSteps ? layout.timeBarHeight + layout.scrollY : layout.timeBarHeight;

        for (int i = 0; i < layout.sequence.inUseCount; i++) {
            if (layout.hasSteps) {
                if (i < layout.sequence.activeTrack)
                    continue;
            } else if (y + layout.zoom < layout.scrollY || y > height) {
                y += layout.zoom;
                continue;
            }

            // Even rows get a stripe; odd rows show the background.
            if ((i & 1) == 0)
                canvas.drawRect(layout.scrollX, y, layout.scrollX + viewWidth, y + layout.zoom, rowPaint);

            y += layout.zoom;
        }

        x = 0;

        for (int i = 0; i < delegate.timeSignatureNumerator; i++) {
            if (x + zoom < layout.scrollX || x > endX) {
                x += zoom;
                continue;
            }

            canvas.drawLine(x, layout.scrollY, x, contentHeight, beatPaint);

            if (quantizeBeatWidth >= minVisibleQuantizeWidth) {
                float qx = x + quantizeBeatWidth;
                for (j = 1; j < delegate.beatQuantize; j++) {
                    canvas.drawLine(qx, this.layout.scrollY, qx, contentHeight, divisionPaint);
                    qx += quantizeBeatWidth;
                }
            }

            x += zoom;
        }

        final float pitchScale = (zoom / 96.0f);

        x = 0;
        // Note bars stand on the bottom of their row, so y starts one row height below the time
        // bar.
        y = layout.hasSteps ? layout.timeBarHeight + layout.zoom + layout.scrollY : layout.timeBarHeight + layout.zoom;

        for (int i = 0; i < layout.sequence.inUseCount; i++) {
            if (layout.hasSteps) {
                if (i != layout.sequence.activeTrack)
                    continue;
            } else if (y + layout.zoom < layout.scrollY || y - layout.zoom > height) {
                y += layout.zoom;
                continue;
            }

            final CyroRioChannel channel = layout.sequence.get(i);

            if (channel != null) {
                for (j = 0; j < channel.styleChildList.inUse; j++) {
                    StyleChild child = (StyleChild) channel.styleChildList.elements[j];

                    noteRect.left = (x + child.getStart() * pitchScale);
                    // Width is the length times pitchScale minus pitchInset, which leaves a gap
                    // before the next note. A bar wholly outside the visible x range is skipped.
                    noteRect.right = child.getEndPoint() * pitchScale + noteRect.left - pitchInset;

                    if (noteRect.right < layout.scrollX || noteRect.left > endX)
                        continue;

                    float velocity = (float) child.getVelocity() / 127.0f;
                    // Height scales with velocity. With a 100 px row, an inset of 4 and velocity
                    // 64, the bar is 96 * 64 / 127, about 48 px tall.
                    float h = (layout.zoom - pitchInset) * velocity;
                    noteRect.bottom = y;
                    noteRect.top = y - h;

                    if (y < layout.scrollY || noteRect.top > height)
                        continue;

                    if (channel.mute) {
                        canvas.drawRoundRect(noteRect, pitchCornerRadius, pitchCornerRadius, lockedPaint);
                    } else {
                        // selected note: velocity bar plus a frame over the full row height
                        if (j == layout.sequence.activePitch.pitch && i == layout.sequence.activePitch.track) {
                            // The frame reuses noteRect with its top moved up a full row height.
                            canvas.drawRoundRect(noteRect, pitchCornerRadius, pitchCornerRadius, layout.themes[channel.theme].dotPaint);
                            noteRect.top = noteRect.bottom - layout.zoom;
                            canvas.drawRoundRect(noteRect, pitchCornerRadius, pitchCornerRadius, layout.themes[channel.theme].strokePaint);
                        } else {
                            canvas.drawRoundRect(noteRect, pitchCornerRadius, pitchCornerRadius, layout.themes[channel.theme].fillPaint);
                        }
                    }
                }
            }

            y += layout.zoom;
        }

        // The time bar background is drawn after the notes, so it covers any note scrolled under
        // it.
        canvas.drawRect(layout.scrollX, layout.scrollY, layout.scrollX + viewWidth,
                layout.scrollY + layout.timeBarHeight, headerPaint);

        String l;
        // While a note is active, the bar shows one centered label looked up by that note's
        // velocity. Otherwise, each visible beat gets a label looked up by its beat number plus
        // one.
        if (layout.sequence.activePitch.pitch > -1 && layout.sequence.activePitch.child != null) {
            l = NoteNames.names[layout.sequence.activePitch.child.getVelocity()];

            x = layout.scrollX + (viewWidth >> 1);
            canvas.drawText(l, x, layout.scrollY + labelOffset + timeTextHalfHeight, centerTextPaint);
        } else {
            // y is reused here as the horizontal text offset; x is still 0 from the note pass.
            y = timeTextOffsetX;
            for (int i = 0; i < delegate.timeSignatureNumerator; i++) {
                if (x + zoom < layout.scrollX || x > endX) {
                    x += zoom;
                    continue;
                }

                l = NoteNames.names[i + 1];
                canvas.drawText(l, x + y, layout.scrollY + labelOffset + timeTextHalfHeight, timeTextPaint);

                x += zoom;
            }
        }

        x = layout.selectedTheme.currentStep;
        if (x > -1) {
            // currentStep is in ticks, and -1 hides the marker. With zoom 192, tick 96 sits at x
            // 192.
            x = (int) ((zoom / 96.0f) * x);
            canvas.drawLine(x, layout.scrollY + layout.timeBarHeight, x, layout.scrollY + layout.viewHeight, indicatorPaint);
            // The circle's center sits half a stroke plus the radius above the time bar's bottom
            // edge, so its outline ends at that edge.
            y = layout.scrollY + layout.timeBarHeight - indicatorHalfStroke - indicatorRadius;
            canvas.drawCircle(x, y, indicatorRadius, indicatorPaint);
        }
    }

    /**
     * Returns false without moving when already at the edge in the direction of dx; a dx of 0
     * takes the left-edge branch. Otherwise, the offset is truncated to int, clamped to [0,
     * contentWidth - viewWidth] and applied with scrollTo.
     */
    public final boolean scrollByX(float dx) {
        final int maxScrollX = (int) (contentWidth - viewWidth);
        if (dx > 0) {
            if (layout.scrollX >= maxScrollX)
                return false;
        } else {
            if (layout.scrollX <= 0)
                return false;
        }

        layout.scrollX = (int) (layout.scrollX + dx);

        if (layout.scrollX < 0) {
            layout.scrollX = 0;
        } else if (layout.scrollX > maxScrollX) {
            layout.scrollX = maxScrollX;
        }

        scrollTo(layout.scrollX, layout.scrollY);
        return true;
    }

    /**
     * Works like scrollByX, but for the layout's vertical offset, and applies it through the
     * layout's scrollViews instead of this view's scrollTo.
     */
    public final boolean scrollByY(float dy) {
        DrumBuilderLayout v = layout;
        final int maxScrollY = (int) (v.contentHeight - v.viewHeight);
        if (dy > 0) {
            if (v.scrollY >= maxScrollY)
                return false;
        } else {
            if (v.scrollY <= 0)
                return false;
        }

        v.scrollY = (int) (v.scrollY + dy);

        if (v.scrollY < 0) {
            v.scrollY = 0;
        } else if (v.scrollY > maxScrollY) {
            v.scrollY = maxScrollY;
        }

        v.scrollViews();
        return true;
    }

    /**
     * Resets all touch state in preparation for a new gesture.
     * Called by ACTION_CANCEL and ACTION_UP.
     */
    public final void resetGesture() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        // tapPending is set true so the next gesture starts as a possible tap.
        tapPending = true;
        draggingHorizontal = draggingVertical = resizingNote = false;
        gestureAxis = 0;

        if (longPressPending)
            removeLongPressCallback();
    }

    /**
     * Returns the index of the first note whose span contains tick. Failing that, it returns the
     * note starting nearest tick inside tick's grid cell and less than one cell away, or -1. With
     * beatQuantize 4 the cell is 24 ticks: tick 50 lies in cell 48 to 71, so a note at 60 with
     * length 5 matches at distance 10.
     */
    public int findNoteIndex(StyleChildList pitches, int tick) {
        int pitch = -1;
        final int substep = 96 / delegate.beatQuantize;
        final int quantizedTick = (tick / substep) * substep;
        int dist = substep;

        for(int i = 0; i < pitches.inUse; i++) {
            StyleChild child = (StyleChild) pitches.elements[i];

            // stop at notes flagged as removed
            if ((child.flags & 0x1) == 1)
                break;

            long params = child.params;
            int start = (int) ((params >> 16) & 0xFFFF);
            int end = (int) ((params >> 32) & 0xFFFF) + start;

            // A containing note ends the scan at once, even if a nearer start appears later in the
            // list.
            if (tick >= start && tick < end) {
                pitch = i;
                break;
            } else if (start >= quantizedTick && start < quantizedTick + substep) {
                int newDist = Math.abs(tick - start);
                if (newDist < dist) {
                    dist = newDist;
                    pitch = i;
                }
            }
        }

        return pitch;
    }

    public int trackIndexAt(float y) {
        // Gives the row under a view y. With scrollY 0, a time bar of 50 and rows of 100, y 250 is
        // track 2. Points above the grid truncate toward zero, so y 20 gives track 0, not -1;
        // callers test timeBarHeight first.
        return (int) ((y + layout.scrollY - layout.timeBarHeight) / layout.zoom);
    }

    public int tickAt(float x) {
        // Gives the unquantized tick under a view x. With zoom 192 a tick is 2 px, so x 100 at
        // scrollX 50 is tick 75.
        return (int) ((x + layout.scrollX) / (zoom / 96.0f));
    }

    public int quantizedTickAt(float x) {
        int subdivisions = delegate.beatQuantize;
        int step = 96 / subdivisions;
        // Floors to the grid cell. With zoom 192 and beatQuantize 4 a cell is 48 px and 24 ticks,
        // so x 130 at scrollX 0 is cell 2, tick 48.
        int scale = (int)((x + layout.scrollX) / (zoom / subdivisions));
        return step * scale;
    }

    /**
     * Velocities already inside the range are left alone; the layout is notified once, after every
     * track has been visited.
     */
    public void clampNoteVelocities(int min, int max) {
        // clamp every note's velocity to [min, max]
        for(int i = 0; i < layout.sequence.inUseCount; i++) {
            final CyroRioChannel channel = layout.sequence.get(i);
            if (channel == null)
                continue;

            for(int j = 0; j < channel.styleChildList.inUse; j++) {
                StyleChild child = (StyleChild) channel.styleChildList.elements[j];
                int v = child.getVelocity();
                if (v < min)
                    child.setVelocity(min);
                else if (v > max)
                    child.setVelocity(max);
            }
        }

        layout.notifyAndRefresh();
    }

    public void removeLongPressCallback() {
        removeCallbacks(longPressRunnable);
        longPressPending = false;
    }

    public void disallowIntercept() {
        layout.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Zoom limits depend on the width, so they are recomputed on every layout. Zoom is reset
        // to fit the whole pattern only on the first pass.
        viewWidth = r - l;
        updateZoomLimits();

        if (firstLayout) {
            zoom = minZoom;
            layout.scrollX = 0;
            layout.scrollTo(0, layout.scrollY);
            firstLayout = false;
        }

        clampContentWidth();
        // Half the time bar height; draw uses it as the center line for the bar's labels.
        labelOffset = layout.timeBarHeight >> 1;
    }

    /**
     * Recomputes the limits the same way as updateZoomLimits and fits the whole pattern in view,
     * with the content width equal to the view width.
     */
    public void resetZoom() {
        layout.scrollX = 0;
        maxZoom = touchSize * delegate.timeSignatureNumerator * delegate.beatQuantize;
        zoom = minZoom = viewWidth / (float) delegate.timeSignatureNumerator;
        scrollTo(0, layout.scrollY);
        contentWidth = viewWidth;
    }

    public void setDelegate(GridConfig config) {
        this.delegate = config;
    }

    public void setPlaying(boolean playing) {
        // While playing, addNote sends no note event.
        this.playing = playing;
        postInvalidateOnAnimation();
    }
}
