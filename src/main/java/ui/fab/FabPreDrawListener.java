package ui.fab;

import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

/**
 * Pre-draw listener that keeps the stored FAB rotation in sync with the view's rotation.
 */
public class FabPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final FloatingActionButtonImpl fab;

    public FabPreDrawListener(FloatingActionButtonImpl fab) {
        super();
        this.fab = fab;
    }

    /**
     * Runs before every frame and calls t() only when the view's rotation differs from k.
     * Returning true never cancels the draw.
     */
    @Override
    public boolean onPreDraw() {

        float currentFabRotation = fab.r.getRotation();

        if (fab.k != currentFabRotation) {
            fab.k = currentFabRotation;
            fab.t();
        }

        return true;
    }
}
