/*
 * A horizontal strip that draws the styles from DrumMachineState.instance.styleMap as rounded
 * tiles and turns touches into scrolling, flings, taps, long presses, sideways tile drags and
 * vertical drags, using state inherited from DrumGridView. onTouchEvent tracks the lowest and
 * highest pointer x, so a two-finger scroll only moves while both fingers travel the same way.
 * Selection results go to listener, which several methods cast to EditorFragment, so it has to be
 * one. onDraw uses two passes so tiles with flag bit 2 are drawn last, raised by
 * springScroller.value. onFinish either selects the style at the clamped cursor and scrolls to it,
 * or hides the style builder when no item is visible.
 */
package com.mivatia.pocketcomposer.widget.drummachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import app.ui.Interpolator2;

import com.mivatia.pocketcomposer.activity.main.editor.EditorFragment;

import app.cyrorio.DrumMachineState;
import app.cyrorio.ItemList;
import app.cyrorio.ListItem;
import app.cyrorio.DrumStyle;
import app.cyrorio.TimedItem;

import text.buffer.TextBuffer;

public class BuilderLibraryView extends DrumGridView {

//******************************************************************************
// Members
//******************************************************************************

	public Listener listener;

//******************************************************************************
// Initialization
//******************************************************************************

	public BuilderLibraryView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		// The view shows the shared styleMap list itself, so edits made through DrumMachineState
		// appear here.
		items = DrumMachineState.instance.styleMap;
	}

