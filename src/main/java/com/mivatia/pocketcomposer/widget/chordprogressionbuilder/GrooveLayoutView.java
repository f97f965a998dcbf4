/*
 * Shows a horizontally scrolling row of groove items taken from the shared list in AppSettings and
 * turns touches into row scrolls, flings, sideways drags of a lifted item, vertical snaps and
 * taps. onMeasure takes the parent as builderView, and every later callback reports selection and
 * changes through it, so measuring must come first. onLayout fixes the vertical band that onDraw
 * paints in two passes: resting items first, then lifted ones offset by springScroller. After a
 * gesture, onFinish re-syncs the builder with the item at the cursor. If no visible item is left,
 * it first appends a default-named groove.
 */
package com.mivatia.pocketcomposer.widget.chordprogressionbuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.mivatia.pcomposer.R;

import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;

import app.ui.Interpolator2;

import app.attrs.AttrIds;

import app.dialog.GrooveTextInputDialog;

import app.cyrorio.ItemList;
import app.cyrorio.TimedItem;

import app.notes.NoteNames;

import app.bribenor.AppSettings;

import app.bravaro.GrooveList;
import app.bravaro.TimelineGroove;

public class GrooveLayoutView extends DrumGridView implements GrooveTextInputDialog.GrooveInputListener {
    /**
     * Holds the pressed groove's activeIndex, which onItemPressed copies; it is not the item's
     * position in the list.
     */
    public int selectedIndex = 0;

    /**
     * Assigned from the parent in the first onMeasure; the touch, draw and callback paths all
     * dereference it.
     */
    public BribeNorLayoutView builderView;
    /**
     * Y of the active pointer, refreshed on ACTION_DOWN and when the active pointer hands over to
     * another one.
     */
    public float touchY;
    public Paint labelPaint;
    /**
     * textHeight2 is the ascent height minus the descent, and textOffset is half of it, rounded;
     * adding textOffset to a y centres a glyph line on that y. circleRadius also widens the top
     * margin so the badge drawn on an item's top edge is not clipped.
     */
    public int textHeight2, textOffset, circleRadius;
    public GrooveTextInputDialog dialog;
    /** Set before the text dialog opens: 0 adds a groove at insertPosition, 1 renames. */
    public int dialogMode;
    public int insertPosition;

    public int pendingWidth, pendingHeight;

    public GrooveLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        items = AppSettings.instance.soundPool;

        TypedArray a = context.obtainStyledAttributes(attrs,
                AttrIds.grooveLayoutAttrs, R.attr.progressionGrooveStyle, 0);

        Resources res = context.getResources();

        // Style attribute index 1 colours the badge labels and index 0 colours the strip paint;
        // both default to 0 when unset.
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(a.getColor(1, 0));
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextSize(res.getDimensionPixelSize(R.dimen.timeline_extra_text_size));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        textHeight2 = (int) Math.abs((-labelPaint.ascent() - labelPaint.descent()));
        // Adding 0.5 before the int cast rounds a positive value to the nearest integer, e.g.
        // textHeight2 21 gives 10.5 + 0.5 = 11.
        textOffset = (int) (textHeight2 * 0.5f + 0.5f);
        // The label circle must fit three digits as well as the text height
        circleRadius = (int) (Math.max(labelPaint.measureText("000"), textHeight2) * 0.5f + 0.5f);

