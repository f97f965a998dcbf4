/*
 * Draws a circular progress indicator made of a full track ring, a progress arc whose sweep in
 * degrees comes from setProgress, and a small dot that orbits the center. The view sizes itself to
 * a square twice the radius dimension, onSizeChanged records the center, and onDraw draws every
 * shape around that center. Each onDraw call schedules the next frame and moves the dot 5 degrees,
 * so the view keeps animating while it is drawn.
 */
package com.mivatia.pocketcomposer.widget.progress;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mivatia.pcomposer.R;

import app.attrs.AttrIds;

import app.stroke.PaintUtil;

public class ProgressCircle extends View {
    public final Paint trackPaint, progressPaint, dotPaint;
    public final int strokeWidth, animStrokeWidth;
    public final RectF arcBounds = new RectF();
    public final int radius;
    /**
     * Sweep angle in degrees, passed unchanged to drawArc: 90 draws a quarter ring and 360 a full
     * one. Nothing here clamps it.
     */
    public int progress = 1;
    public int centerX;
    public int centerY;
    /**
     * Current rotation of the orbiting dot in degrees, kept in [0, 360) by onDraw.
     */
    public int angle;

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        final Resources res = context.getResources();
        final TypedArray theme = context.obtainStyledAttributes(
                attrs, AttrIds.PROGRESS_CIRCLE, 0, 0);

        strokeWidth = res.getDimensionPixelSize(R.dimen.progress_circle_stroke_width);
        animStrokeWidth = res.getDimensionPixelSize(R.dimen.progress_circle_anim_stroke_width);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(theme.getColor(1, Color.LTGRAY));

        progressPaint = PaintUtil.newStrokedPaint(trackPaint, strokeWidth, Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeJoin(Paint.Join.ROUND);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(theme.getColor(2, Color.BLUE));

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(theme.getColor(0, Color.LTGRAY));

        radius = res.getDimensionPixelSize(R.dimen.progress_circle_radius);

        theme.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Asking for the next frame before drawing keeps onDraw running every frame, which is what
        // moves the dot without any caller invalidating the view.
        postInvalidateOnAnimation();
        // Insets the ring by one stroke width: radius 48 with stroke 4 gives a ring radius of 44.
        final int circleRadius = radius - strokeWidth;
        canvas.drawCircle(centerX, centerY, circleRadius, trackPaint);

        // drawArc starts at 3 o'clock, so rotating by -90 makes the arc start at 12 o'clock and
        // fill clockwise. The +90 afterwards undoes this before the dot is drawn.
        canvas.rotate(-90, centerX, centerY);
        arcBounds.left = centerX - circleRadius;
        arcBounds.top = centerY - circleRadius;
        arcBounds.right = centerX + circleRadius;
        arcBounds.bottom = centerY + circleRadius;
        canvas.drawArc(arcBounds, 0, progress, false, progressPaint);
        canvas.rotate(90, centerX, centerY);

        // Dot orbiting the center, advanced 5 degrees per frame
        canvas.save();
        angle += 5;
        // Wraps the angle, so 355 + 5 = 360 becomes 0.
        if (angle >= 360) {
            angle -= 360;
        }
        canvas.rotate(angle, centerX, centerY);
        // The dot sits at the top of the view, at y = strokeWidth, and the canvas rotation carries
        // it around the center. save and restore keep that rotation away from any later drawing.
        canvas.drawCircle(centerX, strokeWidth, animStrokeWidth, dotPaint);
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores both measure specs and always asks for a square: radius 48 gives 96 x 96.
        setMeasuredDimension(radius * 2, radius * 2);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Halves each size with a shift, so an odd width of 97 puts centerX at 48.
        centerX = w >> 1;
        centerY = h >> 1;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
