/*
 * Returns a copy of the typeface with its weight shifted by the configuration's font weight
 * adjustment, limited to 1 through 1000, or null below API 31 or when no adjustment is set.
 */
package font.text;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

import app.ui.AndroidUtils;

public class FontWeightCompat {
	public static Typeface createWeightAdjustedTypeface(
		Configuration config,
		Typeface typeface
	) {
		if (Build.VERSION.SDK_INT >= 31
			&& config.fontWeightAdjustment != Integer.MAX_VALUE
			&& config.fontWeightAdjustment != 0) {
			return Typeface.create(
				typeface,
				AndroidUtils.clamp(
					typeface.getWeight() + config.fontWeightAdjustment,
					1,
					1000
				),
				typeface.isItalic()
			);
		}
		return null;
	}
}