//******************************************************************************
// Overrides
//******************************************************************************

	@Override
	public void refreshItems() {
		// Lays items out from paddingLeft and takes the returned value as the scrollable content
		// width.
		contentWidth = ItemList.arrangeAndPosition(items, paddingLeft);
		jumpSmoother.reset();
		postInvalidateOnAnimation();
	}

	@Override
	public void onFinish() {
		ItemList items = this.items;
		// The cursor is read before resetActive and refreshItems run, so the selection below uses
		// the value it held before them.
		int cursor = items.cursor;

		// Only a gesture that set flingActive clears the active items and leaves edit mode here.
		if (flingActive) {
			items.resetActive();
			refreshItems();
			inEditMode = false;
		}

		springScroller.reset();

		if (items.visibleCount == 0) {
			scrollOffset = 0;
			scrollTo(0, 0);
			((EditorFragment) listener).styleBuilderLayout.setVisibility(GONE);
		}
		else {
			// clampCursor turns the saved cursor into a valid index, since visibleCount is known
			// to be non-zero in this branch.
			DrumStyle item = (DrumStyle) items.get(items.clampCursor(cursor));

			scrollToItem(item);
			((EditorFragment) listener).selectStyle(item);
		}
		// Update ui.
		((EditorFragment) listener).updateLibraryButtons(this.items.selectedCount > 0);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int touchCount, actionIndex, action = event.getActionMasked();

		if (velocityTracker == null) {
			// Obtained lazily on the first event and fed every event after that, so velocities
			// cover the whole gesture.
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		// Calculate min/max x over the pointers that stay down.
		actionIndex = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
		// minX starts at viewWidth and maxX at 0 so any pointer narrows them. Example: pointers at
		// 100 and 300 give minX 100 and maxX 300.
		float minX = viewWidth, maxX = 0.0F;
        touchCount = event.getPointerCount();
        for (int i = 0; i < touchCount; i++) {
        	if (actionIndex != i) {
                final float x = event.getX(i);
                if (x < minX) minX = x; // Min.
                if (x > maxX) maxX = x; // Max.
        	}
        }

        switch (action) {
//******************************************************************************
// ACTION_DOWN
//******************************************************************************
		case MotionEvent.ACTION_DOWN: {
			downX = lastMinX = minX;
			downMaxX = lastMaxX = maxX;

			// If the scroller was still moving, the parent is asked not to intercept before the
			// animation is stopped. touching is then cleared, so stopping a fling does not start a
			// scroll by itself.
			if (touching = !scroller.isFinished()) {
				requestParentNoIntercept();
			}

			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			touching = false;
			final float x = event.getX();
			final float y = event.getY();
			touchX = x;
			lastTouchY = y;
			touchStartY = y;

			longPressPending = true;
			activePointerId = event.getPointerId(0);
			int index = indexForX(x);
			// dragging means the touch landed on an item index.
			dragging = index > -1;

			if (dragging) {
				TimedItem item = itemAt(touchX);
				pressedItem = item;

				// A press on a tile with flag bit 2 keeps the parent from taking over the gesture.
				if (item != null && (item.flags & 2) == 2) {
					requestParentNoIntercept();
				}
			}
			else {
				pressedItem = null;
			}

			// A press on an item that is already active starts no long-press timer.
			longPressTriggered = items.isActive(index);

			if (dragging && !longPressTriggered) {
				postDelayed(longPressRunnable, DrumGridView.longPressTimeout);
				longPressActive = true;
			}
			break;
		}
//******************************************************************************
// ACTION_UP
//******************************************************************************
		case MotionEvent.ACTION_UP: {
			boolean flung = false;

			// Check flags and clear.
			if (draggingItem) {refreshItems();
				longPressPending = dragging = false;
			}
			else if (touching || (scrollingItems && showGrid)) {
				final VelocityTracker vt = velocityTracker;
				int pointerId = event.getPointerId(0);
				// Units of 1000 give pixels per second, capped at maxFlingVelocity.
				vt.computeCurrentVelocity(1000, maxFlingVelocity);
				if (!scrollingItems) {
					int xVel = (int) vt.getXVelocity(pointerId);
					if (Math.abs(xVel) > minFlingVelocity) {
						// The velocity is reversed relative to how it will be applied,
						// since the velocity represents a recent delta.
						fling(-xVel); flung = true;
					}
				}
				else {
					// relative is the vertical travel of the active pointer since the press, and
					// maxY is contentTop shifted by it.
					final float relative = event.getY(event.findPointerIndex(activePointerId)) - touchStartY, dy = Math.abs(relative);
					final int maxY = (int) (contentTop - relative);
					final int height = itemHeight;

					// Example with itemHeight 60: an 80 px upward drag gives relative -80, so dy
					// 80 exceeds 60 and a snap starts with increase set. A 40 px drag instead ends
					// through endDrag with the y velocity.
					if (dy > height) {
						flingActive = true;
						final boolean increase = relative < 0;
                        startSnap(increase, height, maxY);
					}
					else {
						endDrag((int) vt.getYVelocity(pointerId), measuredHeight, maxY);
					}
				}
				// Clear.
				longPressPending = dragging = false;
			}
			// Short tap.
			if (longPressPending) {
				// longPressPending survives only if no slop, drag or scroll cleared it, so the
				// release counts as a tap.
				handleTap((int) event.getX());
			}
			resetTouchState();
			// Only a fling falls through to the redraw at the end.
			if (!flung) {return true;}
			break;
		}
//******************************************************************************
// ACTION_CANCEL
//******************************************************************************
		case MotionEvent.ACTION_CANCEL: {

			resetTouchState();
			return true;
		}
//******************************************************************************
// ACTION_POINTER_DOWN
//******************************************************************************
		case MotionEvent.ACTION_POINTER_DOWN: {

			// << Min/Max
			downX = lastMinX = minX;
			// The baselines are reset to the new pointer set, so the added finger is not read as
			// movement.
			downMaxX = lastMaxX = maxX;

			pressedItem = itemAt(touchX);
			requestParentNoIntercept();
			if (longPressActive) {
				// A second finger cancels any pending long press and tap.
				cancelLongPress();
			}
			longPressPending = dragging = false;
			break;
		}
//******************************************************************************
// ACTION_MOVE
//******************************************************************************
		case MotionEvent.ACTION_MOVE: {
			boolean result = false;

			if (!draggingItem && !scrollingItems && !longPressTriggered) {
				final float center = (minX + maxX) * 0.5F;
				// delta is the previous center minus the current one. Example: the center moving
				// from 200 to 230 gives delta -30, which is passed to scrollByDelta.
				final float delta = (lastMinX + lastMaxX) * 0.5F - center;
				// distance is measured from the center at the last down event and compared squared
				// against touchSlopSquared, which avoids a square root.
				final int distance = (int) (center - (downX + downMaxX) * 0.5F);
				final float moveMin = minX - lastMinX,
					moveMax = maxX - lastMaxX,
					totalMin = minX - downX,
					totalMax = maxX - downMaxX;

				// Start scrolling once the pointers move the same way beyond the slop.
				if (!touching && (touchCount == 1 || (totalMin > 0.0F && totalMax > 0.0F) || (totalMin < 0.0F && totalMax < 0.0F))
						&& distance * distance > touchSlopSquared) {
					touching = true;
					longPressPending = dragging = false;
					requestParentNoIntercept();

					longPressTriggered = draggingItem = false;
					if (longPressActive) {
						cancelLongPress();
					}
				}
				if (touching) {
					// Two fingers must continue in the same direction.
					final boolean sameDirection = touchCount == 1 || (moveMin > 0.0F && moveMax > 0.0F) || (moveMin < 0.0F && moveMax < 0.0F);

					lastMinX = minX;
					lastMaxX = maxX;

					result = sameDirection && scrollByDelta(delta);
					requestParentNoIntercept();
				}
			}

			int pointerIndex = event.findPointerIndex(activePointerId);
			final float y = event.getY(pointerIndex);
			final float dy = Math.abs(y - touchStartY);

			if (dy > touchSlop) {
				// Cancel the tap if we've moved too far.
				longPressPending = false;
			}

			// Edit-mode tile handling runs only when the gesture has not become a strip scroll.
			if (inEditMode && !touching) {

				final float x = event.getX(pointerIndex);
				final float dx = Math.abs(x - touchX);

				if (!draggingItem && !scrollingItems) {
					final ListItem pressed = pressedItem;
					final boolean hasFlags = pressed != null && (pressed.flags & 2) == 2;

					if (dragging && hasFlags) {
						requestParentNoIntercept();
					}
					if (dx > touchSlop || dy > touchSlop) {
						if (longPressActive) {
							// Thresholds met, cancel the pending long press.
							cancelLongPress();
						}
						if (hasFlags) {
							// Only tiles with flag bit 2 can be dragged. Mostly horizontal motion
							// starts a tile drag, and mostly vertical motion starts item
							// scrolling, but only while showGrid is set.
							if (dx > dy) {
								startDrag(pressedItem);
								result = true;
							}
							else if ((y - touchStartY) != 0.0F && showGrid) {
								scrollingItems = true;
								result = true;
							}
						}
						// Clear.
						longPressPending = false;
					}
				}
				else {
					requestParentNoIntercept();
				}

				// Handle dragging items along the horizontal axis.
				if (draggingItem && dragScroll(x)) {
					// Auto-scroll is aimed at 0 near the left edge and at contentWidth - viewWidth
					// near the right edge. Between the edges grooveMotion is stopped.
					final int maxScrollOffset = (int) (contentWidth - viewWidth);

					// Pressed tile may be unset while dragging.
					if (pressedItem != null) {
						if (grooveMotion.isBeyondLower(x)) {
							grooveMotion.startScroll(scrollOffset, 0);
						}
						else if (grooveMotion.isBeyondUpper(x, viewWidth)) {
							grooveMotion.startScroll(scrollOffset, maxScrollOffset);
						}
						else {
							grooveMotion.active = false;
						}
					}
					result = true;
				}
				// Dragging items along the vertical axis.
				else if (scrollingItems && dragTo(y)) {
					result = true;
				}
			}

			// Moves that changed nothing return without a redraw.
			if (!result) {return true;}
			break;
		}
//******************************************************************************
// ACTION_POINTER_UP
//******************************************************************************
		case MotionEvent.ACTION_POINTER_UP: {

			// << Min/Max
			downX = lastMinX = minX;
			downMaxX = lastMaxX = maxX;

			final int pointerIndex = event.getActionIndex();
			final int pointerId = event.getPointerId(pointerIndex);

			if (pointerId == activePointerId) {
				// This was our active pointer going up. Choose a new active pointer and adjust accordingly.
				final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;

				touchX = event.getX(newPointerIndex);
				touchStartY = lastTouchY = event.getY(newPointerIndex);
				pressedItem = itemAt(touchX);

				activePointerId = event.getPointerId(newPointerIndex);
			}

			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

			final int id = event.getPointerId(actionIndex);
			final float factor = velocityTracker.getXVelocity(id);

			// Drop the velocity when the remaining pointers move against the lifted one.
			for (int i = 0; i < touchCount; i++) {
				if (i != actionIndex) {final int otherId = event.getPointerId(i);

					// A product below zero means the two fingers move in opposite x directions.
					// The tracker is then cleared so that release does not produce a fling.
					if (velocityTracker.getXVelocity(otherId) * factor < 0.0F) {
						velocityTracker.clear();
						break;
					}
				}
			}
			break;
		}
		default: {

			return true;
		}}
		postInvalidateOnAnimation();
		return true;
	}

	public void rebuild() {
		// Requires styleMap to implement DrumGridView.LayoutHelper. The width is measured again
		// and the view scrolls to the current item.
		contentWidth = ((DrumGridView.LayoutHelper) items).measureContentWidth(this);
		scrollToItem((TimedItem) items.currentItem());
		postInvalidateOnAnimation();
	}

	@Override
	public void onItemsUpdated() {
		((EditorFragment) listener).updateLibraryButtons(items.selectedCount > 0);
	}

	@Override
	public void updateEditor(boolean didTap) {
		items.deselectAll();
		inEditMode = false;
		((EditorFragment) listener).updateLibraryButtons(items.selectedCount > 0);
	}

	@Override
	public void onItemLongPressed(int index) {
		((EditorFragment) listener).updateLibraryButtons(items.selectedCount > 0);
	}

	@Override
	public void onItemPressed(TimedItem container, int index) {
		// The cursor is set before selectStyle runs, so getSelectedChild already returns the
		// pressed style.
		items.cursor = index;
		((EditorFragment) listener).selectStyle((DrumStyle) container);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public DrumStyle getActiveChild() {
		ItemList items = this.items;
		// Uses anchorIndex, while getSelectedChild below uses the cursor.
		return (DrumStyle) items.get(items.anchorIndex);
	}

	public DrumStyle getSelectedChild() {
		ItemList items = this.items;
		return (DrumStyle) items.get(items.cursor);
	}

	@Override
	public int hitTestIndex(int x, int y) {
		// Hit testing is handed to the item list's LayoutHelper, with x and y passed through
		// unchanged.
		return ((DrumGridView.LayoutHelper) items).findIndex(x, y);
	}

	@Override
	public void onDraw(Canvas canvas) {

		// right is the visible right edge in content coordinates.
		final int right = viewWidth + scrollOffset;

        for (int i = 0; i < items.visibleCount; i++) {
            // Children.
            final DrumStyle child = (DrumStyle) items.elements[i];

            // While the jump animation runs, each tile is blended from prevPosition toward
            // position by the smoother's progress. Otherwise the tile is drawn at its final
            // position.
            final float x = jumpSmoother.isInProgress() ? Interpolator2.blend(1.0F, jumpSmoother.progress, child.prevPosition, child.position) : child.position;
            final float w = child.duration;

            // Skip overlays.
            // Check if the tile is bound to the screen.
            if ((child.flags & 2) != 2
                    && !((float) (int) (x + w) < scrollOffset) && !(x > right)) {

                final Paint backgroundPaint, textPaint;
                // The tile at the cursor uses the bevel paint and secondary text color to mark the
                // selection.
                if (i == items.cursor) {
                    backgroundPaint = bevelPaint;
                    textPaint = secondaryTextPaint;
                }
                else {
                    backgroundPaint = basePaint;
                    textPaint = primaryTextPaint;
                }

				final RectF r = rect;
                // Half the gap is trimmed from each side. Example: gap 8, x 100 and w 120 give a
                // rect from 104 to 216.
                r.left = (gap >> 1) + x;
                r.right = x + w - (gap >> 1);
                r.top = contentTop;
                r.bottom = contentBottom;

                canvas.drawRoundRect(r, cornerRadius, cornerRadius, backgroundPaint);
                final TextBuffer title = child.title;
                canvas.drawText(title, 0, title.length, textPaddingLeft + rect.left, textBaseline, textPaint);
            }
        }

        for (int i = 0; i < items.visibleCount; i++) {
            // Append overlays so they can draw elevated above everything else.
            final DrumStyle child = (DrumStyle) items.elements[i];

            final float x = jumpSmoother.isInProgress() ? Interpolator2.blend(1.0F, jumpSmoother.progress, child.prevPosition, child.position) : child.position;
            final float w = child.duration;

            // Skip non-overlays.
            // Check if the tile is bound to the screen.
            if ((child.flags & 2) == 2
                    && !((float) (int) (x + w) < scrollOffset) && !(x > right)) {

                // Raised tiles are shifted vertically by the spring value, and the same shift is
                // applied to their text baseline.
                final int offset = springScroller.value;
                final RectF r = rect;
                r.left = (gap >> 1) + x;
                r.right = x + w - (gap >> 1);
                r.top = contentTop + offset;
                r.bottom = contentBottom + offset;

                canvas.drawRoundRect(r, cornerRadius, cornerRadius, shadowPaint);
                // The stroke is drawn on the same rect as the shadow, so the outline sits on top
                // of it.
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
                final TextBuffer title = child.title;
                canvas.drawText(title, 0, title.length, textPaddingLeft + rect.left, textBaseline + springScroller.value, primaryTextPaint);
            }
        }
	}

//******************************************************************************
// Inner Classes
//******************************************************************************

	public interface Listener {}

}
