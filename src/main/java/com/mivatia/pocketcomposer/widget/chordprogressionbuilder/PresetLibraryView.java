/*
 * Shows a horizontally scrolling strip of preset cells as rounded rectangles with a title and a
 * small tick label, built on the DrumGridView gesture machinery. onTouchEvent tracks the min and
 * max X of all pointers to tell a scroll from an item drag or a vertical item drag, and on release
 * it flings, snaps, settles or hands a tap to handleTap. onItemPressed writes the pressed preset's
 * chord data and indexes into the selected grooves or chords of the layout view reached through
 * the listener, records history and queues a chord for playback. setModel, refreshItems and
 * settleScroll recompute the layout width after the data changes.
 */
package com.mivatia.pocketcomposer.widget.chordprogressionbuilder;

import app.attrs.AttrIds;
import app.bravaro.ChordList;
import app.bravaro.Preset;
import app.bravaro.PresetList;
import app.bravaro.TimelineChord;
import app.bravaro.TimelineGroove;
import app.bravaro.TimelineItem;
import app.cyrorio.ItemList;
import app.cyrorio.TimedItem;
import app.bribenor.AppSettings;
import app.bribenor.BribeNorController;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;

import java.lang.ref.WeakReference;

import ui.view.ChordParams;
import text.buffer.TextBuffer;
import threads.Task;
import app.audiopanel.TickLabels;
import app.ui.Interpolator2;

public class PresetLibraryView extends DrumGridView {
    /**
     * Bold, centered paint for the tick label drawn near each cell's bottom right corner.
     */
    public Paint textPaint2;

    /**
     * Measured once from textPaint2 in the constructor.
     */
    public int textHeight3;

    /**
     * Width of "00/00" in textPaint2; onDraw places the tick label half of this width in from the
     * cell's right edge.
     */
    public int textWidth;

    public final TextBuffer labelBuffer = new TextBuffer(16);

    /**
     * Distance above contentBottom at which the tick label baseline sits.
     */
    public final int tickOffset;

    /**
     * onItemPressed casts this to BribeNorController, so it must be one by the time a preset is
     * pressed.
     */
    public Listener listener;
    /**
     * Y of the tracked pointer at the last down or at a change of tracked pointer.
     */
    public float touchY;

