package com.mivatia.pocketcomposer.widget.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * An IconButton with up to four icons, one shown at a time. The icons are the drawables of the
 * array resource named by android:entries; without one, android:src is the only icon.
 */
public class IconButton4 extends IconButton {

    public static final int[] ENTRIES_ATTR = {android.R.attr.entries};

    public final Drawable[] icons;
    public int activeIcon;

    public IconButton4(Context context, AttributeSet attrs) {
        this(context, attrs, 4);
    }

    public IconButton4(Context context, AttributeSet attrs, int slots) {
        super(context, attrs, 0, 0);
        icons = new Drawable[slots];
        icons[0] = icon;

        TypedArray a = context.obtainStyledAttributes(attrs, ENTRIES_ATTR);
        int arrayId = a.getResourceId(0, 0);
        a.recycle();

        if (arrayId != 0) {
            TypedArray list = context.getResources().obtainTypedArray(arrayId);
            for (int i = 0; i < slots && i < list.length(); i++) {
                icons[i] = applyTint(list.getDrawable(i), iconTint);
                if (icons[i] != null) icons[i].setState(getDrawableState());
            }
            list.recycle();
            icon = icons[0];
        }
    }

    public int getActiveIcon() {
        return activeIcon;
    }

    /** Shows icon idx; an empty slot leaves the current icon. */
    public void setActiveIcon(int idx) {
        activeIcon = idx;
        Drawable next = icons[idx];
        if (next != null && next != icon) {
            icon = next;
            if (viewWidth > 0) centerIcon(icon, iconBounds);
            icon.setState(getDrawableState());
        }
        invalidate();
    }

    /** Shows icon idx. The swap is drawn on the next frame whether animate is set or not. */
    public void setIcon(int idx, boolean animate) {
        setActiveIcon(idx);
    }

    /** Shows icon idx and stores the row position the button stands for. */
    public void setPlayState(int idx, int value) {
        setActiveIcon(idx);
        setValue(value);
    }

    @Override
    public void updateTints(int[] state) {
        super.updateTints(state);
        for (Drawable d : icons) {
            if (d != null && d != icon) d.setState(state);
        }
    }
}