        Paint strip = new Paint(labelPaint);
        strip.setColor(a.getColor(0, 0));
        // The typed array is recycled only after every attribute has been read, since it may not
        // be read after recycling.
        a.recycle();
    }

    @Override
    public void refreshItems() {
        // arrangeAndPosition lays items out from paddingLeft and returns the total width that
        // scrolling is clamped against.
        contentWidth = ItemList.arrangeAndPosition(items, paddingLeft);
        // jumpSmoother drives the prevPosition-to-position blend in onDraw, so it is reset each
        // time positions are rearranged.
        jumpSmoother.reset();
        postInvalidateOnAnimation();
    }

    @Override
    public void onFinish() {
        ItemList items = this.items;
        // The cursor is read before resetActive so that the same slot, clamped to the new size,
        // can be reselected afterwards.
        int prevActive = items.cursor;
        if (flingActive) {
            items.resetActive();
            refreshItems();
            inEditMode = false;
            builderView.notifyHasChords();
            int index = this.items.clampCursor(prevActive);
            builderView.setGrooveAt((TimelineGroove) this.items.get(index), index);
        }
        springScroller.reset();
        // With no visible item left, the row is scrolled home and one groove is appended so that
        // the builder always has something to show.
        if (this.items.visibleCount == 0) {
            scrollOffset = 0;
            scrollTo(0, 0);
            GrooveList list = (GrooveList) this.items;
            TimelineGroove groove = list.appendItem(0);
            if (groove != null) {
                groove.position = 0;
                groove.setTitle(list.defaultName);
                // Width is the rounded title width plus both text paddings and the gap, floored at
                // minItemWidth. E.g. a title of 40.3 px with paddings 12 and 12 and a gap of 8
                // gives 40 + 32 = 72, raised to 96 if minItemWidth is 96.
                int totalGap = textPaddingLeft + textPaddingRight + gap;
                groove.duration = (int) (textPaint.measureText(groove.title.chars, 0,
                        groove.title.length) + 0.5f) + totalGap;
                if (groove.duration < minItemWidth) {
                    groove.duration = minItemWidth;
                }
            }
            refreshItems();
            scrollToItem(groove);
            builderView.setGrooveAt((TimelineGroove) this.items.get(0), 0);
        } else {
            int index = this.items.clampCursor(prevActive);
            builderView.setGrooveAt((TimelineGroove) this.items.get(index), index);
            scrollToItem((TimedItem) this.items.get(index));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean handled = false;

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        // A pointer that is going up no longer counts for the span of the touch
        int excludeIndex = action == MotionEvent.ACTION_POINTER_UP
                ? event.getActionIndex() : -1;
        // minX and maxX start inverted so the loop below leaves them at the leftmost and rightmost
        // x of the pointers still down.
        float minX = viewWidth, maxX = 0;
        int cnt = event.getPointerCount();

        for (int i = 0; i < cnt; i++) {
            if (excludeIndex == i) continue;
            float x = event.getX(i);
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // downX and downY hold the left and right edges of the pointer span as of the last
                // move; velocityX and velocityY hold them at gesture start.
                velocityX = downX = minX;
                velocityY = downY = maxX;
                // A touch that lands while the scroller is still running catches a fling, so the
                // parent is told not to intercept before the animation is stopped.
                touching = !scroller.isFinished();
                if (touching) {
                    requestParentNoIntercept();
                }
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                touching = false;
                float x = event.getX();
                float y = event.getY();
                touchX = x;
                touchY = y;
                touchStartY = y;
                longPressPending = true;
                activePointerId = event.getPointerId(0);
                // A negative index means no item lies under x, so neither dragging nor a long
                // press can begin.
                int ind = indexForX(x);
                dragging = ind > -1;
                if (dragging) {
                    pressedItem = itemAt(touchX);
                    // Flag bit 2 marks a lifted item, which onDraw paints in its second pass;
                    // touching one keeps the parent from stealing the gesture.
                    if (pressedItem != null && (pressedItem.flags & 2) == 2) {
                        requestParentNoIntercept();
                    }
                } else {
                    pressedItem = null;
                }
                // No long press is scheduled when the touched item is already active.
                longPressTriggered = items.isActive(ind);
                if (dragging && !longPressTriggered) {
                    postDelayed(longPressRunnable, longPressTimeout);
                    longPressActive = true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!draggingItem && !scrollingItems && !longPressTriggered) {
                    // mid is the centre of the span, delta is how far that centre moved back since
                    // the last event, and travel is its distance from the gesture start. E.g.
                    // edges going from 100,300 to 130,320 move the centre from 200 to 225, so
                    // travel is 25 and 625 beats a 16 px slop squared.
                    float mid = (minX + maxX) * 0.5f;
                    float delta = (downX + downY) * 0.5f - mid;
                    int travel = (int) (mid - (velocityX + velocityY) * 0.5f);
                    float lastLeft = minX - downX;
                    float lastRight = maxX - downY;
                    float startLeft = minX - velocityX;
                    float startRight = maxX - velocityY;
                    // Row scrolling begins with one pointer, or when both span edges moved the
                    // same way since the start, once travel passes the slop; pinching fingers
                    // never start it.
                    if (!touching && (cnt == 1 || (startLeft > 0 && startRight > 0)
                            || (startLeft < 0 && startRight < 0)) && travel * travel > touchSlopSquared) {
                        touching = true;
                        longPressPending = false;
                        dragging = false;
                        requestParentNoIntercept();
                        longPressTriggered = false;
                        draggingItem = false;
                        if (longPressActive) {
                            cancelLongPress();
                        }
                        // Starting a row scroll closes any open groove text dialog.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                    if (touching) {
                        // Simple horizontal drag: all pointers moving in the same direction means scroll.
                        boolean consumed = cnt == 1 || (lastLeft > 0 && lastRight > 0)
                                || (lastLeft < 0 && lastRight < 0);
                        // The span edges are stored each move so that the next delta is only the
                        // increment since this event.
                        downX = minX;
                        downY = maxX;
                        handled = consumed ? scrollByDelta(delta) : false;
                        requestParentNoIntercept();
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }

                // Vertical distance is measured on the active pointer, which may change when
                // fingers lift.
                int pptrInd = event.findPointerIndex(activePointerId);
                float y = event.getY(pptrInd);
                float disY = Math.abs(y - touchStartY);

                // Vertical motion past the slop rules out a tap on release.
                if (disY > touchSlop) {
                    longPressPending = false;
                }

                // Item gestures only run in edit mode when the row itself is not scrolling. A
                // lifted item moving mostly sideways starts a drag; one moving mostly vertically
                // starts a vertical item scroll.
                if (inEditMode && !touching) {
                    float x = event.getX(pptrInd);
                    float disX = Math.abs(x - touchX);

                    if (!draggingItem && !scrollingItems) {
                        boolean hasOverlap = pressedItem != null
                                && (pressedItem.flags & 2) == 2;
                        if (dragging && hasOverlap) {
                            requestParentNoIntercept();
                        }
                        if (disX > touchSlop || disY > touchSlop) {
                            if (longPressActive) {
                                cancelLongPress();
                            }
                            if (hasOverlap) {
                                if (disX > disY) {
                                    startDrag(pressedItem);
                                    handled = true;
                                } else if (y - touchStartY != 0.0f) {
                                    scrollingItems = true;
                                    handled = true;
                                }
                            }
                            longPressPending = false;
                        }
                    } else {
                        requestParentNoIntercept();
                    }

                    // While an item is dragged near the left or right edge, grooveMotion scrolls
                    // the row toward 0 or toward contentWidth minus viewWidth; elsewhere it stops.
                    if (draggingItem && dragScroll(x)) {
                        int maxScroll = (int) (contentWidth - viewWidth);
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

                // Both paths report the event as consumed; breaking out only adds the redraw
                // request at the end of the method.
                if (handled) {
                    break;
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (draggingItem) {
                    // A finished item drag re-lays out the row so the moved item lands in its
                    // slot.
                    refreshItems();
                    longPressPending = false;
                    dragging = false;
                } else {
                    if (touching || scrollingItems) {
                        VelocityTracker tracker = velocityTracker;
                        int pointerId = event.getPointerId(0);
                        // Velocity is computed in pixels per second, capped at maxFlingVelocity,
                        // and negated for fling because the offset grows opposite to finger
                        // motion.
                        tracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        if (!scrollingItems) {
                            int velocity = (int) tracker.getXVelocity(pointerId);
                            if (Math.abs(velocity) > minFlingVelocity) {
                                fling(-velocity);
                                handled = true;
                            }
                        } else {
                            float dy = event.getY(event.findPointerIndex(activePointerId)) - touchStartY;
                            float absDy = Math.abs(dy);
                            int startVisY = (int) (contentTop - dy);
                            int height = itemHeight;
                            // A vertical move longer than one item snaps to the next item in the
                            // direction of travel; a shorter one settles by velocity. E.g.
                            // itemHeight 60 and dy -80 calls startSnap(true, 60, contentTop + 80).
                            if (absDy > height) {
                                flingActive = true;
                                startSnap(dy < 0.0f, height, startVisY);
                            } else {
                                endDrag((int) tracker.getYVelocity(pointerId), measuredHeight, startVisY);
                            }
                        }
                        longPressPending = false;
                        dragging = false;
                    }
                }

                // A tap is handled only if no slop, scroll or drag cleared longPressPending during
                // the gesture.
                if (longPressPending) {
                    handleTap((int) event.getX());
                }

                resetTouchState();

                if (handled) {
                    break;
                }
                return true;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // The span baselines are reset so that the new pointer does not count as a sudden
                // jump, and a second finger cancels any pending tap or long press.
                velocityX = downX = minX;
                velocityY = downY = maxX;
                pressedItem = itemAt(touchX);
                requestParentNoIntercept();

                if (longPressActive) {
                    cancelLongPress();
                }
                longPressPending = false;
                dragging = false;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // minX and maxX were computed without the lifting pointer, so the baselines now
                // match the pointers that remain.
                velocityX = downX = minX;
                velocityY = downY = maxX;
                int ind = event.getActionIndex();

                if (event.getPointerId(ind) == activePointerId) {
                    // Hand the gesture over to another pointer
                    int newIndex = ind == 0 ? 1 : 0;
                    touchX = event.getX(newIndex);
                    touchStartY = touchY = event.getY(newIndex);
                    pressedItem = itemAt(touchX);
                    activePointerId = event.getPointerId(newIndex);
                }

                // upVelocity is the lifting pointer's x velocity; any remaining pointer moving the
                // other way gives a negative product and clears the tracker.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                float upVelocity = velocityTracker.getXVelocity(event.getPointerId(excludeIndex));
                // Pointers moving against each other cancel any fling
                for (int i = 0; i < cnt; i++) {
                    if (i != excludeIndex) {
                        int otherId = event.getPointerId(i);
                        if (velocityTracker.getXVelocity(otherId) * upVelocity < 0.0f) {
                            velocityTracker.clear();
                            break;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture clears the touch state without requesting a redraw.
                resetTouchState();
                return true;

            default:
                return true;
        }

        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public void updateEditor(boolean changed) {
        // Every item is deselected and edit mode ends; the builder is notified only when something
        // changed.
        items.deselectAll();
        inEditMode = false;
        if (changed) {
            builderView.notifyHasChords();
        }
    }

    /**
     * Returns the item at anchorIndex, which is separate from the cursor that drawing highlights.
     */
    public TimelineGroove getActiveChild() {
        ItemList items = this.items;
        return (TimelineGroove) items.get(items.anchorIndex);
    }

    @Override
    public int hitTestIndex(int x, int y) {
        // The item list must also be a LayoutHelper, since hit testing is delegated to it by this
        // cast.
        return ((LayoutHelper) items).findIndex(x, y);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paint, textPaint;
        // Right edge of the visible range in the same coordinates as item positions, used with
        // scrollOffset to skip off-screen items.
        int visibleRight = this.viewWidth + scrollOffset;
        float pos;
        int i;

        // First pass: items resting in the row
        for (i = 0; i < items.size; i++) {
            TimelineGroove item = (TimelineGroove) items.elements[i];
            if ((item.flags & 1) == 1) {
                // Iteration stops at the first item with flag bit 1, so that item and every later
                // one are never drawn.
                break;
            }
            if (jumpSmoother.isInProgress()) {
                pos = Interpolator2.blend(1.0f, jumpSmoother.value,
                        (float) item.prevPosition, (float) item.position);
            } else {
                pos = (float) item.position;
            }
            float duration = (float) item.duration;
            // Only resting items (bit 2 clear) that overlap the visible range are drawn here. Half
            // the gap is trimmed from each side, e.g. pos 100, duration 72 and gap 8 give a box
            // from 104 to 168.
            if ((item.flags & 2) != 2
                    && !((float) (int) (pos + duration) < (float) scrollOffset)
                    && !(pos > (float) visibleRight)) {
                // The item at the cursor gets the bevel and secondary text paints to mark it as
                // current.
                if (i == items.cursor) {
                    paint = bevelPaint;
                    textPaint = secondaryTextPaint;
                } else {
                    paint = basePaint;
                    textPaint = primaryTextPaint;
                }
                rect.left = pos + (gap >> 1);
                rect.right = pos + duration - (gap >> 1);
                rect.top = contentTop;
                rect.bottom = contentBottom;
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

                // The repeat badge is a circle centred on the item's top edge, one radius in from
                // its right end, labelled with the name at activeIndex + 1.
                if (builderView.repeatVisible) {
                    pos = rect.right - circleRadius;
                    canvas.drawCircle(pos, rect.top, circleRadius, paint);
                    canvas.drawText(NoteNames.names[item.activeIndex + 1],
                            pos, rect.top + textOffset, labelPaint);
                }

                canvas.drawText(item.title, 0, item.title.length,
                        textPaddingLeft + rect.left, textBaseline, textPaint);
            }
        }

        // Second pass: lifted items, drawn on top and shifted by the spring offset
        for (int j = 0; j < items.size; j++) {
            TimelineGroove item = (TimelineGroove) items.elements[j];
            if ((item.flags & 1) == 1) {
                break;
            }
            if (jumpSmoother.isInProgress()) {
                pos = Interpolator2.blend(1.0f, jumpSmoother.value,
                        (float) item.prevPosition, (float) item.position);
            } else {
                pos = (float) item.position;
            }
            float duration = (float) item.duration;
            // Lifted items are painted after the rest so they sit on top, shifted down by
            // springScroller.value and drawn with a shadow fill plus stroke.
            if ((item.flags & 2) == 2
                    && !((float) (int) (pos + duration) < (float) scrollOffset)
                    && !(pos > (float) visibleRight)) {
                rect.left = pos + (gap >> 1);
                rect.right = pos + duration - (gap >> 1);
                rect.top = contentTop + springScroller.value;
                rect.bottom = contentBottom + springScroller.value;
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shadowPaint);
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);

                if (builderView.repeatVisible) {
                    pos = rect.right - circleRadius;
                    canvas.drawCircle(pos, rect.top, circleRadius, shadowPaint);
                    canvas.drawText(NoteNames.names[item.activeIndex + 1],
                            pos, rect.top + textOffset, labelPaint);
                }

                canvas.drawText(item.title, 0, item.title.length,
                        textPaddingLeft + rect.left,
                        springScroller.value + textBaseline, primaryTextPaint);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInProgress = true;
        viewWidth = right - left;
        // Items start one circleRadius below the top padding to leave room for the badges. E.g.
        // padding 8, radius 14 and itemHeight 60 give a band from 22 to 82.
        contentTop = paddingTop + circleRadius;
        contentBottom = contentTop + itemHeight;
        // Content width is measured again only when a layout update was flagged.
        if (needsLayoutUpdate) {
            needsLayoutUpdate = false;
            contentWidth = ((LayoutHelper) items).measureContentWidth(this);
        }
        // The text baseline sits at the middle of the item band, moved down by textHeight.
        textBaseline = contentTop + (itemHeight >> 1) + textHeight;
        layoutInProgress = false;
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        if (builderView == null) {
            // The parent must be a BribeNorLayoutView, or this cast throws.
            builderView = (BribeNorLayoutView) getParent();
        }
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        // Height is fixed at item height plus badge radius plus vertical padding, e.g. 60 + 14 + 8
        // + 8 = 90, while the width is taken from the spec whatever its mode.
        measuredHeight = itemHeight + circleRadius + paddingTop + paddingBottom;
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), measuredHeight);
    }

    @Override
    public void onItemsUpdated() {
        // Any item update is forwarded to the builder view.
        builderView.notifyHasChords();
    }

    @Override
    public void onItemPressed(TimedItem item, int index) {
        // The cursor moves to index even when no item was pressed; only a real item updates
        // selectedIndex and the builder.
        if (item != null) {
            TimelineGroove groove = (TimelineGroove) item;
            selectedIndex = groove.activeIndex;
            builderView.setGrooveAt(groove, index);
        }
        items.cursor = index;
    }

    @Override
    public void onItemLongPressed(int index) {
        // A long press only notifies the builder; any selection change for it comes from
        // elsewhere.
        builderView.notifyHasChords();
    }
}
