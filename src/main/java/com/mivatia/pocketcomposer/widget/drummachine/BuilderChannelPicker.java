/*
 * Shows a horizontally scrolling strip of 61 instrument slots from the shared drum machine state
 * and lets a tap pick the kit's selected model. Touches go through a GestureDetector whose
 * callbacks press-highlight a tile, scroll or fling scrollOffset, or select the tapped slot.
 * Selection lives in both pattern.drumSelection (a bitmask of model ids) and selectedChannel. A
 * tap copies that mask into the current style and repoints the active sequence element at the
 * slot, rewriting each child's pitch byte. onMeasure must run before scrolling, since it sets
 * contentWidth.
 */
package com.mivatia.pocketcomposer.widget.drummachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.cyrorio.DrumMachineState;
import app.cyrorio.CyroRioChannel;
import app.cyrorio.DrumStyle;
import app.cyrorio.StyleChild;
import app.cyrorio.StyleChildList;
import app.cyrorio.StyleModel;

import app.notes.NoteNames;
import text.buffer.TextBuffer;

public final class BuilderChannelPicker extends BuilderChannelRack implements GestureDetector.OnGestureListener {

    public GestureDetector gestureDetector;

    public ChannelListener listener;

    /**
     * Horizontal scroll in pixels; hit testing and draw culling add it to view x, and onScroll
     * clamps it to 0..contentWidth - viewWidth.
     */
    public int scrollOffset = 0;

    public int viewHeight;

    public int contentWidth;
    public int contentHeight;

    /**
     * Holds a StyleModel id, not a slot index; -1 means nothing is selected yet.
     */
    public int selectedChannel = -1;

    public DrumMachineState pattern = DrumMachineState.instance;

    public BuilderChannelPicker (
            final Context context,
            final AttributeSet attrs)
    {
        super(context, attrs, 0);
        labelPaint.setTextSize(labelTextBaseSize);
        nameTextPaint.setTextSize(labelTextBaseSize);
        labelLeftPaint.setTextSize(labelTextBaseSize);
        // ascent is negative, so the negated sum is ascent height minus descent; onMeasure later
        // recomputes this with twice the padding.
        labelHeight = (int) -(nameTextPaint.ascent() + nameTextPaint.descent()) + labelPadding;
        labelBaseline = labelHeight >> 1;
        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public boolean onSingleTapUp (final MotionEvent e) {
        final int channel = columnAt(e.getX());
        if (channel > -1) {

            final StyleModel modelChannel = pattern.instrumentSlots[channel];
            final DrumStyle style = (DrumStyle) pattern.styleMap.currentItem();
            if (modelChannel != null) {
                final int index = modelChannel.id;
                final long mask = 1L << index;
                final int selected = selectedChannel;
                // Goes ahead only when the tapped model is already selected or not yet in the kit;
                // tapping another in-kit model just scrolls to it.
                if (selected == index || (pattern.drumSelection & mask) == 0L) {
                    // Moves the selection bit: with selected 3 and a tap on id 5, bit 3 is
                    // cleared, bit 5 set and selectedChannel becomes 5.
                    if (selected != index && style != null) {
                        pattern.drumSelection &= ~(1L << selected);
                        pattern.drumSelection |= mask;
                        selectedChannel = index;
                    }
                    if (style != null) {
                        // Runs on a re-tap too, so the style always ends up holding the current
                        // mask.
                        style.instruments = pattern.drumSelection;
                    }
                    if (null != listener) {
                        // The listener must be a BuilderChannelRackOptions, or this cast throws
                        // ClassCastException.
                        final BuilderChannelRackOptions options = (BuilderChannelRackOptions) listener;
                        final CyroRioChannel modelState = options.builderLayout.sequence.activeElement();
                        if (modelState != null) {
                            modelState.styleModelReference = modelChannel;
                            modelState.cyroRioIndex = channel;
                            final StyleChildList children = modelState.styleChildList;
                            final int pitch = modelChannel.pitchIndex;
                            // Replace the low byte of each child's packed value with the channel's pitch.
                            for (int i = 0; i < children.size; i++) {
                                final StyleChild child = (StyleChild) children.elements[i];
                                // & binds tighter than |, so params 0x1234 with pitch 0x24 becomes
                                // 0x1224; pitch is expected to fit in one byte.
                                child.params = child.params & ~0xffL | pitch;
                            }
                            options.builderLayout.channelRack.postInvalidateOnAnimation();
                            options.builderLayout.notifyAndRefresh();
                        }
                    }
                }
            }
            // Restarts the press animation, then scrolls just far enough to show the whole tapped
            // column.
            scrollAnimator.finishOrRestart(true);
            scrollToColumn(channel);
        }
        postInvalidateOnAnimation();
        return true;
    }

    private int columnAt (final float x) {
        // With scrollOffset 200 and channelWidth 100, a tap at x 30 maps to content x 230, column
        // 2.
        return (int) ((x + scrollOffset) / (float) channelWidth);
    }

    @Override
    public void computeScroll () {
        // Two independent animations run here: the press-corner animator and the scroller; each
        // keeps requesting frames while it is active.
        if (scrollAnimator.tick()) {
            postInvalidateOnAnimation();
        }

        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            // Moving the view's own scroll shifts the canvas, so draw can paint at content
            // coordinates.
            scrollTo(scrollOffset, 0);
            postInvalidateOnAnimation();
        }
    }

