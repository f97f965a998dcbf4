/*
 * Click handler for a scale popup button. It switches the listener, which must be a ScaleFragment,
 * to language setting 1 and then dismisses the popup. The popup must not be null, or
 * requireNonNull throws.
 */
package app.dialog;

import android.view.View;

import com.mivatia.pocketcomposer.activity.main.scale.ScaleFragment;

import java.util.Objects;

public final class PopupClickListener implements View.OnClickListener{
    public final ScalePopupWindow popup;
    public final ScalePopupWindow.ScaleSelectionListener listener;

    @Override
    public final void onClick(View view) {
        ScalePopupWindow popup = this.popup;
        ScalePopupWindow.ScaleSelectionListener listener = this.listener;
        Objects.requireNonNull(popup);
        ((ScaleFragment) listener).setLanguage(1);
        popup.dismiss();
    }

    public PopupClickListener(ScalePopupWindow popup, ScalePopupWindow.ScaleSelectionListener listener) {
        this.popup = popup;
        this.listener = listener;
    }
}
