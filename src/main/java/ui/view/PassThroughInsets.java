/*
 * Singleton insets applier that returns the given insets unchanged; its only other work is a read
 * of the static v_2.a map.
 */
package ui.view;

import android.view.View;

import ui.view.v_2;

import java.util.WeakHashMap;

public final class PassThroughInsets implements InsetsApplier {
    public static final PassThroughInsets INSTANCE = new PassThroughInsets();

    @Override
    public final ViewInsets apply(ViewInsets insets) {
        // Reading the map makes sure v_2 is initialised.
        WeakHashMap<View,  ViewAnimatorWrapper>
            p = v_2.a;
        return insets;
    }
}
