package ui.view;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Objects;

/**
 * Action procrastinator for {@link View} pre-draw listener.
 */
public
final
class PreDrawAction 
  implements
   ViewTreeObserver
     .  OnPreDrawListener,
   View
     .  OnAttachStateChangeListener {
	
	public final View view;
	public final Runnable action;
	public       ViewTreeObserver
	                      observer;
	/**
	 * Creates a new instance of {@link PreDrawAction}.
	 *
	 * @param view
	 *        the view to wait for draw pass
	 * @param action
	 *        the action to execute after draw pass
	 */
	public
	PreDrawAction(  View  view,
                   Runnable action
             ) {
		this.view     = view;
		// Kept so detach removes the listener from the observer it was added to. If that observer
		// has died, detach uses the view's current one.
		observer      = view.getViewTreeObserver();
		this.action   = action;
	}
	/**
	 * Attach a new action to a specific view.
	 *
	 * @param view
	 *        the view to attach action to
	 * @param action
	 *        the action to procrastinate
	 */
	public static
	PreDrawAction
	attach( View view, Runnable action )
		{
		// attach rejects a null view at once with this message; the constructor alone would fail
		// later with a less clear exception.
		Objects.requireNonNull(view, "view == null");
		
		PreDrawAction preDraw = 
		new PreDrawAction(view,  action);
		// attach to view tree:
		view.getViewTreeObserver()
		.addOnPreDrawListener(preDraw);
		view.	addOnAttachStateChangeListener(preDraw);
		
		return preDraw;
	}
	/**
	 * Detaches the current action.
	 */
	public void detach(
	) {
		(observer.isAlive() ? observer : view.getViewTreeObserver()) 
		
		. removeOnPreDrawListener(this);
		view.removeOnAttachStateChangeListener(this);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public 
	boolean onPreDraw(
	) {
		// Detaching before running makes the action run at most once, even if it causes another
		// draw pass.
		detach(); action.run();
		
		// everything is ready for draw
		return true;
	}
	@Override 
	public 
	void onViewAttachedToWindow(
	  View    view
	) {
		// A view attached to a window may get a new tree observer, so detach must use this one.
		observer = view.  getViewTreeObserver();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public 
	void onViewDetachedFromWindow(
	   View    view
	) {
		// Leaving the window removes both listeners, so the action never runs after that.
		detach();
	}
}
