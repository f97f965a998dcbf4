/*
 * Loading dialog that ignores touches outside it. Its view is inflated in the constructor and
 * attached in onCreate over the card background.
 */
package app.main;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.mivatia.pcomposer.R;

public class LoadingAudioDialog extends Dialog {
    public View loadingView;

    private static int resolveAlertDialogTheme(Context context) {
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, typedValue, true);
        return typedValue.resourceId;
    }

    // constructor
    public LoadingAudioDialog(Context context) {
        super(context, resolveAlertDialogTheme(context));

        LayoutInflater layoutInflater = getLayoutInflater();
        loadingView = layoutInflater.inflate(R.layout.dialog_loading_audio, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int[] resId = {R.attr.cardBackground};
        TypedArray a = getContext().obtainStyledAttributes(resId);
        getWindow().setBackgroundDrawable(a.getDrawable(0));
        a.recycle();

        // Outside touches don't dismiss it, unlike the other dialogs here; setCancelable isn't
        // changed.
        setCanceledOnTouchOutside(false);

        setContentView(loadingView);
    }

    /**
     * Skips the call while the dialog is already visible, so repeated calls leave it as it is.
     */
    public void show() {
        if (!isShowing()) {
            super.show();
        }
    }
}
