/*
 * Reads the elevation overlay theme colors once per Context and tints colors by elevation. Only
 * colors whose opaque form equals colorSurface change, and each keeps its original alpha.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import com.mivatia.pcomposer.R;

import font.text.ThemeAttributes;
import app.ui.AndroidUtils;
import androidx.core.graphics.ColorUtils;

public class ElevationOverlay {
    /**
     * Math.round(5.1f) is 5, the alpha given to the accent color before it is composited.
     */
    public static final int OVERLAY_ACCENT_ALPHA = Math.round(5.1f);
    public final boolean overlayEnabled;
    public final int overlayColor;
    public final int overlayAccentColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlay(Context ctx) {
        overlayEnabled = ThemeAttributes.getBooleanFromTheme(ctx, R.attr.elevationOverlayEnabled, false);
        overlayColor = AndroidUtils.getColorAttr(ctx, R.attr.elevationOverlayColor, 0x0);
        overlayAccentColor = AndroidUtils.getColorAttr(ctx, R.attr.elevationOverlayAccentColor, 0x0);
        surfaceColor = AndroidUtils.getColorAttr(ctx, R.attr.colorSurface, 0x0);
        density = ctx.getResources().getDisplayMetrics().density;
    }

    public int applyElevation(int color, float elevation) {
        if (!overlayEnabled || !(ColorUtils.setAlphaComponent(color, 0xff) == surfaceColor))
            return color;

        float calc;
        switch (Float.compare(density, 0f)) {
            default:
            case 1:
                switch (Float.compare(elevation, 0f)) {
                    default:
                    case 1:
                        // Example: elevation 8 at density 2 gives 2 + 4.5·ln(5) ≈ 9.24, so calc ≈
                        // 0.092. Zero or negative density or elevation give 0.
                        calc = 2f + (float) Math.log1p(elevation / density) * 4.5f;
                        calc = Math.min(calc / 100f, 1f);
                        break;
                    case -1:
                    case 0:
                        calc = 0f;
                        break;
                }
                break;
            case -1:
            case 0:
                calc = 0f;
                break;
        }

        // The input alpha is saved and restored at the end, because both blending steps work on
        // the opaque color.
        int alpha = Color.alpha(color);
        color = AndroidUtils.withAlphaFactor(ColorUtils.setAlphaComponent(color, 0xff), overlayColor, calc);


        // The accent layer is added only when some overlay factor applies and an accent color is
        // set.
        if (calc > 0f && overlayAccentColor != 0)
            color = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlayAccentColor, OVERLAY_ACCENT_ALPHA), color);
        return ColorUtils.setAlphaComponent(color, alpha);
    }
}
