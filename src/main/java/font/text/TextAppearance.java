/*
 * Reads a text appearance style into fields once, at construction, then resolves its font and
 * applies size, style, color, shadow and letter spacing to a TextPaint. The font comes from a
 * synchronous load of the font resource if that succeeds. Otherwise a family name or a generic
 * family is used at once, and a nonzero font id is also requested through ResourcesCompat with a
 * callback. fontResolved is shared state: once it is true, loadTypefaceSync returns the cached
 * font and loadFont reports it right away without fetching.
 */
package font.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;
import app.attrs.RadioButtonStyleables;

public class TextAppearance {
	public final ColorStateList shadowColor;
	public final float shadowDx, shadowDy, shadowRadius;
	public boolean fontResolved;
	public Typeface font;
	public ColorStateList textColor;
	public float textSize;

	public final String fontFamilyName;
	public final int textStyle;
	public final int fontFamily;
	public final int fontId;
	public final boolean hasLetterSpacing;
	public final float letterSpacing;

	public TextAppearance(Context context, int id) {
		// Indices are positions in RadioButtonStyleables.textAppearance; the values at 4, 5 and 14
		// are read but not stored.
		TypedArray a = context.obtainStyledAttributes(id, RadioButtonStyleables.textAppearance);
		this.fontResolved = false;
		this.textSize = a.getDimension(0, 0);
		this.textColor = AttributeResolver.getColorStateList(context, a, 3);
		AttributeResolver.getColorStateList(context, a, 4);
		AttributeResolver.getColorStateList(context, a, 5);
		this.textStyle = a.getInt(2, 0);
		this.fontFamily = a.getInt(1, 1);
		// Index 12 wins over 10 when both are set; the same index supplies both the resource id
		// and the family name string.
		int ffValueId = a.hasValue(12) ? 12 : 10;
		this.fontId = a.getResourceId(ffValueId, 0);
		this.fontFamilyName = a.getString(ffValueId);
		a.getBoolean(14, false);
		this.shadowColor = AttributeResolver.getColorStateList(context, a, 6);
		this.shadowDx = a.getFloat(7, 0.0f);
		this.shadowDy = a.getFloat(8, 0.0f);
		this.shadowRadius = a.getFloat(9, 0.0f);
		a.recycle();
		TypedArray typedArray = context.obtainStyledAttributes(id, RadioButtonStyleables.materialTextAppearance);
		// hasLetterSpacing lets applyFontToPaint leave the paint's letter spacing untouched when
		// the style does not set one.
		this.hasLetterSpacing = typedArray.hasValue(0);
		this.letterSpacing = typedArray.getFloat(0, 0.0f);
		typedArray.recycle();
	}

	/**
	 * Loads the font and notifies the callback
	 */
	public void loadFont(Context context, FontCallback fontCallback) {
		// Try sync version first if we have a font ID
		if (hasFontResource(context)) {
			// loadTypefaceSync also sets fontResolved, so a resource that loads here is reported
			// below as coming from the cache.
			loadTypefaceSync(context);
		} else {
			//Fallback to system font
			createFallbackTypeface();
		}
		// With no font resource there is nothing to fetch, so the fallback counts as resolved;
		// only a nonzero fontId whose synchronous load failed reaches the asynchronous request.
		if (this.fontId == 0) this.fontResolved = true;
		if (this.fontResolved) {
			fontCallback.onFontApplied(this.font, true);
			return;
		}
		try {
			ResourcesCompat.FontCallback resultReceiver = new ResourcesCompat.FontCallback() {
				@Override
				public final void onFontRetrievalFailed(int i) {
					TextAppearance.this.fontResolved = true;
					fontCallback.onFontFailed(i);
				}

				@Override
				public void onFontRetrieved(Typeface typeface2) {
					// The fetched typeface is recreated with textStyle so the style's bold or
					// italic carries over.
					TextAppearance.this.font = Typeface.create(
						typeface2,
						TextAppearance.this.textStyle
					);
					TextAppearance.this.fontResolved = true;
					fontCallback.onFontApplied(TextAppearance.this.font, false);
				}
			};
			// A restricted context is not asked to load fonts; it reports failure code -4 through
			// the same callback.
			if (context.isRestricted()) {
				resultReceiver.callbackFailAsync(-4, null);
			} else {
				ResourcesCompat.getFont(
					context,
					fontId,
					resultReceiver,
					null
				);
			}
		} catch (Resources.NotFoundException e) {
			// Both catch paths mark the font resolved so no retry happens, reporting 1 for a
			// missing resource and -3 for any other error.
			this.fontResolved = true;
			fontCallback.onFontFailed(1);
		} catch (Exception e) {
			Log.d(
				"TextAppearance",
				"Error loading font " + this.fontFamilyName,
				e
			);
			this.fontResolved = true;
			fontCallback.onFontFailed(-3);
		}
	}

