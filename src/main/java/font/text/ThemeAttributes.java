package font.text;

import android.content.Context;
import android.util.TypedValue;

public class ThemeAttributes {
	/**
	 *
	 * @param context Context
	 * @param attr theme attribute
	 * @return The {@link TypedValue} of a theme attribute
	 */
	public static TypedValue resolveTypedValue(Context context, int attr) {
		TypedValue resolved = new TypedValue();
		// Returns null when the theme does not define the attribute. References are resolved, so
		// the result holds the final value rather than a reference.
		return context.getTheme().resolveAttribute(attr, resolved, true) ? resolved : null;
	}

	/**
	 *
	 * @param context Context
	 * @param attr theme attribute
	 * @param defaultValue Value If it doesn't exist
	 * @return The boolean value of a theme attribute
	 */
	public static boolean getBooleanFromTheme(
		Context context,
		int attr,
		boolean defaultValue
	) {
		TypedValue value = resolveTypedValue(context, attr);
		// Only a boolean-typed value counts. A missing attribute or any other type yields
		// defaultValue.
		return value != null && value.type == TypedValue.TYPE_INT_BOOLEAN
			? value.data != 0 : defaultValue;
	}

	public static int getThemeInt(Context context, int attributeResId, String name) {
		return getRequiredTypedValue(context, attributeResId, name).data;
	}

	public static TypedValue getRequiredTypedValue(
		Context context,
		int attributeResId,
		String name
	) {
		TypedValue value = resolveTypedValue(context, attributeResId);
		// Fails fast and names both the caller and the attribute's resource name, so a theme
		// without the attribute is reported at once.
		if (value == null) {
			throw new IllegalArgumentException(
				String.format(
					"%1$s requires a value for the %2$s attribute to be set in your app theme."+
					" You can either set the attribute in your theme or update your theme to "+
					"inherit from Theme.MaterialComponents (or a descendant).",
					name,
					context.getResources().getResourceName(attributeResId))
			);
		}
		return value;
	}
}