    @SuppressLint({ "MissingSuperCall", "WrongCall" } )
    @Override
    public void draw (final Canvas canvas) {
        // Visible range in content coordinates, matching the canvas shift from scrollTo.
        final int scrollViewEnd = scrollOffset + viewWidth;
        final int radius = scrollAnimator.value;

        float channelX = 0f;
        float iconX;
        float labelX;
        float iconY = (viewHeight - iconSize) >> 1;

        labelX = channelWidth >> 1;
        iconX = (channelWidth - iconSize) >> 1;

        // Must agree with the 61 used for contentWidth in onMeasure.
        int numInst = 61;

        for (int channel = 0; channel < numInst; ++channel) {
            final float xStartOfNextChannel = channelX + channelWidth;

            // Tiles wholly outside the visible range are skipped, but the x positions still
            // advance so later tiles land in place.
            if (xStartOfNextChannel < scrollOffset || channelX > scrollViewEnd) {
                iconX += channelWidth;
                channelX += channelWidth;
                labelX += channelWidth;
                continue;
            }

            StyleModel drumChannel = pattern.instrumentSlots[channel];
            if (drumChannel != null) {
                channelRect.left = (float) channelInset + channelX;
                channelRect.right = (float) (xStartOfNextChannel - channelInset);
                // Only the pressed tile takes the animated radius; the others keep the fixed
                // corner radius.
                int r = radius;
                if (pressedChannel != channel) {
                    r = channelCornerRadius;
                }
                int instId = drumChannel.id;
                // Tiles are drawn in three ways: the selected id gets highlight and theme fill,
                // other in-kit ids get the active icon paint and no background, and the rest get a
                // plain background tile.
                if (instId == selectedChannel) {
                    // For Builder, this is just highlighted to show the instrument is in the kit and is selected as the new drum model.
                    canvas.drawRoundRect(channelRect, (float) r, (float) r, selectedBackgroundPaint);
                    canvas.drawRoundRect(channelRect, (float) r, (float) r, layout.themes[0].fillPaint);
                    canvas.drawBitmap(drumChannel.icon, iconX, iconY, layout.themes[0].iconPaint);
                    final TextBuffer label = drumChannel.label;
                    if (label != null) {
                        canvas.drawText(
                                label.chars,
                                0,
                                label.length,
                                labelX,
                                channelRect.bottom + channelInset - labelHeight + labelBaseline,
                                nameTextPaint
                        );
                    }
                } else {
                    // For Builder, in this case, the instrument is active, i.e. it is in the drum kit.
                    if ((pattern.drumSelection & (1L << instId)) != 0L) {
                        canvas.drawBitmap(drumChannel.icon, iconX, iconY, activeIconPaint);
                        final TextBuffer label = drumChannel.label;
                        if (label != null) {
                            canvas.drawText(
                                    label.chars,
                                    0,
                                    label.length,
                                    labelX,
                                    channelRect.bottom + channelInset - labelHeight + labelBaseline,
                                    labelPaint
                            );
                        }
                    } else {
                        canvas.drawRoundRect(channelRect, (float) r, (float) r, backgroundPaint);
                        canvas.drawBitmap(drumChannel.icon, iconX, iconY, iconPaint);
                        final TextBuffer label = drumChannel.label;
                        if (label != null) {
                            canvas.drawText(
                                    label.chars,
                                    0,
                                    label.length,
                                    labelX,
                                    channelRect.bottom + channelInset - labelHeight + labelBaseline,
                                    labelPaint
                            );
                        }
                    }
                }
                // The pitch's note name goes at the tile's top-left; pitchIndex must be a valid
                // index into NoteNames.names.
                String is = NoteNames.names[drumChannel.pitchIndex];
                canvas.drawText(is, channelX + muteSoloRadiusWithPadding, channelRect.top + muteSoloRadiusWithPadding + labelBaseline, labelLeftPaint);
            }

            iconX += channelWidth;
            channelX += channelWidth;
            labelX += channelWidth;
        }
    }

