/*
 * Wraps another FontCallback for TextAppearance.updateMeasureState: an arriving font is first
 * applied to the stored TextPaint through applyFontToPaint, then forwarded with its flag; failures
 * are forwarded unchanged and leave the paint as it was.
 */
package font.text;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

public class TextAppearanceFontCallback extends FontCallback {

	public final TextAppearance textAppearance;
	public final Context context;
	public final TextPaint paint;
	public final FontCallback callback;
	public TextAppearanceFontCallback(
		TextAppearance textAppearance,
		Context context,
		TextPaint paint,
		FontCallback callback
	) {
		super(0);
		this.textAppearance = textAppearance;
		this.context = context;
		this.paint = paint;
		this.callback = callback;
	}

	@Override
	public void onFontFailed(int i) {
		callback.onFontFailed(i);
	}

	@Override
	public void onFontApplied(Typeface typeface, boolean bl) {
		textAppearance.applyFontToPaint(context, paint, typeface);
		callback.onFontApplied(typeface, bl);
	}

}
