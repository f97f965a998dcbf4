/*
 * A horizontal single-thumb slider whose integer value, between min and max, is shown as a note
 * name above the thumb. Touch drags and D-pad or plus/minus keys move thumbX,
 * updateValueFromPosition turns that pixel position into value and fraction, and updateValue
 * derives stroke width and colour from fraction. onLayout must run first, because it fixes the
 * track geometry (minX, maxX, stepWidth) that both conversions use. setValue goes the other way
 * through updatePositionFromValue. A SimpleAnimator, ticked in computeScroll, moves the thumb
 * between trackY and trackTop and scales its radius in onDraw, and the listener hears each drag
 * step and the drag's end.
 */
package com.mivatia.pocketcomposer.widget.slider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.attrs.AttrIds;

import app.ui.AndroidUtils;

import ui.slider.AbstractSlider;

import androidx.core.view.ViewCompat;

import java.util.WeakHashMap;

import app.animation2.SimpleAnimator;

import app.notes.NoteNames;

import app.drawing.LabelTextPaint;

public final class SliderView extends AbstractSlider {

    public final Paint thumbPaint;
    public final Paint haloPaint;
    public final Paint strokePaint2;

    public SliderChangeListener changeListener;

    public SimpleAnimator animator;

    /**
     * Offset from the touch point to the thumb centre, taken on ACTION_DOWN so the thumb keeps its
     * distance from the finger instead of jumping; reset to 0 on release.
     */
    public float drag;
    public float dragX;
    public float thumbX;

    public int trackY;
    public int trackTop;
    public int viewWidth;

    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    public int trackLength;
    public int minX;
    public int maxX;

    /**
     * Runs from 0 to 1 along the track, or, when centered, is the distance from the middle scaled
     * so that both ends give 1 and the middle gives 0.
     */
    public float fraction;
    /**
     * Pixels per unit of value, set in onLayout; the position/value conversions divide or multiply
     * by it.
     */
    public float stepWidth;

    public boolean centered;

    public int value;

    public float touchDownX;
    public float touchDownY;
    /**
     * Kept squared so it can be compared with squared distances in onTouchEvent without a square
     * root.
     */
    public int touchSlopSquared;
    /**
     * Set when a drag starts and cleared on release, so onValueChangeFinished fires only for
     * gestures that really dragged.
     */
    public boolean dragging2 = false;

    /**
     * Thumb that touch and keys act on: -1 for none, 0 for the single thumb.
     */
    public int pressedIndex = -1;