    /**
     * Scrolls the least distance needed: with channelWidth 100, viewWidth 350 and offset 0, column
     * 4 ends at 500, so it scrolls by 150; a fully visible column does not move.
     */
    public final void scrollToColumn (final int channel) {
        final int visibleLeft = scrollOffset;
        final int visibleRight = scrollOffset + viewWidth;
        final int channelLeft = channel * channelWidth;
        final int channelRight = channelLeft + channelWidth;
        if (channelLeft < visibleLeft) {
            scroller.startScroll(scrollOffset, 0, channelLeft - scrollOffset, 0);
        } else if (channelRight > visibleRight) {
            scroller.startScroll(scrollOffset, 0, channelRight - visibleRight, 0);
        }
    }

    @Override
    public boolean onDown (MotionEvent e) {
        // A touch during a fling catches it: the parent is told not to intercept, then the fling
        // stops.
        isScrolling = !scroller.isFinished();

        if (isScrolling) {
            requestParentNoIntercept();
        }

        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }

        // Reset so the next onScroll decides the direction afresh.
        isScrolling = false;

        pressedChannel = columnAt(e.getX());
        if (pressedChannel > -1) {
            scrollAnimator.reset();
            postInvalidateOnAnimation();
        }
        return true;
    }

    @Override
    public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean fling = false;
        int range = contentWidth - viewWidth;
        // A fling is refused only when already at an edge and moving further past it.
        if (scrollOffset > 0 || velocityX < 0.0f) {
            if (scrollOffset < range || velocityX > 0.0f) {
                fling = true;
            }
        }

        if (fling) {
            // velocityX is negated because a rightward fling moves toward offset 0; the scroller
            // is bounded to 0..range.
            scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, range, 0, 0);
            postInvalidateOnAnimation();
        }

        return fling;
    }

    @Override
    public void onLongPress (MotionEvent e) {}

    @Override
    public boolean onScroll (
            final MotionEvent e1,
            final MotionEvent e2,
            final float dx,
            final float dy)
    {
        if (!isScrolling) {
            // The first move decides the axis; a mostly vertical drag returns false so the parent
            // can scroll instead.
            isScrolling = Math.abs(dx) > Math.abs(dy);
            if (!isScrolling) {
                return false;
            }
        }

        // Any horizontal drag cancels the press highlight.
        pressedChannel = -1;

        if (contentWidth <= viewWidth) {
            return false;
        }

        final int max = contentWidth - viewWidth;
        if (dx > 0.0f) {
            if (scrollOffset >= max) {
                return false;
            }
        } else if (scrollOffset <= 0) {
            return false;
        }

        // Positive dx means the finger moved left, so the offset grows; the compound assignment
        // truncates the float to int.
        scrollOffset += dx;

        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > max) {
            scrollOffset = max;
        }

        scrollTo(scrollOffset, 0);

        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public void onShowPress (MotionEvent e) {
        // The lasting press highlight comes from here, because onTouchEvent clears what onDown
        // sets on the same ACTION_DOWN.
        pressedChannel = columnAt(e.getX());
        if (pressedChannel > -1) {
            scrollAnimator.reset();
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void onLayout (final boolean changed, final int l, final int t, final int r, final int b) {
        viewWidth = r - l;
        viewHeight = b - t;
        channelRect.top = channelInset;
        channelRect.bottom = viewHeight - channelInset;
        // Tile height and the press animator's range depend on the laid-out size, so they are set
        // on every layout.
        scrollAnimator.setRange(channelCornerRadius, channelWidth);
    }

    @Override
    public void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        // Uses twice the padding the constructor used, and this value is the one draw sees after
        // measuring.
        labelHeight = (int) -(nameTextPaint.ascent() + nameTextPaint.descent()) + (labelPadding << 1);
        contentHeight = ((labelHeight + labelCornerRadius) << 1) + iconSize;
        contentWidth = channelWidth * 61;

        int w;
        // Height is always the content height, whatever the height spec asks for.
        int h = contentHeight;
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);

        if (wMode == MeasureSpec.EXACTLY) {
            w = wSize;
        } else {
            // Without an exact width the view asks for the full strip, clamped to the limit under
            // AT_MOST.
            w = Math.max(Math.max(0, contentWidth), getSuggestedMinimumWidth());
            if (wMode == MeasureSpec.AT_MOST) {
                w = Math.min(wSize, w);
            }
        }

        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent (final MotionEvent event) {
        // The detector runs first so its callbacks set isScrolling before the parent-intercept
        // check.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (isScrolling) {
            requestParentNoIntercept();
        }
        // Every down, up, cancel or pointer change clears the press and scroll state; this also
        // wipes the pressedChannel onDown just set.
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP)
        {
            pressedChannel = -1;
            isScrolling = false;
            postInvalidateOnAnimation();
        }
        return true;
    }

    public void setListener (ChannelListener listener) {
        this.listener = listener;
    }

    /**
     * Has no methods; onSingleTapUp casts the listener to BuilderChannelRackOptions to reach the
     * layout.
     */
    public interface ChannelListener {
    }
}
