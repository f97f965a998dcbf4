package com.mivatia.pocketcomposer.widget.layout;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Maps a descendant's coordinates into an ancestor's, with per-thread scratch objects.
 */
public final class MatrixHelper {
    public static final ThreadLocal<Matrix> matrixCache = new ThreadLocal<>();
    public static final ThreadLocal<RectF> rectCache = new ThreadLocal<>();

    /**
     * Pre-multiplies into matrix the offsets, scrolls and transforms between parent and view, so
     * it maps view coordinates to parent coordinates.
     */
    public static void getDescendantMatrix(ViewGroup parent, View view, Matrix matrix) {
        ViewParent viewParent = view.getParent();
        if (viewParent instanceof View && viewParent != parent) {
            View v = (View) viewParent;
            getDescendantMatrix(parent, v, matrix);
            matrix.preTranslate(-v.getScrollX(), -v.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());
        if (!view.getMatrix().isIdentity()) {
            matrix.preConcat(view.getMatrix());
        }
    }
}
