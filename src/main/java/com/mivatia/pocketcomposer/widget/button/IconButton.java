package com.mivatia.pocketcomposer.widget.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.DrawableCompat;

import app.ui.thumb.ThumbView;

/**
 * A ThumbView that draws one icon, centred, tinted by its state. The icon and its tint come from
 * android:src and android:tint.
 */
public class IconButton extends ThumbView {

    /** android:src and android:tint, in ascending attribute order. */
    public static final int[] ICON_ATTRS = {android.R.attr.src, android.R.attr.tint};

    public Drawable icon;
    public final Rect iconBounds = new Rect();
    public ColorStateList iconTint;
    /** Animation position that subclasses draw with (0..1). */
    public float offset;
    public int viewWidth, viewHeight;

    public IconButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, ICON_ATTRS, defStyleAttr, defStyleRes);
        iconTint = a.getColorStateList(1);
        icon = applyTint(a.getDrawable(0), iconTint);
        a.recycle();

        if (icon != null) {
            icon.setState(getDrawableState());
        }
    }

    public void setOffset(float offset) {
        this.offset = offset;
        invalidate();
    }

    /** Returns a mutable copy of the drawable tinted with the list, or the drawable as it is. */
    public static Drawable applyTint(Drawable drawable, ColorStateList tint) {
        if (drawable == null || tint == null) {
            return drawable;
        }
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(drawable, tint);
        return drawable;
    }

    @Override
    public void updateTints(int[] state) {
        super.updateTints(state);
        if (icon != null) {
            icon.setState(state);
        }
    }

    /** Centres a drawable in the view at its intrinsic size, or fills the view without one. */
    public void centerIcon(Drawable drawable, Rect bounds) {
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            w = viewWidth;
            h = viewHeight;
        }
        int left = (viewWidth - w) >> 1, top = (viewHeight - h) >> 1;
        bounds.set(left, top, left + w, top + h);
        drawable.setBounds(bounds);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = right - left;
        viewHeight = bottom - top;
        if (icon != null) {
            centerIcon(icon, iconBounds);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (icon != null) {
            icon.draw(canvas);
        }
    }
}
