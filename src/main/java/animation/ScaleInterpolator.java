package animation;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * Listener for a view's property animation; mode selects what happens when it ends. Mode 4 is the
 * fade-out of a view that is done for good: at the end the view is taken out of the layout.
 */
public class ScaleInterpolator implements ViewPropertyAnimatorListener {
    public final int mode;

    public ScaleInterpolator(int mode) {
        this.mode = mode;
    }

    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
        if (mode == 4) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
