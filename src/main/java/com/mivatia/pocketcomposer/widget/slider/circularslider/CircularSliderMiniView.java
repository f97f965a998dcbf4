/*
 * A compact round control that shows its integer currentValue as a note name inside a ring, with
 * an arc outside the ring whose length, thickness and colour grow with the value's place between
 * min and max. onMeasure sizes the ring from the label text, onLayout places the centre and the
 * label baseline, and setValueChecked clamps incoming values. Each of these last two paths ends in
 * updateColor, which derives the stroke width, colour and sweep angle that onDraw uses.
 */
package com.mivatia.pocketcomposer.widget.slider.circularslider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mivatia.pcomposer.R;

import app.ui.AndroidUtils;

import app.drawing.LabelTextPaint;

import ui.slider.KeyDownHandler;

import androidx.core.view.ViewCompat;

import java.util.WeakHashMap;

import app.notes.NoteNames;

public final class CircularSliderMiniView extends KeyDownHandler {

    /**
     * Reused on every draw rather than allocated each time.
     */
    public final RectF arcBounds = new RectF();
    public int trackPadding;
    public int trackStroke;
    public int ringRadius;
    public int arcRadius;
    public int sweepAngle;

    public CircularSliderMiniView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();

        labelPaint.setTextSizeAndMode(
                res.getDimensionPixelSize(R.dimen.slider_mini_text_size), 3);

        labelPaint.paddingTop =
        labelPaint.paddingLeft =
        labelPaint.paddingBottom =
        labelPaint.paddingRight = res.getDimensionPixelSize(R.dimen.slider_mini_text_padding);

        trackPadding = res.getDimensionPixelSize(R.dimen.slider_mini_track_padding);
        trackStroke = res.getDimensionPixelSize(R.dimen.slider_mini_track_stroke);
        strokeMin = res.getDimensionPixelSize(R.dimen.slider_mini_stroke_min);
        strokeMax = res.getDimensionPixelSize(R.dimen.slider_mini_stroke_max);
    }

    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        labelAlign = ViewCompat.getLayoutDirection(this);

        labelPaint.measureString(labelText);
        int size = Math.max(labelPaint.getPaddedHeight(), labelPaint.getPaddedWidth());

        // E.g. a padded label of 40x30 gives size 40, ringRadius 20 and, with trackPadding 4,
        // arcRadius 24.
        ringRadius = size >> 1;
        arcRadius = ringRadius + trackPadding;

        // Adds room for the arc at its widest stroke; with strokeMax 6 and trackStroke 2 the
        // example grows to 40 + 8 + 6 + 2 = 56.
        size += (2 * trackPadding) + strokeMax + trackStroke;

        int w = getPaddingLeft() + size + getPaddingRight();

        // AT_MOST caps each side; under any other mode the content size is used as is.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            w = Math.min(MeasureSpec.getSize(widthMeasureSpec), w);
        }

        int h = getPaddingTop() + size + getPaddingBottom();

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
        }

        setMeasuredDimension(w, h);
    }

    @Override
    public void updateColor () {
        // E.g. min 0, max 127 and value 64 give f ≈ 0.504 and a sweep of 181 degrees.
        float f = (currentValue - min) / (float) (max - min);
        strokeScale = strokeMin + (f * (strokeMax - strokeMin));
        trackPaint.setColor(AndroidUtils.blendArgb(trackValueColor1, trackValueColor2, f));
        sweepAngle = (int) (360.0f * f);
    }

    @Override
    public boolean setValueChecked (int value) {
        this.currentValue = value;

        // Out-of-range input is stored clamped and redrawn, but returns false.
        if ((value < min)) {
            this.currentValue = min;
            updateColor();
            invalidate();
            return false;
        } else if ((value > max)) {
            this.currentValue = max;
            updateColor();
            invalidate();
            return false;
        } else {
            updateColor();
            invalidate();
            return true;
        }
    }

    @Override
    public void onDraw (Canvas canvas) {
        super.onDraw(canvas);

        strokePaint.setStrokeWidth(trackStroke);
        canvas.drawCircle(centerX, centerY, ringRadius, strokePaint);

        canvas.save();
        // Rotating by -90 degrees moves angle 0 to the top, so the arc starts at twelve o'clock
        // and runs clockwise.
        canvas.rotate(-90.0f, centerX, centerY);
        trackPaint.setStrokeWidth(strokeScale);

        arcBounds.left = centerX - arcRadius;
        arcBounds.top = centerY - arcRadius;
        arcBounds.right = centerX + arcRadius;
        arcBounds.bottom = centerY + arcRadius;

        int startAngle, directionAngle;
        if (labelAlign != 0) {
            // In a non-zero layout direction the arc starts at 360 - sweep, so it ends at the top
            // and grows counter-clockwise.
            startAngle = 360 - sweepAngle;
            directionAngle = sweepAngle;
        } else {
            startAngle = 0;
            directionAngle = sweepAngle;
        }

        canvas.drawArc(arcBounds, startAngle, directionAngle, false, trackPaint);
        // Restoring before the text keeps the label unrotated.
        canvas.restore();

        NoteNames.format(currentValue, true);
        LabelTextPaint label = labelPaint;
        canvas.drawText(NoteNames.chars, 0, NoteNames.length, centerX, label.descentOffset, label);
    }

    @Override
    public void onLayout (boolean changed, int left, int top, int right, int bottom) {
        // The centre is half the view size, counted from the view's own left and top.
        centerX = (right - left) >> 1;
        centerY = (bottom - top) >> 1;

        LabelTextPaint label = labelPaint;
        label.descentOffset = centerY + label.getTextHeight();

        // Sweep, stroke and colour are computed here so the first draw has them.
        updateColor();
    }

}
