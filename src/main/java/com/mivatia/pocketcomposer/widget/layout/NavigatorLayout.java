package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Acts like a simple row layout.
 */
public class NavigatorLayout extends RowLayout {

    /**
     * Adds no behaviour; the container picks it out by type as its navigator.
     */
    public NavigatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