    /**
	 * returns true if the fontId is valid and can be loaded otherwise returns false
	 */
	public final boolean hasFontResource(Context context) {
		Typeface typeface = null;
		// Only a non-null result from ResourcesCompat counts. Font id 0 or a restricted context gives
		// false without a load attempt.
		if (this.fontId != 0) {
			if (!context.isRestricted()) {
				typeface = ResourcesCompat.getFont(
					context,
					fontId,
					new TypedValue(),
					0,
					null
				);
			}
		}

		return typeface != null;
	}

	public void updateMeasureState(Context context, android.text.TextPaint textPaint, FontCallback fontCallback) {
		// If the resource loads now, the paint gets it directly; otherwise the paint gets the
		// fallback at once and the wrapping callback reapplies the real font to the same paint
		// when it arrives.
		if (hasFontResource(context)) {
			applyFontToPaint(context, textPaint, loadTypefaceSync(context));
		} else {
			this.createFallbackTypeface();
			this.applyFontToPaint(context, textPaint, this.font);
			this.loadFont(context, new TextAppearanceFontCallback(this, context, textPaint, fontCallback));
		}
	}
	public void applyFontToPaint(Context context, android.text.TextPaint textPaint, Typeface typeface2) {
		// A null result means no weight adjustment applies, so the passed typeface is kept.
		Typeface tf = FontWeightCompat.createWeightAdjustedTypeface(context.getResources().getConfiguration(), typeface2);
		if (tf != null) {
			typeface2 = tf;
		}
		textPaint.setTypeface(typeface2);
		// Style bits the typeface lacks are synthesized: textStyle 3 (bold italic) with a bold
		// typeface (style 1) leaves 2, so no fake bold, only a -0.25 skew for italic.
		int n2 = this.textStyle & ~typeface2.getStyle();
		textPaint.setFakeBoldText((n2 & 1) != 0);
		textPaint.setTextSkewX((n2 & 2) != 0 ? -0.25f : 0.0f);
		textPaint.setTextSize(this.textSize);
		if (this.hasLetterSpacing) {
			textPaint.setLetterSpacing(this.letterSpacing);
		}
	}

	public final void createFallbackTypeface() {
		// The family name is tried first, and the generic family switch runs only while font is
		// still null; a font already set is never replaced here.
		if (null == this.font) {
			String string = this.fontFamilyName;
			if (string != null) {
				this.font = Typeface.create(string, this.textStyle);
			}
		}
		if (null == this.font) {
			Typeface typeface = null;
			switch (this.fontFamily) {
				case 1:
					typeface = Typeface.SANS_SERIF;
					break;
				case 2:
					typeface = Typeface.SERIF;
					break;
				case 3:
					typeface = Typeface.MONOSPACE;
					break;
				default:
					typeface = Typeface.DEFAULT;
					break;
			}
			this.font = Typeface.create(typeface, this.textStyle);
		}
	}

	public Typeface loadTypefaceSync(Context context) {
		// Resolution happens once. Later calls return the cached font without touching ResourcesCompat.
		if (this.fontResolved) return this.font;
		// A restricted context skips loading and goes straight to the fallback; unsupported and
		// not-found errors are swallowed, others are logged, and fontResolved becomes true either
		// way.
		if (!context.isRestricted()) {
			try {
				this.font = ResourcesCompat.getFont(context, this.fontId);
				if (this.font != null) {
					this.font = Typeface.create(this.font, this.textStyle);
				}
			} catch (UnsupportedOperationException | Resources.NotFoundException e) {
			} catch (Exception e) {
				Log.d(
					"TextAppearance",
					"Error loading font " + this.fontFamilyName,
					e
				);
			}
		}
		this.createFallbackTypeface();
		this.fontResolved = true;
		return this.font;
	}

	/**
	 * sets typeface text and shadow for TextView
	 */
	public void updateDrawState(Context context, android.text.TextPaint textPaint, FontCallback fontCallback) {
		updateMeasureState(context, textPaint, fontCallback);
		// With no textColor the paint gets -16777216, which is 0xFF000000, opaque black.
		int textColor = this.textColor != null
			? this.textColor.getColorForState(textPaint.drawableState, this.textColor.getDefaultColor())
			: -16777216;
		textPaint.setColor(textColor);
		float radius = shadowRadius;
		float dx = shadowDx;
		float dy = shadowDy;
		// With no shadow color the color is 0, fully transparent, so the shadow layer is set but
		// invisible.
		int shadowColor = this.shadowColor != null
			? this.shadowColor.getColorForState(textPaint.drawableState, this.shadowColor.getDefaultColor())
			: 0;
		textPaint.setShadowLayer(radius, dx, dy, shadowColor);
	}
}
