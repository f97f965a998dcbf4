package ui.view;

import android.view.View;

/**
 * Callbacks for the start, end and cancellation of a view animation.
 */
public
interface ViewAnimationCallbacks {
	/**
	 * Each callback receives the animated view rather than the Animator.
	 */
	void onStart(    View view);
	void onEnd(      View view);
	void onCancel (  View view);
}
