package com.mivatia.pocketcomposer.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Base of the round wheels: the ring geometry (center, the three radii and the label and text
 * bands between them) that subclasses compute in onLayout and draw with.
 */
public abstract class RadialView extends View {
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    public int innerRadius;
    public int middleRadius;
    public int outerRadius;
    public int innerRingRadius;
    public int labelHeight;
    public int textHeight;
    public int outerTextSize;
    public int innerTextSize;
    public int labelOffset;
    public int textOffset;
    public int innerBaseline;
    public int outerBaseline;
    public float labelBaseline;
    public final RectF middleRect = new RectF();
    public final RectF outerRect = new RectF();

    public RadialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The preferred size of the square wheel: the shorter side of the screen. onMeasure caps it
     * by the measure specs.
     */
    public int getDiameter() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
