package font.text;

import android.graphics.Paint;
import android.graphics.Typeface;

import app.chords.ChordNotes;

/**
 * Callback notified when a font is fetched asynchronously.
 */
public abstract class FontCallback {

	public FontCallback(int i) {
	}

	/**
	 * Called when the font was loaded successfully
	 * @param typeface Typeface
	 * @param fromCache boolean
	 */
	public abstract void onFontApplied(Typeface typeface, boolean fromCache);

	/**
	 * Called when the font failed to load
	 * @param reason error code
	 */
	public abstract void onFontFailed(int reason);

	/**
	 * Measures the width of a sample text chosen by type at the given size
	 */
	public static float measureSampleText(Paint state, float fontSize, int fontFamily) {
		// The text size is set even for an unknown type, which then returns 0 without measuring.
		state.setTextSize(fontSize);
		String sampleText;
		// Types 1 and 2 share the note label of the current language index. Types 3 to 7 use fixed
		// strings, each sampled as a typical piece of text for that type.
		switch (fontFamily) {
			case 1:
			case 2:
				sampleText = ChordNotes.noteLabels[ChordNotes.languageIndex];
				break;
			case 3:
				sampleText = "M13";
				break;
			case 4:
				sampleText = "bb15";
				break;
			case 5:
				sampleText = "26";
				break;
			case 6:
				sampleText = "bbVII";
				break;
			case 7:
				sampleText = "120";
				break;

			default:
				return 0f;
		}
		return state.measureText(sampleText);
	}
}
