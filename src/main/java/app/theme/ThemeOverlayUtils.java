package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.mivatia.pcomposer.R;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Utils for handling theme overlays
 */

public class ThemeOverlayUtils {
  public static final int[] themeAttrs = new int[] {android.R.attr.theme, R.attr.theme};

  public static final int[] overlayAttrs = new int[] {R.attr.materialThemeOverlay};

  /**
   * Applies the theme overlay set in the {@code materialThemeOverlay} attribute over the
   * {@link Context}. If none is set, or the context already carries it, the context is returned
   * unchanged.
   */
  public static Context applyThemeOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
    int themeOverlayResId = a.getResourceId(0, 0);
    a.recycle();

    boolean themeOverlayApplied =
        context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayResId;

    if (themeOverlayResId == 0 || themeOverlayApplied) {
      return context;
    }
    ContextThemeWrapper themedContext = new ContextThemeWrapper(context, themeOverlayResId);

    a = context.obtainStyledAttributes(attrs, themeAttrs);
    int themeResId = a.getResourceId(0, 0);
    int appThemeResId = a.getResourceId(1, 0);
    a.recycle();

    themeResId = themeResId != 0 ? themeResId : appThemeResId;

    if (themeResId != 0) {
      themedContext.getTheme().applyStyle(themeResId, true);
    }

    return themedContext;
  }
}
