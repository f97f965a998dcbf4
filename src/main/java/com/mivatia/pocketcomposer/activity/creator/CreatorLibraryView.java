/*
 * Draws the shared style library as one horizontal row of rounded boxes with titles, using the
 * scrolling, fling and drag machinery of DrumGridView. A style's position and duration give its
 * x-extent. The style at items.cursor is highlighted, and styles whose flags carry bit 2 are drawn
 * in a second pass on top, shifted vertically by springScroller. onTouchEvent turns gestures into
 * list scrolls, flings, taps and long presses, and in edit mode into horizontal item drags or
 * vertical item moves. Each report back goes through the listener cast to ActivityCreator, which
 * must therefore be its actual type.
 */
package com.mivatia.pocketcomposer.activity.creator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;

import app.ui.Interpolator2;
import app.cyrorio.ItemList;
import app.cyrorio.TimedItem;
import app.creator.style.CreatorStyle;
import app.creator.style.TrackState;

public class CreatorLibraryView extends DrumGridView {

    /**
     * Has no methods; callers must pass an ActivityCreator because each callback casts to it.
     */
    public static interface CreatorLibraryListener {}

    // region: Fields
    public CreatorLibraryListener listener;
    // endregion

    // region: Constructs
    public CreatorLibraryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        // items refers to the shared library list itself, so changes made elsewhere show here
        // after a refresh.
        items = TrackState.shared.library;
    }
    // endregion

    // region: Methods

    public void reloadSelection() {
        // items must also be a DrumGridView.LayoutHelper. The width is measured again before
        // scrolling so that the scroll target is clamped against the current content.
        contentWidth = ((DrumGridView.LayoutHelper) items).measureContentWidth(this);
        ItemList items = this.items;
        scrollToItem((TimedItem) items.currentItem());
        postInvalidateOnAnimation();
    }

    @Override
    public void refreshItems() {
        // Lays the items out starting at the left padding and takes the returned extent as the
        // scrollable width. This uses the padding cached in onMeasure.
        contentWidth = ItemList.arrangeAndPosition(
                items,
                paddingLeft
        );
        jumpSmoother.reset();
        postInvalidateOnAnimation();
    }

    @Override
    public void updateEditor(boolean onTitle) {
        items.deselectAll();
        inEditMode = false;
        ((ActivityCreator) listener).updateMenuState(items.selectedCount > 0);
    }

    @Override
    public void onFinish() {
        // The cursor is read before resetActive and refreshItems, which may rearrange the list, so
        // it can be clamped afterwards.
        int cursor = items.cursor;
        if (flingActive) {
            items.resetActive();
            refreshItems();
            inEditMode = false;
        }
        springScroller.reset();

        // With no visible items the view scrolls home and the style editor is hidden. Otherwise
        // the clamped cursor's style is scrolled into view and loaded.
        if (items.visibleCount == 0) {
            scrollTo(
                    scrollOffset = 0,
                    0
            );
            ActivityCreator activity = (ActivityCreator) listener;
            activity.styleCreatorView.setVisibility(View.GONE);
        }
        else {
            int index = items.clampCursor(cursor);
            CreatorStyle style = (CreatorStyle) items.get(index);
            scrollToItem(style);
            // Load the new selected item.
            ActivityCreator activity = (ActivityCreator) listener;
            activity.loadStyle(style);
        }
        ((ActivityCreator) listener).updateMenuState(items.selectedCount > 0);
    }

    /**
     * The active child comes from anchorIndex and the selected child from cursor, and these can
     * differ.
     */
    public CreatorStyle getActiveChild() {
        return (CreatorStyle) items.get(items.anchorIndex);
    }

    public CreatorStyle getSelectedChild() {
        return (CreatorStyle) items.get(items.cursor);
    }
    //endregion

    // region: Overrides

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getActionMasked();
        // Lazily allocate a velocity tracker.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        // left and right become the smallest and largest x of the pointers still down. With
        // fingers at 100 and 300 they are 100 and 300; if the one at 300 is lifting, both become
        // 100.
        float left = viewWidth;
        float right = 0;
        final int pointerCount = event.getPointerCount();
        final int excludeIndex = action == MotionEvent.ACTION_POINTER_UP ?
                event.getActionIndex() : -1;
        for (int index = 0; index < pointerCount; index++) {

            if (excludeIndex != index) {
                final float x = event.getX(index);
                if (x < left) left = x;
                if (x > right) right = x;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // downX and downMaxX are the reference edges for scrolling. velocityX and
                // velocityY keep the edges from the start of the gesture, which slop detection
                // measures against.
                downX = velocityX = left;
                downMaxX = velocityY = right;
                // A tap that stops a running scroll blocks parent interception before the scroller
                // is aborted.
                touching = !scroller.isFinished();
                if (touching) {
                    requestParentNoIntercept();
                }
                if (!scroller.isFinished())
                    scroller.abortAnimation();

                touching = false;
                final float x = event.getX();
                final float y1 = event.getY();
                // Remember the touch position.
                touchX = x;
                lastTouchX = y1;
                touchStartY = y1;
                longPressPending = true;
                activePointerId = event.getPointerId(0);

                final int index = indexForX(x);
                // dragging records whether the touch landed on an item. Only items with flag 2
                // hold off the parent right away.
                if (dragging = index > -1) {
                    pressedItem = itemAt(touchX);
                    if (pressedItem != null && (pressedItem.flags & 2) == 2)
                        // Prevent parents from interfering with drag operations.
                        requestParentNoIntercept();
                }
                else
                    // Unset pressed item if touch was not grabbed from any.
                    pressedItem = null;

                // A press on an item that is already active counts as long-pressed at once. Any
                // other item gets a delayed long-press check.
                longPressTriggered = items.isActive(index);
                if (dragging && !longPressTriggered) {
                    // Trigger the long press check.
                    postDelayed(longPressRunnable, longPressTimeout);
                    longPressActive = true;
                }
                break;
            }
            // A second finger cancels any pending tap or long press and resets both edge
            // references to the new span.
            case MotionEvent.ACTION_POINTER_DOWN:
                velocityX = left;
                downX = left;
                velocityY = right;
                downMaxX = right;
                pressedItem = itemAt(touchX);
                // Prevent parent scroller from interfering with drag action.
                requestParentNoIntercept();
                if (longPressActive) cancelLongPress();
                longPressPending = dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                boolean moved = false;
                if (!draggingItem && !scrollingItems && !longPressTriggered) {
                    // deltaCenter is how far the span centre moved since the last scroll step;
                    // deltaY, despite its name, is the horizontal centre travel since the gesture
                    // started.
                    final float oldLeft = downX, oldRight = downMaxX,
                            newLeft = velocityX, newRight = velocityY,
                            newCenter = (left + right) * 0.5f,
                            oldCenter = (oldLeft + oldRight) * 0.5f,
                            deltaCenter = (oldCenter - newCenter),
                            deltaLeft = left - oldLeft,
                            deltaRight = right - oldRight,
                            directionLeft = left - newLeft,
                            directionRight = right - newRight;
                    final int deltaY = (int) (newCenter - (newLeft + newRight) * 0.5f);
                    // Both flags are true for a single pointer or when both edges move the same
                    // way. A pinch, where the edges move apart or together, never starts or drives
                    // a scroll.
                    final boolean isScalingLeft =
                            pointerCount == 1 ||
                                    directionLeft > 0 && directionRight > 0 ||
                                    directionLeft < 0 && directionRight < 0,
                            isScalingRight = pointerCount == 1 ||
                                    deltaLeft > 0 && deltaRight > 0 ||
                                    deltaLeft < 0 && deltaRight < 0;
                    // If we haven't yet started touching, check if the user has moved the touch
                    // too far. If so, start touching.
                    if (!touching && isScalingLeft &&
                            (deltaY * deltaY > touchSlopSquared)) {
                        touching = true;
                        longPressPending = dragging = false;
                        requestParentNoIntercept();
                        longPressTriggered = draggingItem = false;
                        if (longPressActive) cancelLongPress();
                    }
                    if (touching) {
                        downX = left;
                        downMaxX = right;
                        // Update the reference positions and scroll since we're touching.
                        if (isScalingRight)
                            moved = scrollByDelta(deltaCenter);
                        // Prevent parent scroller from interfering with touch actions.
                        requestParentNoIntercept();
                    }
                }
                // Moving vertically past the touch slop cancels the pending tap.
                final int pIndex = event.findPointerIndex(activePointerId);
                final float y = event.getY(pIndex);
                final float deltaStartY = Math.abs(y - touchStartY);
                if (deltaStartY > touchSlop)
                    longPressPending = false;
                // In edit mode, handle item dragging and scrolling while the list itself
                // isn't scrolling.
                if (inEditMode && !touching) {
                    final float x = event.getX(pIndex);
                    final float deltaX = Math.abs(x - touchX);
                    final boolean isItemDrag;

                    if (!draggingItem && !scrollingItems) {
                        isItemDrag = pressedItem != null && (pressedItem.flags & 2) == 2;
                        if (dragging && isItemDrag)
                            // Prevent parent scroller from interfering with item drag & drag.
                            requestParentNoIntercept();

                        // Past the slop, a flag-2 item is dragged sideways when horizontal travel
                        // wins. When vertical travel wins and the grid is shown, the items are
                        // moved vertically instead.
                        if (deltaX > touchSlop || deltaStartY > touchSlop) {
                            // We have moved. Cancel the long press.
                            if (longPressActive) cancelLongPress();
                            if (isItemDrag) {
                                if (deltaX > deltaStartY) {
                                    startDrag(pressedItem);
                                    moved = true;
                                }
                                else if (y - touchStartY != 0 && showGrid) {
                                    scrollingItems = moved = true;
                                }
                            }
                            longPressPending = false;
                        }
                    }
                    else {
                        // We are actively moving an item, so lets not let anyone interrupt!!!
                        requestParentNoIntercept();
                    }
                    // Auto scroll while an item is dragged near either edge of the list.
                    if (draggingItem && dragScroll(x)) {
                        // Near the left edge the auto-scroll runs to 0, and near the right edge to
                        // contentWidth - viewWidth; elsewhere it is stopped.
                        int maxScrollX = (int) (contentWidth - viewWidth);
                        if (pressedItem != null) {
                            if (grooveMotion.isBeyondLower(x))
                                grooveMotion.startScroll(
                                        scrollOffset,
                                        0
                                );
                            else if (grooveMotion.isBeyondUpper(x, viewWidth))
                                grooveMotion.startScroll(
                                        scrollOffset,
                                        maxScrollX
                                );
                            else grooveMotion.active = false;
                        }
                        moved = true;
                    }
                    else if (scrollingItems && dragTo(y)) {
                        moved = true;
                    }
                }
                // Nothing was handled, so skip the redraw.
                if (!moved)
                    return true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                boolean flung = false;
                // A finished item drag only needs a relayout. A scroll, or a vertical move with
                // the grid shown, also goes through the velocity step below; the && binds before
                // the ||.
                if (draggingItem) {
                    refreshItems();
                    longPressPending = false;
                    dragging = false;
                }
                else if (touching || scrollingItems && showGrid) {
                    final VelocityTracker tracker = velocityTracker;
                    final int id = event.getPointerId(0);
                    // Velocity is in pixels per second, capped at maxFlingVelocity. The fling
                    // takes the negated x velocity, so a leftward swipe scrolls the content
                    // forward.
                    tracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    if (!scrollingItems) {
                        final int xVelocity = (int) tracker.getXVelocity(id);
                        if (Math.abs(xVelocity) > minFlingVelocity) {
                            fling(-xVelocity);
                            flung = true;
                        }
                    }
                    else {
                        final float finalDeltaY = event.getY(event.findPointerIndex(activePointerId))
                                - touchStartY;
                        final float deltaY = Math.abs(finalDeltaY);
                        final int offset = (int) (contentTop - finalDeltaY);
                        // A vertical move longer than one item height snaps one step in the
                        // direction of travel and sets flingActive, which onFinish handles. A
                        // shorter one ends the drag using the finger's velocity.
                        if (deltaY > itemHeight) {
                            flingActive = true;
                            startSnap(finalDeltaY < 0, itemHeight, offset);
                        }
                        else
                            endDrag(
                                    (int) tracker.getYVelocity(id),
                                    measuredHeight,
                                    offset
                            );
                    }
                    longPressPending = false;
                    dragging = false;
                }

                // The tap fires only if no slop, scroll, drag or second finger cancelled it.
                if (longPressPending) handleTap((int) event.getX());

                resetTouchState();

                if (!flung)
                    return true;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                resetTouchState();
                return true;
            case MotionEvent.ACTION_POINTER_UP: {
                downX = velocityX = left;
                downMaxX = velocityY = right;
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);

                // Check if the pointer we were tracking went up.
                if (pointerId == activePointerId) {
                    // Our finger/pen has left the screen, move focus to the next pointer.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    touchX = event.getX(newPointerIndex);
                    touchStartY = lastTouchX = event.getY(newPointerIndex);
                    pressedItem = itemAt(touchX);
                    activePointerId = event.getPointerId(newPointerIndex);
                }

                // Check whether the remaining pointers move against the lifted one.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final float xVel = velocityTracker.getXVelocity(pointerId);
                // If the lifted pointer moved at +500 and a remaining one at -300, the product is
                // negative, so the tracker is cleared and the release does not fling.
                for (int index = 0; index < pointerCount; index++) {
                    if (index != pointerIndex && (velocityTracker.getXVelocity(
                            event.getPointerId(index)) * xVel) < 0) {
                        // Clear the tracker, otherwise a fling will be triggered.
                        velocityTracker.clear();
                        break;
                    }
                }
                break;
            }
            default:
                return true;
        }
        // Redraw.
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public int hitTestIndex(int x, int y) {
        // The hit test is delegated to the list, which must be a DrumGridView.LayoutHelper.
        return ((DrumGridView.LayoutHelper) items).findIndex(x, y);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // viewOffset is the right edge of the visible window. Boxes that end before scrollOffset
        // or start past viewOffset are skipped.
        int viewOffset = scrollOffset + viewWidth;
        Paint paint, textPaint;
        CreatorStyle style;
        float position, width1;
        // Draw the items without flag 2 first.
        int index = 0;
        for (; index < items.visibleCount; index++) {
            style = (CreatorStyle) items.elements[index];
            // Interpolate the position while the animation runs.
            position = jumpSmoother.isInProgress() ?
                    Interpolator2.blend(1, jumpSmoother.progress,
                            style.prevPosition, style.position) : style.position;
            width1 = style.duration;
            if (((int) (position + width1)) < scrollOffset ||
                    (position > viewOffset) ||
                    ((style.flags & 2) == 2))
                continue;
            if (index == items.cursor) {
                paint = bevelPaint;
                textPaint = secondaryTextPaint;
            }
            else {
                paint = basePaint;
                textPaint = primaryTextPaint;
            }
            // Half the gap is taken off each side. With gap 8, position 100 and duration 60, the
            // box spans 104 to 156.
            rect.left = position + (gap >> 1);
            rect.right = position + width1 - (gap >> 1);
            rect.top = contentTop;
            rect.bottom = contentBottom;
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            canvas.drawText(
                    style.title, 0, style.title.length,
                    rect.left + textPaddingLeft, textBaseline, textPaint
            );
        }
        // Draw the items with flag 2 on top, offset by the spring scroller.
        for (index = 0; index < items.visibleCount; index++) {
            style = (CreatorStyle) items.elements[index];
            // Interpolate the position while the animation runs.
            position = jumpSmoother.isInProgress() ?
                    Interpolator2.blend(1, jumpSmoother.progress,
                            style.prevPosition, style.position) : style.position;
            width1 = style.duration;
            if (((int) (position + width1)) < scrollOffset ||
                    (position > viewOffset) ||
                    ((style.flags & 2) != 2))
                continue;
            rect.left = position + (gap >> 1);
            rect.right = position + width1 - (gap >> 1);
            rect.top = contentTop + springScroller.value;
            rect.bottom = contentBottom + springScroller.value;
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shadowPaint);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
            canvas.drawText(
                    style.title, 0, style.title.length,
                    rect.left + textPaddingLeft, textBaseline + springScroller.value, primaryTextPaint
            );
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInProgress = true;
        viewWidth = right - left;
        // The content band is one item high below the top padding. With paddingTop 10, itemHeight
        // 40 and textHeight 6, it spans 10 to 50 with the baseline at 36.
        contentTop = paddingTop;
        contentBottom = contentTop + itemHeight;
        // The content width is measured again only when a layout update was requested, not on
        // every layout pass.
        if (needsLayoutUpdate) {
            needsLayoutUpdate = false;
            // Measure the content width.
            contentWidth = ((DrumGridView.LayoutHelper) items).measureContentWidth(this);
        }
        textBaseline = contentTop + (itemHeight >> 1) + textHeight;
        layoutInProgress = false;
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Account for padding.
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();

        // The height is always one item plus vertical padding whatever heightMeasureSpec asks; the
        // width takes the size from the spec.
        measuredHeight = itemHeight + paddingTop + paddingBottom;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
    }

    @Override
    public void onItemsUpdated() {
        ((ActivityCreator) listener).updateMenuState(items.selectedCount > 0);
    }

    @Override
    public void onItemPressed(TimedItem item, int index) {
        // The cursor moves before the style loads, so the highlight and the loaded style agree.
        items.cursor = index;
        ((ActivityCreator) listener).loadStyle((CreatorStyle) item);
    }

    @Override
    public void onItemLongPressed(int index) {
        ((ActivityCreator) listener).updateMenuState(items.selectedCount > 0);
    }

    //endregion

    // region: Getters & Setters
    public void setListener(CreatorLibraryListener listener) {
        this.listener = listener;
    }
    // endregion
}
