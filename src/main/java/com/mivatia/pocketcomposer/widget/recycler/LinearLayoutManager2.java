/*
 * A LinearLayoutManager that keeps an IndexOutOfBoundsException in its layout pass from crashing
 * the app.
 */
package com.mivatia.pocketcomposer.widget.recycler;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose layout pass prints and swallows IndexOutOfBoundsException instead of
 * crashing.
 */
public class LinearLayoutManager2 extends LinearLayoutManager {
    public LinearLayoutManager2(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * This four-argument signature is the one RecyclerView looks up by reflection when a layout
     * manager class is named in XML.
     */
    public LinearLayoutManager2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // If the superclass throws partway through, the children it had already laid out stay
            // as they are for this pass.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
