/*
 * Shows the shared harmony-style library as a horizontally scrolling strip of rounded, named
 * cards. One- or multi-finger horizontal drags scroll the strip, short touches become taps, and
 * holding an item schedules a long press. In edit mode, a flag-2 item dragged sideways is moved
 * with startDrag, while a vertical drag scrolls items and then snaps or ends with velocity.
 * Presses and fling completion pass the chosen HarmonyStyle to the listener, which is cast to
 * HarmonyFragment. Drawing takes two passes so flag-2 cards, offset by the spring, sit on top of
 * the others.
 */
package com.mivatia.pocketcomposer.activity.main.harmony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.Objects;

import app.cyrorio.ItemList;
import app.cyrorio.TimedItem;
import app.harmony.HarmonyLibrary;
import app.harmony.HarmonyStyle;
import app.harmony.ScaleStore;
import app.ui.Interpolator2;
import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;
import text.buffer.TextBuffer;

public class HarmonyParamsLibraryView extends DrumGridView {

    /**
     * Both onItemPressed and onFinish cast this to HarmonyFragment, so it must be one by the time
     * either runs.
     */
    public Listener listener;

    public HarmonyParamsLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Only the reference is stored, so this view and ScaleStore.instance.library work on the
        // very same list object.
        items = ScaleStore.instance.library;
    }

    public void setListener(Listener listener) {
        this.listener = (Listener) listener;
    }

    @Override
    public void refreshItems() {
        // Item positions start at paddingLeft, and the returned total becomes the scrollable
        // width.
        contentWidth = ItemList.arrangeAndPosition(items, paddingLeft);
        // While jumpSmoother is in progress, onDraw blends each item between prevPosition and
        // position.
        jumpSmoother.reset();
        postInvalidateOnAnimation();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        boolean isPointerUp = action == MotionEvent.ACTION_POINTER_UP;
        boolean needsInvalidate = false;
        // The bounds start inverted (min at viewWidth, max at 0), so any counted pointer replaces
        // them.
        float touchMinX = viewWidth;
        float touchMaxX = 0.0f;

        // The tracker is obtained once and then reused for the following events of the gesture.
        if(velocityTracker == null){
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(e);

        // Horizontal extent of the pointers that stay down
        int ignoredIndex = isPointerUp ? e.getActionIndex() : -1;
        // When one of two pointers at x=50 and x=200 lifts the one at 50, both bounds become 200.
        int pointerCount = e.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            if (ignoredIndex != i) {
                float touchX = e.getX(i);
                if (touchX < touchMinX) {
                    touchMinX = touchX;
                }
                if (touchX > touchMaxX) {
                    touchMaxX = touchX;
                }
            }
        }

        switch(action){
            case MotionEvent.ACTION_DOWN: {
                // downX and touchX hold the leftmost pointer; downMaxX and lastMaxX hold the
                // rightmost. ACTION_MOVE compares both edges.
                downX = touchX = touchMinX;
                downMaxX = lastMaxX = touchMaxX;

                // A touch that lands during a running scroll stops it, and first blocks parent
                // interception so the parent cannot take over the gesture.
                touching = !scroller.isFinished();
                if(touching){
                    requestParentNoIntercept();
                }
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                touching = false;
                float x = e.getX();
                float y = e.getY();

                lastTouchX = x;
                lastTouchY = y;
                touchStartY = y;
                longPressPending = true;
                activePointerId = e.getPointerId(0);
                // A result of -1 means no item is under the finger, so dragging is true only when
                // the touch starts on an item.
                int itemIndex = indexForX(x);
                dragging = itemIndex > -1;
                if (dragging) {
                    pressedItem = itemAt(lastTouchX);
                    // Touching a flag-2 item keeps the parent from intercepting, so edit-mode
                    // drags on it are not stolen.
                    if (pressedItem != null && (pressedItem.flags & 2) == 2) {
                        requestParentNoIntercept();
                    }
                } else {
                    pressedItem = null;
                }
                // An item that is already active schedules no long press.
                longPressTriggered = items.isActive(itemIndex);
                // The runnable is posted after DrumGridView.longPressTimeout, and longPressActive
                // records that a cancel is needed later.
                if (dragging && !longPressTriggered || needsInvalidate) {
                    postDelayed(longPressRunnable, DrumGridView.longPressTimeout);
                    longPressActive = true;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
                // Adding a finger re-bases both edges to the new extent, so the centre does not
                // jump, and it also cancels the tap and long press.
                touchX = downX = touchMinX;
                lastMaxX = downMaxX = touchMaxX;
                pressedItem = itemAt(lastTouchX);
                requestParentNoIntercept();
                if (longPressActive) {
                    cancelLongPress();
                }
                longPressPending = false;
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE: {
                // Strip scrolling is considered only while no item is being dragged, scrolled
                // vertically or long-pressed.
                if (!draggingItem && !scrollingItems && !longPressTriggered) {
                    // touchX and lastMaxX change only on down and pointer events, so prevCenter
                    // and touchDx measure from the gesture's start, while downX and downMaxX
                    // become the last move once scrolling begins.
                    float downCenter = (downX + downMaxX) * 0.5f;
                    float prevCenter = (touchX + lastMaxX) * 0.5f;
                    // The value is positive when the fingers move left: for one finger, going from
                    // 100 to 80 gives totalDx 20.
                    float totalDx = downCenter - (touchMinX + touchMaxX) * 0.5f;
                    float gestureDistance = touchMinX - downX;
                    float totalDist = touchMaxX - downMaxX;
                    float downPrevDX = touchMinX - touchX;
                    float totalDownPrevDX = touchMaxX - lastMaxX;

                    int touchDx = (int) ((touchMinX + touchMaxX) * 0.5f - prevCenter);

                    // With several pointers, both edges must have moved the same way, so a pinch
                    // never starts a scroll; the slop test compares squares, so a 12 px shift
                    // passes if the slop is under 12.
                    if (!touching &&
                            (pointerCount == 1 ||
                                    ((downPrevDX > 0.0f && totalDownPrevDX > 0.0f) ||
                                            (downPrevDX < 0.0f && totalDownPrevDX < 0.0f))) &&
                            (touchDx * touchDx > touchSlopSquared)) {

                        touching = true;
                        longPressPending = false;
                        dragging = false;
                        requestParentNoIntercept();
                        longPressTriggered = false;
                        draggingItem = false;
                        if (longPressActive) {
                            cancelLongPress();
                        }
                    }

                    if (touching) {
                        boolean sameDirection = pointerCount == 1 ||
                                ((gestureDistance > 0.0f && totalDist > 0.0f) ||
                                        (gestureDistance < 0.0f && totalDist < 0.0f));
                        // Re-basing on every move makes the next totalDx an increment: 100 to 90
                        // to 85 scrolls by 10, then by 5.
                        downX = touchMinX;
                        downMaxX = touchMaxX;
                        // When the two edges move in opposite directions during this event,
                        // nothing is scrolled.
                        needsInvalidate = sameDirection && scrollByDelta(totalDx);
                        requestParentNoIntercept();
                    }
                }

                // activePointerId is handed over on ACTION_POINTER_UP, so this index stays valid
                // after the first finger lifts.
                int dragPointerIdx = e.findPointerIndex(activePointerId);
                float dragY = e.getY(dragPointerIdx);
                float totalDy = Math.abs(dragY - touchStartY);

                // longPressPending doubles as the tap-pending flag that ACTION_UP checks, so
                // moving vertically past the slop cancels the tap.
                if (totalDy > touchSlop) {
                    longPressPending = false;
                }

                boolean itemDragCheck = false;
                if (inEditMode && !touching) {
                    float dragX = e.getX(dragPointerIdx);
                    float deltaX = Math.abs(dragX - lastTouchX);

                    if (!draggingItem && !scrollingItems) {
                        boolean isSelectedItem = pressedItem != null &&
                                (pressedItem.flags & 2) == 2;

                        if (dragging && isSelectedItem) {
                            requestParentNoIntercept();
                        }

                        // Past the slop, the dominant axis decides: deltaX 30 against totalDy 10
                        // starts an item drag, while a larger nonzero vertical move with showGrid
                        // starts vertical item scrolling.
                        if (deltaX > touchSlop || totalDy > touchSlop) {
                            if (longPressActive) {
                                cancelLongPress();
                            }
                            if (isSelectedItem) {
                                if (deltaX > totalDy) {
                                    startDrag(pressedItem);
                                    itemDragCheck = true;
                                } else if (dragY - touchStartY != 0.0f && showGrid) {
                                    scrollingItems = true;
                                    itemDragCheck = true;
                                }
                            }
                            longPressPending = false;
                        }
                    } else {
                        requestParentNoIntercept();
                    }

                    if (draggingItem && dragScroll(dragX)) {
                        // This is the furthest scroll offset: content 1500 wide in a 1000-wide
                        // view gives 500.
                        int maxScrollX = (int) (contentWidth - viewWidth);
                        if (pressedItem != null) {
                            // A dragged item held past either edge auto-scrolls toward offset 0 or
                            // maxScrollX, and in between the groove motion stops.
                            if (grooveMotion.isBeyondLower(dragX)) {
                                grooveMotion.startScroll(scrollOffset, 0);
                            } else if (grooveMotion.isBeyondUpper(dragX, viewWidth)) {
                                grooveMotion.startScroll(scrollOffset, maxScrollX);
                            } else {
                                grooveMotion.active = false;
                            }
                        }
                        itemDragCheck = true;
                    } else if (scrollingItems && dragTo(dragY)) {
                        itemDragCheck = true;
                    }
                }
                // Skips the redraw when neither a scroll nor an item gesture changed anything.
                if (!needsInvalidate && !itemDragCheck) {
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                touchX = downX = touchMinX;
                lastMaxX = downMaxX = touchMaxX;
                int pointerIndex = e.getActionIndex();
                int pointerId = e.getPointerId(pointerIndex);

                if (pointerId == activePointerId) {
                    // When the active pointer lifts, tracking moves to the other of the first two
                    // pointers, and the vertical slop origin restarts there.
                    int nextIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = e.getX(nextIndex);
                    touchStartY = lastTouchY = e.getY(nextIndex);
                    pressedItem = itemAt(lastTouchX);
                    activePointerId = e.getPointerId(nextIndex);
                }

                // Velocities are in pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                int firstPointerId = e.getPointerId(ignoredIndex);
                float firstVelocityX = velocityTracker.getXVelocity(firstPointerId);
                for (int i = 0; i < pointerCount; i++) {
                    if (i != ignoredIndex) {
                        int pointerIdOther = e.getPointerId(i);
                        // A negative product means a remaining finger moved opposite to the
                        // lifting one, so the tracker is cleared and that conflict cannot produce
                        // a fling.
                        if (velocityTracker.getXVelocity(pointerIdOther) * firstVelocityX < 0.0f) {
                            velocityTracker.clear();
                            break;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (draggingItem) {
                    // Dropping a dragged item re-arranges the list to settle positions.
                    refreshItems();
                    longPressPending = false;
                    dragging = false;
                } else if (touching || (scrollingItems && showGrid)) {
                    VelocityTracker velocityTracker = this.velocityTracker;
                    int velocityPointerId = e.getPointerId(0);
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    if (!scrollingItems) {
                        int velocityX = (int) velocityTracker.getXVelocity(velocityPointerId);
                        if (Math.abs(velocityX) > minFlingVelocity) {
                            // The sign is inverted because a finger moving right moves the strip
                            // back toward its start.
                            fling(-velocityX);
                            needsInvalidate = true;
                        }
                    } else {
                        float dragY = e.getY(e.findPointerIndex(activePointerId));
                        float totalDy = dragY - touchStartY;
                        float absTotalDy = Math.abs(totalDy);

                        // A drag past itemHeight snaps, in the direction given by the sign of
                        // totalDy. A shorter drag ends using the current velocity.
                        int endScrollY = (int) (contentTop - totalDy);
                        // With itemHeight 120 and totalDy -150, the size 150 exceeds 120, so
                        // startSnap(true, 120, contentTop + 150) runs and sets flingActive for
                        // onFinish.
                        if (absTotalDy > itemHeight) {
                            flingActive = true;
                            startSnap(totalDy < 0.0f, itemHeight, endScrollY);
                        } else {
                            endDrag((int) velocityTracker.getYVelocity(velocityPointerId),
                                    measuredHeight, endScrollY);
                        }
                    }
                    longPressPending = false;
                    dragging = false;
                }

                // This is still true only if no slop, second finger or scroll cancelled it, and
                // then the touch counts as a tap at its x.
                if (longPressPending) {
                    handleTap((int) e.getX());
                }

                resetTouchState();
                if (!needsInvalidate) {
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                resetTouchState();
                return true;

            default:
                return true;
        }

        postInvalidateOnAnimation();
        return true;
    }

    public void refreshState(){
        // Requires items to implement DrumGridView.LayoutHelper.
        contentWidth = ((DrumGridView.LayoutHelper) items).measureContentWidth(this);
        // Scrolls so the list's current item is in view.
        scrollToItem((TimedItem) items.currentItem());
        postInvalidateOnAnimation();
    }

    @Override
    public void onFinish() {
        // The cursor is read before the flags are reset, so the old selection can be restored by
        // index afterwards.
        int oldSelectedIndex = items.cursor;
        // After a snap started in ACTION_UP, active items are reset and re-arranged, and edit mode
        // ends.
        if (flingActive) {
            items.resetActive();
            refreshItems();
            inEditMode = false;
        }

        // onDraw adds springScroller.value to the lifted cards, so resetting it clears their
        // offset.
        springScroller.reset();

        // With no visible items, the view scrolls home, a measured style is created, and
        // items.get(0) is reported.
        if (items.visibleCount == 0) {
            scrollOffset = 0;
            scrollTo(0, 0);
            HarmonyLibrary library = (HarmonyLibrary) items;

            HarmonyStyle scaleModel = library.createMeasured(this);
            refreshItems();
            scrollToItem(scaleModel);
            ((HarmonyFragment) listener).refreshHarmony((HarmonyStyle) items.get(0));
        } else {
            // Otherwise the old cursor is clamped to the list that remains and reported.
            int indexClamped = items.clampCursor(oldSelectedIndex);
            HarmonyStyle child = (HarmonyStyle) items.get(indexClamped);
            scrollToItem(child);
            ((HarmonyFragment) listener).refreshHarmony(child);
        }

        Objects.requireNonNull(listener);
    }

    @Override
    public void updateEditor(boolean databaseFetched) {
        // Leaving the editor clears every selection as well as the edit mode.
        items.deselectAll();
        inEditMode = false;
        Objects.requireNonNull(listener);
    }

    /**
     * Removes the active (selected) items: they are flagged removed and dropped by the next
     * arrangement.
     */
    public void removeActive() {
        items.resetActive();
        refreshItems();
    }

    public HarmonyStyle getActiveChild() {
        // The anchor index and the cursor can differ, so the active child and the selected child
        // may be two distinct styles.
        return (HarmonyStyle) items.get(items.anchorIndex);
    }

    public HarmonyStyle getSelectedChild() {
        return (HarmonyStyle) items.get(items.cursor);
    }

    @Override
    public int hitTestIndex(int x, int rawX){
        // Hit testing depends on items implementing DrumGridView.LayoutHelper, as refreshState
        // does too.
        return ((DrumGridView.LayoutHelper) items).findIndex(x, rawX);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only cards that overlap the window from scrollOffset to scrollOffset plus viewWidth are
        // drawn.
        int startX = scrollOffset;
        int endX = viewWidth + startX;

        // Both passes stop at the first element with flag 1, so nothing after it is drawn; this
        // first pass skips flag-2 cards.
        for (int i = 0; i < items.size; i++) {
            HarmonyStyle node = (HarmonyStyle) items.elements[i];
            if ((node.flags & 1) == 1) {
                break;
            }

            // While jumpSmoother runs, the x position comes from Interpolator2.blend of
            // prevPosition and position by jumpSmoother.value; otherwise it is the final position.
            float leftPos = jumpSmoother.isInProgress()
                    ?  Interpolator2.blend(1.0f,
                    jumpSmoother.value, node.prevPosition, node.position)
                    : node.position;

            // node.duration serves as the card's width on screen.
            float width = node.duration;
            int flags = node.flags;
            int right = (int) (leftPos + width);

            if ((flags & 2) == 2 ||
                    right < startX || leftPos > endX) {
                continue;
            }

            // The card at the cursor gets the bevel background and the secondary text colour.
            Paint bgPaint = (i == items.cursor) ? bevelPaint : basePaint;
            Paint textPaint = (i == items.cursor) ? secondaryTextPaint : primaryTextPaint;

            // Insets each side by half the gap. Padding 8 leaves 4 on each side, so neighbours
            // are 8 apart.
            rect.left = (gap >> 1) + leftPos;
            rect.right = leftPos + width - (gap >> 1);
            rect.top = contentTop;
            rect.bottom = contentBottom;

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint);

            TextBuffer name = node.name;
            int len = name.length;

            // The TextBuffer is passed to drawText as a character sequence covering 0 to its
            // length.
            canvas.drawText(name, 0, len,
                    rect.left + textPaddingLeft, textBaseline, textPaint);
        }

        for (int i = 0; i < items.size; i++) {
            HarmonyStyle node = (HarmonyStyle) items.elements[i];
            if ((node.flags & 1) == 1) {
                break;
            }

            float leftPos = jumpSmoother.isInProgress() ? Interpolator2.blend(1.0f,
                    jumpSmoother.value, node.prevPosition, node.position)
                    : node.position;

            float width = node.duration;
            int flags = node.flags;
            int right = (int) (leftPos + width);

            // The second pass draws only the flag-2 cards, so they appear above the rest.
            if ((flags & 2) != 2 ||
                    right < startX || leftPos > endX) {
                continue;
            }

            rect.left = (gap >> 1) + leftPos;
            rect.right = leftPos + width - (gap >> 1);
            // The spring value moves the card, its shadow and its text down together.
            rect.top = contentTop + springScroller.value;
            rect.bottom = contentBottom + springScroller.value;

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shadowPaint);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);

            TextBuffer name = node.name;
            int len = name.length;

            canvas.drawText(name, 0, len,
                    rect.left + textPaddingLeft,
                    textBaseline + springScroller.value, primaryTextPaint);
        }
    }

    @Override
    public void onItemsUpdated() {
        Objects.requireNonNull(listener);
    }

    @Override
    public void onItemPressed(TimedItem item, int index) {
        // A press makes that index the cursor before the style is reported.
        items.cursor = index;
        ((HarmonyFragment) listener).refreshHarmony((HarmonyStyle) item);
    }

    @Override
    public void onItemLongPressed(int index) {
        Objects.requireNonNull(listener);
    }

    /**
     * The interface has no methods, so callers reach the fragment through the HarmonyFragment
     * cast.
     */
    public interface Listener {}
}
