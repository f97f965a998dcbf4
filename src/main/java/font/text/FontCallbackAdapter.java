/*
 * Forwards font-load results to one TypefaceListener: a successful load passes on the loaded
 * typeface, and a failure passes the fallback typeface given to the constructor. While suppressed
 * is true, neither result reaches the listener.
 */
package font.text;

import android.graphics.Typeface;

public final class FontCallbackAdapter extends FontCallback {
	public final Typeface typeface;

	public boolean suppressed;
	/**
	 * Applies Typeface to the source
	 */
	public interface TypefaceListener {
		/**
		 * Receives the typeface to use
		 */
		void apply(Typeface typeface);
	}
	public final TypefaceListener listener;

	@Override
	public void onFontFailed(int i) {
		if (!this.suppressed) this.listener.apply(this.typeface);
	}

	@Override
	public void onFontApplied(Typeface typeface, boolean bl) {
		if (!this.suppressed) this.listener.apply(typeface);
	}

	public FontCallbackAdapter(TypefaceListener listener, Typeface typeface) {
		super(0);
		this.typeface = typeface;
		this.listener = listener;
	}
}
