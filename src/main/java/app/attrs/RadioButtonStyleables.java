package app.attrs;

import com.mivatia.pcomposer.R;

/**
 * Attribute arrays of the radio button and its text appearance, read by index: materialRadioButton
 * 0 button tint, 1 use the Material theme colours; textAppearance 0..11 the framework text
 * attributes (text size first, text font weight last), 12 font family, 13 font variation settings,
 * 14 all caps; materialTextAppearance 0 letter spacing.
 */
public final class RadioButtonStyleables {

    public static final int[] materialRadioButton = R.styleable.materialRadioButton;
    public static final int[] textAppearance = R.styleable.textAppearance;
    public static final int[] materialTextAppearance = R.styleable.materialTextAppearance;

    private RadioButtonStyleables() {
    }
}
