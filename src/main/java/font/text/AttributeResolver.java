package font.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

public class AttributeResolver {
	public static ColorStateList getColorStateListFromWrapper(
		Context context,
		TintTypedArray wrapper,
		int index
	) {
		// A resource id is tried first through AppCompatResources. If there is no id, or the loader
		// returns null, this falls back to the wrapper's own lookup at the same index.
		if (wrapper.hasValue(index)) {
			int i;
			if ((i = wrapper.getResourceId(index, 0)) != 0) {
				ColorStateList colorStateList = AppCompatResources.getColorStateList(context, i);
				if (colorStateList != null) {
					return colorStateList;
				}
			}
		}
		return wrapper.getColorStateList(index);
	}

	public static ColorStateList getColorStateList(
		Context context,
		TypedArray values,
		int index
	) {
		if (values.hasValue(index)) {
			int i;
			// Same order as above: the loader goes first, then TypedArray.getColorStateList, which
			// may return null.
			if ((i = values.getResourceId(index, 0)) != 0) {
				ColorStateList colorStateList = AppCompatResources.getColorStateList(context, i);
				if (colorStateList != null) {
					return colorStateList;
				}
			}
		}
		return values.getColorStateList(index);
	}

	public static Drawable getDrawable(
		Context context,
		TypedArray values,
		int index
	) {
		if (values.hasValue(index)) {
			int i;
			// The loader goes first, then TypedArray.getDrawable.
			if ((i = values.getResourceId(index, 0)) != 0) {
				Drawable drawable;
				if ((drawable = AppCompatResources.getDrawable(context, i)) != null) {
					return drawable;
				}
			}
		}
		return values.getDrawable(index);
	}

	/**
	 * Tells whether the font scale is at least 1.3
	 * @param context Context
	 * @return boolean
	 */
	public static boolean isLargeFont(Context context) {
		// Compares the configuration's fontScale against fixed thresholds. For example, 1.3 counts
		// as large and 1.29 does not.
		return context.getResources().getConfiguration().fontScale >= 1.3f;
	}

	/**
	 * Tells whether the font scale is at least 2.0
	 * @param context Context
	 * @return boolean
	 */
	public static boolean isExtraLargeFont(Context context) {
		return context.getResources().getConfiguration().fontScale >= 2.0f;
	}
}
