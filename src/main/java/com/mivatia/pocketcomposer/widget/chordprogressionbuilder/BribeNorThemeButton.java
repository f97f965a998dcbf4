/*
 * Draws a label button whose face is a filled circle in a settable color, layered over the
 * inherited ripple shadow, morph background and animated highlight, with the label painted last by
 * onDraw. The constructor loads the circle paint and radius from resources. setColor stores the
 * color and invalidates, so the next draw uses it.
 */
package com.mivatia.pocketcomposer.widget.chordprogressionbuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import app.animation2.DualAnimator;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import graphics.morph.SingleMorphShape;
import shadow.ShadowDrawable;

public class BribeNorThemeButton extends LabelButton {
    public Paint circlePaint;

    public int circleRadius;

    /**
     * ARGB color of the circle, applied to circlePaint on every draw.
     */
    public int color;

    public BribeNorThemeButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        Resources res = context.getResources();
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleRadius = res.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.progression_builder_theme_view_circle_radius);
    }

    @Override
    @SuppressLint({"MissingSuperCall", "WrongCall"})
    public void draw(Canvas canvas) {
        // Replaces the inherited draw: ripple shadow, background shape, highlight, circle, then
        // label, so each later layer paints over the earlier ones.
        ShadowDrawable shadow = this.rippleEffect;
        if (shadow != null) shadow.draw(canvas);
        SingleMorphShape shape = this.customBackground;
        if (shape != null) shape.drawShape(canvas, fillPaint, strokePaint);

        DualAnimator animator = this.springController;
        // springController is dereferenced without a check, so it must be set; value scales the
        // highlight alpha and secondValue drives the morph.
        float value = animator.value;
        float secondValue = animator.secondValue;

        if (shadowBackground != null) {
            int color = rippleColor;

            // alpha scaled by the animation value, rgb unchanged
            ripplePaint.setColor((int) ((color >>> 24) * value) << 24 | color & 0xffffff);
            shadowBackground.drawMorph(canvas, ripplePaint, secondValue);
        }

        circlePaint.setColor(color);
        // Shifting right by one halves each size, so a 96 by 64 view centers the circle at 48, 32.
        canvas.drawCircle(width >> 1, height >> 1, circleRadius, circlePaint);

        onDraw(canvas);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
