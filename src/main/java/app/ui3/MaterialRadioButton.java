/*
 * A radio button that can tint its button with colors taken from the current theme. The
 * constructor wraps the context in a theme overlay, then reads an optional explicit tint and a
 * flag from the attributes. The flag takes effect when the view is attached, and only if no tint
 * was set by then. The theme tint list is built once from three theme colors and cached for later
 * calls.
 */
package app.ui3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.mivatia.pcomposer.R;

import app.attrs.RadioButtonStyleables;

import app.theme.ThemeOverlayUtils;

import app.ui.AndroidUtils;

import font.text.AttributeResolver;

import com.google.android.material.internal.ThemeEnforcement;

public class MaterialRadioButton extends AppCompatRadioButton {
    /**
     * Rows in the order the color array is filled: enabled-checked, enabled-unchecked,
     * disabled-checked, disabled-unchecked; a negative id means that state must be absent.
     */
    public static final int[][] stateSpecs;
    public boolean useMaterialColors;
    public ColorStateList materialTintList;

    static {
        stateSpecs = new int[][] {
                new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    }

    public MaterialRadioButton(Context context, AttributeSet attrs)
    {
        super(ThemeOverlayUtils.applyThemeOverlay(
                    context,
                    attrs,
                    R.attr.radioButtonStyle,
                    R.style.Widget_MaterialComponents_CompoundButton_RadioButton), attrs, R.attr.radioButtonStyle);

        Context themedContext = this.getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, RadioButtonStyleables.materialRadioButton, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton);
        // Index 0 is an explicit button tint; when present it makes onAttachedToWindow skip the
        // theme colors.
        if (attributes.hasValue(0)) {
            this.setButtonTintList(AttributeResolver.getColorStateList(themedContext, attributes, 0));
        }

        this.useMaterialColors = attributes.getBoolean(1, false);
        // recycle returns the TypedArray to the system pool, so the attributes must not be read
        // after this line.
        attributes.recycle();
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.useMaterialColors && this.getButtonTintList() == null) {
            this.setUseMaterialThemeColors(true);
        }

    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialColors = useMaterialThemeColors;
        ColorStateList tintList;
        if (useMaterialThemeColors) {
            tintList = this.getMaterialThemeColorsTintList();
        } else {
            // Passing null removes the tint, leaving the button drawable's own colors.
            tintList = null;
        }

        this.setButtonTintList(tintList);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built on the first request and reused for every later call on this view.
        if (this.materialTintList == null) {
            int controlActivated = AndroidUtils.resolveAttrColor(this, R.attr.colorControlActivated);
            int onSurface = AndroidUtils.resolveAttrColor(this, R.attr.colorOnSurface);
            int surface = AndroidUtils.resolveAttrColor(this, R.attr.colorSurface);
            int[] colors = new int[this.stateSpecs.length];
            // Each entry combines the surface color with the activated or on-surface color and an
            // alpha factor: 1.0 for enabled-checked, 0.54 for enabled-unchecked, 0.38 for both
            // disabled states.
            colors[0] = AndroidUtils.withAlphaFactor(surface, controlActivated, 1.0F);
            colors[1] = AndroidUtils.withAlphaFactor(surface, onSurface, 0.54F);
            colors[2] = AndroidUtils.withAlphaFactor(surface, onSurface, 0.38F);
            colors[3] = AndroidUtils.withAlphaFactor(surface, onSurface, 0.38F);
            this.materialTintList = new ColorStateList(this.stateSpecs, colors);
        }

        return this.materialTintList;
    }
}