    public SliderView (Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        TypedArray arr = context.obtainStyledAttributes(attrs, AttrIds.sliderAttrs, 0, 0);

        centered = arr.getBoolean(0, false);
        value = arr.getColor(1, 0);
        context.getResources();

        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        if (this.centered) {
            this.trackPaint.setStrokeJoin(Paint.Join.MITER);
            this.trackPaint.setStrokeCap(Paint.Cap.SQUARE);
        } else {
            this.trackPaint.setStrokeJoin(Paint.Join.ROUND);
            this.trackPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        this.thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.thumbPaint.setStyle(Paint.Style.FILL);

        this.haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.haloPaint.setStyle(Paint.Style.FILL);
        this.haloPaint.setColor(this.trackColor);
        this.haloPaint.setAlpha(164);

        this.strokePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint2.setStyle(Paint.Style.STROKE);
        this.strokePaint2.setColor(this.trackColor);

        this.animator = new SimpleAnimator();

        this.drag = 0.0f;
        this.pressedIndex = -1;

        ViewConfiguration config = ViewConfiguration.get(context);
        int slop = config.getScaledTouchSlop();
        this.touchSlopSquared = slop * slop;

        arr.recycle();
    }

    /**
     * For thumb 0 only, calls finishOrRestart(false) on an animator that has not finished and
     * reports true, so callers know a redraw is needed; any other index or a finished animator
     * gives false.
     */
    public final boolean startThumbAnimation (int index) {
        if (index == 0 && !this.animator.isFinished()) {
            this.animator.finishOrRestart(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        if (!isEnabled()) {
            return super.onKeyDown(keyCode, event);
        }

        int step = this.step;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MINUS: {
                // Left and minus negate the step and then fall through into the shared move code
                // below.
                step = -step;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_PLUS:
            case KeyEvent.KEYCODE_EQUALS: {
                // In a non-zero layout direction the step flips again, so left there gives -step
                // then +step.
                if (labelAlign != 0) {
                    step = -step;
                }

                // With no thumb selected the key goes straight to super.
                if (pressedIndex == -1) {
                    break;
                }

                // One value step in pixels; e.g. step 1 and stepWidth 2 moves the thumb 2 px
                // before clampX keeps it inside minX..maxX.
                float change = step * stepWidth;
                int index = pressedIndex;

                if (index == 0) {
                    dragX = thumbX + change;
                }

                float x = clampX(index, dragX);

                dragX = index == 0 ? thumbX = x : dragX;
                // The new position is turned into value and colours before the redraw; the key
                // then still goes on to super.onKeyDown.
                updateValueFromPosition();
                updateValue();
                invalidate();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
                // Up steps the selection back; from thumb 0 it drops to -1 (none) and the key
                // passes on to super.
                if (pressedIndex > -1) {
                    startThumbAnimation(pressedIndex);
                    pressedIndex--;
                }
                if (pressedIndex > -1) {
                    endThumbAnimation(pressedIndex);
                    invalidate();
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                // Down from -1 selects thumb 0 and consumes the key; from 0 it steps to 1 and
                // passes the key on.
                if (pressedIndex < 1) {
                    startThumbAnimation(pressedIndex);
                    pressedIndex++;
                }
                if (pressedIndex < 1) {
                    endThumbAnimation(pressedIndex);
                    invalidate();
                    return true;
                }
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int width, height;

        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        labelAlign = ViewCompat.getLayoutDirection(this);

        width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is the paddings plus the label band plus the halo diameter; width is the spec
        // size whatever the spec mode.
        height = paddingTop + paddingBottom + labelOffset + (2 * knobAlphaRadius);

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Touches in the label area above the track are ignored unless a drag is running
        if (!dragging && y < paddingTop + labelOffset) {
            return false;
        }

        boolean updated = false;
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // CLICK ON SLIDER
                dragging = false;
                touchDownX = x;
                touchDownY = y;

                int startY = trackY - touchAreaSize;
                int endY = trackY + touchAreaSize;
                int index = -1;

                // Hit test is a box of touchAreaSize on each side of the thumb centre on the track
                // line; a press outside it selects nothing, so later moves cannot start a drag.
                if (y < endY && y > startY) {
                    float x1 = thumbX - touchAreaSize;
                    float x2 = thumbX + touchAreaSize;
                    if (x > x1 && x < x2) {
                        index = 0;
                    }
                }

                if (index != -1) {
                    pressedIndex = index;
                    // E.g. thumbX 200 and a touch at 190 give drag 10, so a later move to 250 puts
                    // dragX at 260.
                    drag = thumbX - x;
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging && pressedIndex != -1) {
                    // The differences are cut to int before squaring.
                    int dx2 = (int) (x - touchDownX);
                    dx2 *= dx2;

                    int dy2 = (int) (y - touchDownY);
                    dy2 *= dy2;

                    // A drag starts only when horizontal movement beats vertical and passes the
                    // touch slop, which leaves mostly vertical gestures alone.
                    dragging = dy2 < dx2 && dx2 > touchSlopSquared;
                    if (dragging) {
                        // The parent stops intercepting, so it cannot take over the rest of the
                        // drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        dragging2 = true;
                        endThumbAnimation(pressedIndex);
                    }
                }

                if (dragging) {
                    // Adds the press offset, clamps to the track, and for thumb 0 writes the
                    // result into thumbX.
                    dragX = x + drag;
                    x = dragX = clampX(pressedIndex, dragX);
                    dragX = pressedIndex == 0 ? thumbX = x : dragX;
                    updateValueFromPosition();
                    updateValue();
                    updated = true;
                }

                if (updated) {
                    invalidate();
                    if (changeListener != null) {
                        // The listener gets the step-snapped value on every move that changed it.
                        changeListener.onValueChanging(this, snapToStep(value));
                    }
                }
                break;
            }
            // A cancel is handled exactly like a release.
            case MotionEvent.ACTION_CANCEL: {
                // FALLTHROUGH
            }
            case MotionEvent.ACTION_UP: {
                drag = 0.0f;
                pressedIndex = -1;
                // Redraws only if the animator was still running and has just been finished or
                // restarted.
                if (startThumbAnimation(0)) {
                    invalidate();
                }
                dragging = false;
                if (dragging2) {
                    if (changeListener != null) {
                        changeListener.onValueChangeFinished(this, snapToStep(value));
                    }
                    dragging2 = false;
                }
                break;
            }
        }

        // Every action that gets past the label check is claimed, so the view keeps receiving the
        // rest of the gesture.
        return true;
    }

    @Override
    public void updateValue () {
        // Stroke width grows linearly with fraction; e.g. strokeMin 4, strokeMax 10 and fraction
        // 0.5 give 7. The same blended colour goes to both track and thumb.
        strokeScale = strokeMin + (fraction * (strokeMax - strokeMin));
        int color = AndroidUtils.blendArgb(trackValueColor1, trackValueColor2, fraction);
        trackPaint.setColor(color);
        thumbPaint.setColor(color);
    }

    public final float clampX (int index, float x) {
        if (index == 0) {
            if (x < (float) minX) {
                return (float) minX;
            } else if (x > (float) maxX) {
                return (float) maxX;
            }
        }
        return x;
    }

    @Override
    public void computeScroll () {
        if (animator.tick()) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Maps value to a pixel; e.g. min 0, max 127, minX 40, trackLength 254 and value 50 give 40 +
     * 50/127*254 = 140. In a non-zero layout direction the distance is measured back from maxX.
     * thumbX is then truncated to whole pixels.
     */
    public final void updatePositionFromValue () {
        float pos, f;
        int range;

        range = max - min;
        pos = labelAlign != 0 ?
                maxX - ((float) (value - min) / (float) range * trackLength)
                : minX + ((float) (value - min) / (float) range * trackLength);
        thumbX = (int) pos;

        f = ((float) value - (float) min) / (float)range;
        fraction = centered ? f > 0.5f ? 2.0f * (f - 0.5f) : 2.0f * (0.5f - f) : f;
    }

    /**
     * Inverse of updatePositionFromValue, rounded to the nearest unit; with the numbers above,
     * thumbX 140 gives round((140-40)/2) = 50. When centered, f = 50/127 ≈ 0.394 becomes
     * 2*(0.5-0.394) ≈ 0.21.
     */
    public final void updateValueFromPosition () {
        float f;
        value = labelAlign != 0 ?
                max - Math.round((thumbX - minX) / stepWidth)
                : min + Math.round((thumbX - minX) / stepWidth);
        f = ((float) value - (float) min) / (float)(max - min);
        fraction = centered ? f > 0.5f ? 2.0f * (f - 0.5f) : 2.0f * (0.5f - f) : f;
    }

    /**
     * Resets the animator only when it has finished and only for thumb 0; other indices are
     * ignored.
     */
    public final void endThumbAnimation(int index) {
        if (index == 0) {
            if (animator.isFinished()) {
                animator.reset();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator.setDuration(200, 120);
    }

    @Override
    public void onDraw (Canvas canvas) {
        strokePaint.setStrokeWidth(strokeScale);
        trackPaint.setStrokeWidth(strokeScale);

        // The background track is inset by four times knobAlphaOffset at each end.
        int trackPad = 2 * 2 * knobAlphaOffset;
        canvas.drawLine(paddingLeft + trackPad, trackY, viewWidth - paddingRight - trackPad, trackY, strokePaint);

        if (centered) {
            // In centred mode the active segment runs between the track middle and the thumb, on
            // whichever side the thumb sits.
            if (!(fraction > 0.0f)) {
                canvas.drawLine(thumbX, trackY, minX + 0.5f * trackLength, trackY, trackPaint);
            } else {
                canvas.drawLine(minX + 0.5f * trackLength, trackY, thumbX, trackY, trackPaint);
            }
        } else {
            canvas.drawLine(paddingLeft + trackPad, trackY, thumbX, trackY, trackPaint);
        }

        float w = strokeScale / 2;
        strokePaint2.setStrokeWidth((int) w);

        // animator.value blends the thumb from trackY toward trackTop and grows its radius by up
        // to knobAlphaOffset, while the halo radius shrinks by the same amount from
        // knobAlphaRadius.
        int lerpY = (int) (trackY - (trackY - trackTop) * animator.value);
        int lerpR = (int) (knobAlphaOffset * animator.value + knobRadius);
        int lerpAlpha = (int) (knobAlphaRadius - knobAlphaOffset * animator.value);

        canvas.drawCircle(thumbX, trackY, lerpAlpha, haloPaint);

        if (centered) {
            // Middle value in whole units; e.g. 0..127 gives 63. At exactly that value no stub
            // line is drawn.
            int median = min + (int) (0.5f * (max - min));

            if (value < median) {
                canvas.drawLine(thumbX, trackY, thumbX + lerpR, trackY, strokePaint2);
            } else if (value > median) {
                canvas.drawLine(thumbX - lerpR, trackY, thumbX, trackY, strokePaint2);
            }
        } else {
            canvas.drawLine(thumbX - lerpR, trackY, thumbX, trackY, strokePaint2);
        }

        canvas.drawCircle(thumbX, lerpY, lerpR, thumbPaint);

        if (enabled) {
            LabelTextPaint label = labelPaint;
            // The label baseline follows the animated thumb height.
            label.descentOffset = lerpY + label.getTextHeight();
            // NoteNames.format fills the shared NoteNames.chars buffer and NoteNames.length, which
            // are read on the next line.
            NoteNames.format(snapToStep(value), true);
            canvas.drawText(NoteNames.chars, 0, NoteNames.length, thumbX, label.descentOffset, label);
        }
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (gainFocus) {
            // Gaining focus selects the thumb so the arrow and plus/minus keys act on it straight
            // away.
            pressedIndex = 0;
            endThumbAnimation(pressedIndex);
            invalidate();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Geometry is recomputed only when the bounds change.
        if (!changed) {
            return;
        }
        viewWidth = getWidth();
        getHeight();

        // The track sits below the label band and the thumb rises to trackTop as it animates.
        trackY = paddingTop + knobAlphaRadius + labelOffset;
        trackTop = paddingTop + knobAlphaRadius;

        int leftInset = paddingLeft + knobAlphaRadius;
        int rightInset = paddingRight + knobAlphaRadius;
        minX = labelAlign == 1 ? leftInset : rightInset;
        maxX = labelAlign == 1 ? viewWidth - rightInset : viewWidth - leftInset;
        trackLength = maxX - minX;
        // E.g. a 254 px track for 0..127 gives 2 px per unit.
        stepWidth = (float) (maxX - minX) / (max - min);
        // Syncs thumbX and colours to the current value with the new geometry.
        updatePositionFromValue();
        updateValue();
    }

    /**
     * Stores the value without moving the thumb; the position is derived at the next layout that
     * changes the bounds.
     */
    public void setInitialValue(int value) {
        this.value = value;
    }

    public void setSliderChangeListener(SliderChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Moves the thumb and colours at once and schedules a redraw; the listener is not told.
     */
    public void setValue (int value) {
        this.value = value;
        updatePositionFromValue();
        updateValue();
        invalidate();
    }

    /**
     * Notified while the thumb is dragged and when a drag ends.
     */
    public interface SliderChangeListener {
        void onValueChanging(SliderView v, int value);
        void onValueChangeFinished(SliderView v, int value);
    }

}