    public PresetLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Starts from the shared clock's current section; setModel replaces the list later.
        items = AppSettings.instance.clock.getCurrentSection();
        minItemWidth = context.getResources().getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.min_touch_size);

        // In this styled array, index 1 colors the tick label and index 0 colors the local copy
        // made below.
        final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.presetLibraryView, com.mivatia.pcomposer.R.attr.presetLibraryStyle, 0);

        Resources res = context.getResources();

        textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint2.setColor(a.getColor(1, 0));
        textPaint2.setFakeBoldText(true);
        textPaint2.setTextSize(res.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.timeline_extra_text_size2));
        textPaint2.setTextAlign(Paint.Align.CENTER);

        // ascent() is negative, so this is the ascent height less the descent: ascent -20 and
        // descent 5 give 15.
        textHeight3 = (int) Math.abs(-textPaint2.ascent() - textPaint2.descent());
        Math.max(textPaint2.measureText("00"), textHeight3);
        textWidth = (int) textPaint2.measureText("00/00");

        Paint mHalfTextPaint = new Paint(textPaint2);
        mHalfTextPaint.setColor(a.getColor(0, 0));

        setHapticFeedbackEnabled(true);

        tickOffset = res.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.timeline_tick_offset2);
        // Row height; a vertical drag longer than this snaps on release instead of settling.
        itemHeight = res.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.builder_item_height2);

        a.recycle();
    }

    @Override
    public void refreshItems() {

        // Lays the items out from the left padding and keeps the total as the scroll extent;
        // resetting jumpSmoother stops any running position blend, so onDraw uses the final
        // positions.
        contentWidth = ItemList.arrangeAndPosition(items, paddingLeft);

        jumpSmoother.reset();
        postInvalidateOnAnimation();
    }

    @Override
    public void settleScroll() {
        // Walks from the start until the first item with bit 1. Each item before it that has bit 2
        // gets flags set to exactly 1, which drops any other bits. Example: flags 2, 3, 0 make the
        // first item 1, and the loop stops at the second because 3 & 1 is 1.
        for (int i = 0; i < items.size; i++) {
            final Preset item = (Preset) items.elements[i];
            if ((item.flags & 1) == 1)
                break;
            if ((item.flags & 2) == 2)
                item.flags = 1;
        }

        // Same layout pass as refreshItems, but without resetting the jump animation or
        // invalidating.
        contentWidth = ItemList.arrangeAndPosition(items, paddingLeft);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();

        // The tracker is created lazily and fed every event, the down included, so velocities
        // cover the whole gesture.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        // the pointer that is going up does not count for the bounds below
        final int skipIndex = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;

        // The bounds start inverted, so the first counted pointer sets both of them; with a single
        // pointer, minX and maxX are equal.
        float minX = viewWidth, maxX = 0;
        final int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            float x = event.getX(i);
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // velocityX and velocityY keep the gesture's starting min and max X, used to
                // measure the distance from the start. downX and downY keep the previous
                // event's bounds.
                velocityX = downX = minX;
                velocityY = downY = maxX;
                // A down while the scroller still runs claims the gesture from the parent and
                // stops the scroller; touching is then cleared, so a scroll must still pass the
                // slop test.
                touching = !scroller.isFinished();
                if (touching) requestParentNoIntercept();
                if (!scroller.isFinished())
                    scroller.abortAnimation();
                touching = false;

                touchX = event.getX();
                touchY = event.getY();
                touchStartY = touchY;
                // Stays true only while the gesture still counts as a tap; ACTION_UP then calls
                // handleTap.
                longPressPending = true;

                // save the ID of this pointer
                activePointerId = event.getPointerId(0);

                final int hitIndex = indexForX(touchX);
                // True when the down lands on an item index.
                dragging = (hitIndex > -1);

                if (dragging) {
                    pressedItem = itemAt(touchX);
                    // Pressing an item with bit 2 keeps the parent from intercepting, so that item
                    // can be dragged.
                    if (pressedItem != null && (pressedItem.flags & 2) == 2) {
                        requestParentNoIntercept();
                    }
                } else {
                    pressedItem = null;
                }

                // A down on an item that is already active starts no long-press timer.
                longPressTriggered = items.isActive(hitIndex);
                if (dragging && !longPressTriggered) {
                    // The long-press runnable fires after DrumGridView.longPressTimeout unless
                    // cancelLongPress runs first, on movement or on a second finger.
                    postDelayed(longPressRunnable, DrumGridView.longPressTimeout);
                    longPressActive = true;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger resets the start and previous bounds, cancels the long press and
                // tap, and stops item dragging. The gesture can then only scroll. pressedItem is
                // looked up at the first finger's stored X.
                velocityX = downX = minX;
                velocityY = downY = maxX;
                pressedItem = itemAt(touchX);

                requestParentNoIntercept();
                if (longPressActive) cancelLongPress();
                longPressPending = false;
                dragging = false;
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // The bounds are reset without the lifted pointer, so the remaining fingers do not
                // cause a jump.
                velocityX = downX = minX;
                velocityY = downY = maxX;

                final int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    // the tracked pointer went up, continue with another one
                    final int newIndex = upIndex == 0 ? 1 : 0;
                    touchX = event.getX(newIndex);
                    touchStartY = touchY = event.getY(newIndex);
                    pressedItem = itemAt(touchX);
                    activePointerId = event.getPointerId(newIndex);
                }

                // Pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int upId = event.getPointerId(skipIndex);
                final float upVelocity = velocityTracker.getXVelocity(upId);
                // drop the tracked velocity if the remaining pointers move the other way
                for (int i = 0; i < count; i++) {
                    if (i == skipIndex) continue;
                    final int id = event.getPointerId(i);
                    // A negative product means opposite signs: a lifted finger at 300 px/s and a
                    // remaining one at -50 give -15000, so the tracker is cleared and no fling
                    // speed carries over.
                    if (velocityTracker.getXVelocity(id) * upVelocity < 0) {
                        velocityTracker.clear();
                        break;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                boolean handled;

                // Horizontal scroll detection runs only while no item drag, vertical item drag or
                // long press owns the gesture.
                if (!draggingItem && !scrollingItems && !longPressTriggered) {
                    // Example: start bounds 100 and 200 give a midpoint of 150. Current bounds 130
                    // and 230 give 180, so the distance is 30 and its square, 900, is compared
                    // with touchSlopSquared.
                    float deltaCurrentX = (minX + maxX) * 0.5f; // middle of the pointers
                    float deltaOldX = (downX + downY) * 0.5f; // previous middle
                    // Old minus new, so fingers moving right by 10 pass -10 to scrollByDelta.
                    float deltaAverageX = deltaOldX - deltaCurrentX; // movement since the previous event
                    int distance = (int) (deltaCurrentX - (velocityX + velocityY) * 0.5f); // distance from start
                    int distSquared = distance * distance;
                    float keepGoing;

                    float start, end;
                    float delta1 = minX - downX;
                    float delta2 = maxX - downY;

                    start = minX - velocityX;
                    end = maxX - velocityY;
                    // 1 only when the leftmost and rightmost pointers both moved the same way from
                    // the start; a pinch, where they move apart, gives 0 and does not start a
                    // scroll.
                    keepGoing = (start > 0 && end > 0 || start < 0 && end < 0) ? 1 : 0;

                    if (!touching) {

                        // One pointer only has to pass the slop; several pointers must also move
                        // together.
                        if ((count == 1 || keepGoing > 0) && distSquared > touchSlopSquared) {
                            touching = true;
                            longPressPending = false;
                            dragging = false;
                            requestParentNoIntercept();

                            longPressTriggered = false;
                            draggingItem = false;

                            if (longPressActive) cancelLongPress();
                        }
                    }

                    if (touching) {
                        // Unlike keepGoing, this compares with the previous event. When the bounds
                        // move in opposite directions, nothing scrolls, but the previous bounds
                        // still update.
                        boolean sameDirection = count == 1 || delta1 > 0 && delta2 > 0 || delta1 < 0 && delta2 < 0;

                        downX = minX;
                        downY = maxX;

                        handled = sameDirection ? scrollByDelta(deltaAverageX) : false;

                        requestParentNoIntercept();
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }

                // Y comes from the tracked pointer, which may have changed at a pointer up.
                int index = event.findPointerIndex(activePointerId);
                float y = event.getY(index);
                float dyAbs = Math.abs(y - touchStartY);

                // Vertical movement past touchSlop ends tap status even when no scroll has
                // started.
                if (dyAbs > touchSlop)
                    longPressPending = false;

                // Item editing happens only in edit mode, and only while horizontal scrolling has
                // not taken the gesture.
                if (inEditMode && !touching) {
                    final float x = event.getX(index);
                    final float dxAbs = Math.abs(x - touchX);

                    if (!draggingItem && !scrollingItems) {
                        boolean hasActiveTouchItem = (pressedItem != null && (pressedItem.flags & 2) == 2);

                        if (dragging && hasActiveTouchItem) {
                            requestParentNoIntercept();
                        }

                        // More than a tap
                        if (dxAbs > touchSlop || dyAbs > touchSlop) {
                            if (longPressActive) cancelLongPress();
                            if (hasActiveTouchItem) {

                                // Mostly horizontal movement on an active item starts dragging it.
                                // Mostly vertical movement with the grid shown switches to
                                // vertical item dragging instead.
                                if (dxAbs > dyAbs) {
                                    startDrag(pressedItem);
                                    handled = true;
                                } else if (y - touchStartY != 0 && showGrid) {
                                    scrollingItems = true;
                                    handled = true;
                                }
                            }

                            longPressPending = false;
                        }
                    } else {
                        requestParentNoIntercept();
                    }

                    // When dragScroll(x) returns true, grooveMotion scrolls toward 0 or toward
                    // maxScroll while x is past an edge, and stops otherwise.
                    if (draggingItem && dragScroll(x)) {
                        // Content width beyond the view: 1200 wide content in an 800 wide view
                        // gives 400.
                        final int maxScroll = (int) (contentWidth - viewWidth);

                        if (pressedItem != null) {
                            if (grooveMotion.isBeyondLower(x)) {
                                grooveMotion.startScroll(scrollOffset, 0);
                            } else if (grooveMotion.isBeyondUpper(x, viewWidth)) {
                                grooveMotion.startScroll(scrollOffset, maxScroll);
                            } else {
                                grooveMotion.active = false;
                            }
                        }

                        handled = true;
                    } else if (scrollingItems && dragTo(y)) {
                        handled = true;
                    }
                }

                // An unhandled move returns without invalidating; handled moves fall through to
                // the redraw at the end.
                if (!handled) {
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                resetTouchState();
                return true;

            case MotionEvent.ACTION_UP: {
                boolean flung = false;
                // Releasing a dragged item lays the list out again, so the item lands in its new
                // place.
                if (draggingItem) {
                    refreshItems();

                    longPressPending = false;
                    dragging = false;
                } else if (touching || scrollingItems && showGrid) {

                    VelocityTracker vt = velocityTracker;
                    int pointerId = event.getPointerId(0);

                    vt.computeCurrentVelocity(1000, maxFlingVelocity);

                    if (!scrollingItems) {
                        // Negated to match the old-minus-new sign that scrollByDelta gets while
                        // moving; a release no faster than minFlingVelocity does not fling.
                        int velocity = (int) vt.getXVelocity(pointerId);
                        if (Math.abs(velocity) > minFlingVelocity) {
                            fling(-velocity);
                            flung = true;
                        }
                    } else {

                        float y2 = event.getY(event.findPointerIndex(activePointerId));
                        float dy2 = y2 - touchStartY;
                        float dyAbs = Math.abs(dy2);
                        // Example: contentTop 40 and an upward drag of -70 give 110; with
                        // itemHeight 60 the drag passes one row, so startSnap runs with up true.
                        int finalY = (int) (contentTop - dy2);
                        boolean up = dy2 < 0;
                        if (dyAbs > itemHeight) {
                            flingActive = true;
                            startSnap(up, itemHeight, finalY);
                        } else {
                            // Shorter drags settle through endDrag, using the vertical speed.
                            endDrag((int) vt.getYVelocity(pointerId), measuredHeight, finalY);
                        }
                    }

                    longPressPending = false;
                    dragging = false;
                }

                if (longPressPending) {
                    // Uses the X of the pointer at index 0 of the up event.
                    handleTap((int) event.getX());
                }

                resetTouchState();
                // Only a fling falls through to the redraw below; every other release returns at
                // once.
                if (!flung) {
                    return true;
                }
                break;
            }

            default:
                return true;
        }
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public void onItemPressed(TimedItem item, int presetIndex) {
        // With grooves selected, the preset goes to every chord of each selected groove. Otherwise
        // it goes only to the selected chords of the groove at the cursor. Either path calls
        // pushHistory before changing anything.
        final Preset preset = (Preset) item;
        // listener must be a BribeNorController, or this cast fails.
        final BribeNorController controller = (BribeNorController) listener;
        // A missing or cleared view reference skips all editing, but the cursor at the end still
        // moves to presetIndex.
        final WeakReference<BribeNorLayoutView> viewRef = controller.progressionViewRef;
        if (viewRef != null) {
            BribeNorLayoutView grooveView = viewRef.get();
            if (grooveView != null) {
                ChordParams selection = grooveView.selection;
                int groupIndex = controller.state.clock.currentIndex;
                // Records the clock's current group and the preset index, which are later written
                // into chords as bytes.
                selection.groupIndex = groupIndex;
                selection.presetIndex = presetIndex;

                ItemList grooves = grooveView.grooves;
                if (grooves.selectedCount > 0) {
                    grooveView.pushHistory();
                    for (int index = 0; index < grooveView.grooves.visibleCount; index++) {
                        TimelineGroove groove = (TimelineGroove) grooveView.grooves.get(index);
                        if (groove == null) continue;
                        if ((groove.flags & 2) != 2)
                            continue;
                        BribeNorView timeline = grooveView.timelineView;
                        ChordList chords = groove.chords;
                        // The preset data is copied once into the timeline's shared channel, then
                        // from that channel into each chord.
                        timeline.gestureDetector.channel.copyFrom(preset.chordData);
                        for (int i = 0; i < chords.visibleCount; i++) {
                            ((TimelineChord) chords.elements[i]).shape.channel.copyFrom(timeline.gestureDetector.channel);
                        }

                        // The byte casts keep only the low 8 bits, so an index of 300 is stored as
                        // 44.
                        byte group = (byte) groupIndex;
                        byte presetByte = (byte) presetIndex;
                        timeline.lastColorIndex = group;
                        timeline.lastStyle = presetByte;
                        for (int i = 0; i < chords.visibleCount; i++) {
                            TimelineChord chord = (TimelineChord) chords.elements[i];
                            chord.rootNote = group;
                            chord.octave = presetByte;
                        }
                        timeline.postInvalidateOnAnimation();
                    }
                } else {
                    // No grooves are selected: only the groove at the cursor is edited, and only
                    // if it has selected chords.
                    TimelineGroove groove = (TimelineGroove) grooves.get(grooves.cursor);
                    if (groove != null && groove.chords.selectedCount > 0) {
                        grooveView.pushHistory();

                        BribeNorView timeline = grooveView.timelineView;
                        timeline.gestureDetector.channel.copyFrom(preset.chordData);
                        // Here the chords come from timeline.beatMapper rather than from the
                        // groove, filtered by bit 2.
                        for (int i = 0; i < timeline.beatMapper.visibleCount; i++) {
                            TimelineChord chord = (TimelineChord) timeline.beatMapper.elements[i];
                            if ((chord.flags & 2) == 2) {
                                chord.shape.channel.copyFrom(timeline.gestureDetector.channel);
                            }
                        }

                        byte group = (byte) groupIndex;
                        byte presetByte = (byte) presetIndex;
                        timeline.lastColorIndex = group;
                        timeline.lastStyle = presetByte;
                        for (int i = 0; i < timeline.beatMapper.visibleCount; i++) {
                            TimelineChord chord = (TimelineChord) timeline.beatMapper.elements[i];
                            if ((chord.flags & 2) == 2) {
                                chord.rootNote = group;
                                chord.octave = presetByte;
                            }
                        }
                        timeline.postInvalidateOnAnimation();
                    }
                }

                // After the preset is applied, a chord is played: the active chord, or the first
                // chord when the active child is a groove.
                TimelineItem activeChild = grooveView.getActiveChild();
                if (activeChild != null) {
                    TimelineChord chord;
                    if (activeChild instanceof TimelineGroove) {
                        chord = grooveView.getFirstChord();
                    } else {
                        chord = (TimelineChord) activeChild;
                    }

                    // play the chord with the new preset
                    if (chord != null) {
                        Task task = controller.chordPlaybackTask;
                        task.payload = chord;
                        // One shared task is reused; its payload and state are overwritten before
                        // each submit.
                        task.state = -1;
                        AudioEngine.threadPool.submit(task);
                    }
                }
                controller.selectChannel(grooveView, controller.state.channel);
            }
        }

        // The cursor selects the highlighted paints in onDraw.
        this.items.cursor = presetIndex;
    }

    /**
     * Swaps in a new list with no cursor, clears selection and edit mode, measures the content
     * width and returns the scroll to the start.
     */
    public void setModel(PresetList data) {
        items = data;
        data.cursor = -1;
        updateEditor(false);
        contentWidth = data.measureContentWidth(this);
        scrollOffset = 0;
        scrollTo(0, 0);
        postInvalidateOnAnimation();
    }

    @Override
    public void onFinish() {
        // After a vertical snap, the active flags are cleared, the layout is recomputed and edit
        // mode ends; the spring offset and scroll return to zero in either case.
        if (flingActive) {
            items.resetActive();
            refreshItems();

            inEditMode = false;
        }

        springScroller.reset();
        scrollOffset = 0;
        scrollTo(0, 0);
    }

    @Override
    public void updateEditor(boolean editMode) {
        items.deselectAll();
        inEditMode = false;
    }

    public Preset getActiveChild() {
        // The cast fails if the item at anchorIndex is not a Preset.
        return (Preset) items.get(items.anchorIndex);
    }

    @Override
    public int hitTestIndex(int x, int y) {
        // items must implement DrumGridView.LayoutHelper, or this cast throws.
        return ((DrumGridView.LayoutHelper) items).findIndex(x, y);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float left, width;
        RectF rect;
        int viewBound;

        // Right edge of the visible window in content coordinates.
        viewBound = viewWidth + scrollOffset;
        for (int i = 0; i < items.visibleCount; i++) {
            final Preset p = (Preset) items.elements[i];

            // while a jump animates, the item sits between its old and new position
            if (jumpSmoother.isInProgress()) {
                left = Interpolator2.blend(1.0f, jumpSmoother.value, p.prevPosition, p.position);
            } else {
                left = p.position;
            }
            width = p.duration;

            boolean released = (p.flags & 2) == 2;
            // Cells that end left of scrollOffset or start past viewBound are skipped; with
            // scrollOffset 200, a cell at 100 with width 80 ends at 180 and is skipped.
            if (released || (int) (left + width) < scrollOffset || (left > viewBound))
                continue;

            Paint paint;
            Paint textPaint;
            if (i == items.cursor) {
                paint = bevelPaint;
                textPaint = secondaryTextPaint;
            } else {
                paint = basePaint;
                textPaint = primaryTextPaint;
            }

            rect = this.rect;
            // Each side loses half the gap plus rightInset: left 0, width 100, gap 8 and
            // rightInset 2 give 6 to 94.
            rect.left = left + (gap >> 1) + rightInset;
            rect.right = left + width - (gap >> 1) - rightInset;
            rect.top = contentTop + leftInset;
            rect.bottom = contentBottom - leftInset;

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            final TextBuffer textBuffer = p.title;
            final int size = textBuffer.length;

            canvas.drawText(textBuffer, 0, size, rect.left + textPaddingLeft, textBaseline, textPaint);
            // Centered half of textWidth in from the right edge, a space sized for "00/00".
            float tx = rect.right - (textWidth * 0.5f);
            int ty = contentBottom - tickOffset;
            // p.rowSpan must be a valid index into TickLabels.NAMES.
            canvas.drawText(TickLabels.NAMES[p.rowSpan], tx, ty, textPaint2);
        }

        // active items are drawn last, on top of the others
        for (int i = 0; i < items.visibleCount; i++) {
            final Preset p = (Preset) items.elements[i];

            if (jumpSmoother.isInProgress()) {
                left = Interpolator2.blend(1.0f, jumpSmoother.value, p.prevPosition, p.position);
            } else {
                left = p.position;
            }
            width = p.duration;

            boolean active = (p.flags & 2) == 2;
            if (!active || (int) (left + width) < scrollOffset || (left > viewBound))
                continue;


            rect = this.rect;
            rect.left = left + (gap >> 1) + rightInset;
            rect.right = left + width - (gap >> 1) - rightInset;
            // springScroller.value moves the lifted cell and its title by the same vertical
            // amount.
            rect.top = contentTop + springScroller.value + leftInset;
            rect.bottom = contentBottom + springScroller.value - leftInset;

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shadowPaint);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);

            final TextBuffer textBuffer = p.title;
            final int size = textBuffer.length;

            // Lifted cells always use primaryTextPaint, whatever the cursor is.
            canvas.drawText(textBuffer, 0, size, rect.left + textPaddingLeft, textBaseline + springScroller.value, primaryTextPaint);
        }
    }

    @Override
    public void onItemsUpdated() {

    }

    /**
     * Long presses do nothing in this view.
     */
    @Override
    public void onItemLongPressed(int index) {

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Moves the cursor, scrolls that preset into view and redraws; unlike onItemPressed, it writes
     * nothing into chords.
     */
    public void setSelected(int presetIndex) {
        items.cursor = presetIndex;
        Preset p = (Preset) items.get(presetIndex);
        scrollToItem(p);
        postInvalidateOnAnimation();
    }

    public interface Listener {

    }
}
