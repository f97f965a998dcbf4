/*
 * Holds a progress value and two flags for a ConstraintHelper that also receives
 * TransitionController progress and state callbacks. Setting progress stores the value; when the
 * helper references view ids it resolves each id against the parent ConstraintLayout into the
 * reused mViews array and publishes that array as helperViews, and with no ids it walks the
 * parent's children instead. The two flags are read once from the inflated layout attributes in
 * init.
 */
package app.motion;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;

import styleable.ProgressStyleable;

public class ProgressHelper extends ConstraintHelper implements TransitionController.ProgressListener {

    public boolean animateOnLoad, reverseAnimation;
    public float progress;

    public View[] helperViews;

    public float getProgress() {
        return progress;
    }

    public void setProgress (float progress) {
        this.progress = progress;

        // mCount is the number of referenced ids; in that branch the parent must be a
        // ConstraintLayout or the cast fails.
        if (mCount > 0) {
            final ConstraintLayout container = (ConstraintLayout) getParent();

            // The view array is reallocated only when missing or sized for a different id count,
            // so repeated calls reuse it.
            if (mViews == null || mViews.length != mCount) {
                mViews = new View[mCount];
            }

            for (int i = 0; i < mCount; i ++) {
                final int id = mIds[i];
                mViews[i] = container.getViewById(id);
            }

            // helperViews and mViews share one array, so a later resize replaces both.
            final View[] views = this.helperViews = mViews;

            for (int i = 0; i < mCount; i ++) {
                final View view = views[i];
            }
        } else {
            final ViewGroup container = (ViewGroup) getParent();

            for (int i = 0, count = container.getChildCount(); i < count; i ++) {
                final View view = container.getChildAt(i);
                final boolean isHelper = view instanceof ProgressHelper;
            }
        }
    }
    @Override public void init (AttributeSet attrs) {
        super.init(attrs);

        if (attrs != null) {
            final Context context = getContext();
            // Attributes come from the ProgressStyleable.progressHelper set; only the indices
            // actually present in the layout are visited.
            final TypedArray a = context.obtainStyledAttributes(attrs, ProgressStyleable.progressHelper);
            final int count = a.getIndexCount();

            for (int i = 0; i < count; i ++) {
                final int attr = a.getIndex(i);

                // Each flag keeps its current value as the default, so an attribute that is absent
                // leaves the field unchanged.
                if (attr == 1) {
                    reverseAnimation = a.getBoolean(attr, reverseAnimation);
                } else if (attr == 0) {
                    animateOnLoad = a.getBoolean(attr, animateOnLoad);
                }
            }

            // Recycling returns the TypedArray to the framework; the array must not be read after
            // this.
            a.recycle();
        }
    }
    @Override public void onTransitionProgress (TransitionController animator, int startState, int endState, float progress) { }
    @Override public void onStateChanged (TransitionController animator, int oldState, int newState) { }

    protected ProgressHelper() {
        super(null);
    }

}
