/*
 * Base for dialogs whose layout and buttons a subclass supplies. The constructor inflates
 * getLayoutRes() and wires whichever cancel and confirm views the subclass finds, and onCreate
 * later attaches that view over the card background. A cancel click runs onCancelled, then the
 * listener's onReject, then dismisses. A confirm click runs onConfirmed and onAccept when a
 * listener is set, then dismisses. The listener is read at click time, so it can be assigned after
 * construction.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.mivatia.pcomposer.R;

public abstract class ActionDialog extends Dialog {
    public final Context context;

    public View contentView;
    public ActionDialog.Listener listener;

    public static interface Listener {
        void onAccept();
        void onReject();
    }

    /**
     * Looks up alertDialogTheme in the context's theme. If the attribute isn't defined, resourceId
     * stays 0, and Dialog then uses its default dialog theme.
     */
    private static int resolveAlertDialogTheme(Context context) {
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, typedValue, true);
        return typedValue.resourceId;
    }

    public abstract View findConfirmButton(View layoutView);
    public abstract View findCancelButton(View layoutView);
    public abstract int getLayoutRes();
    public abstract void onConfirmed();
    public abstract void onCancelled();

    // constructor
    public ActionDialog(Context context) {
        super(context, resolveAlertDialogTheme(context));
        this.context = context;
        final LayoutInflater layoutInflater = getLayoutInflater();
        // getLayoutRes and the find methods are called here, before any subclass constructor body
        // runs, so overrides must not read subclass fields.
        contentView = layoutInflater.inflate(getLayoutRes(), null);

        final View cancelButton = findCancelButton(contentView);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCancelled();

                    if (listener != null) {
                        listener.onReject();
                    }
                    dismiss();
                }
            });
        }

        final View confirmButton = findConfirmButton(contentView);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        onConfirmed();

                        listener.onAccept();
                    }

                    dismiss();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int[] resId = {R.attr.cardBackground};
        TypedArray a = context.obtainStyledAttributes(resId);
        getWindow().setBackgroundDrawable(a.getDrawable(0));
        a.recycle();

        setCanceledOnTouchOutside(true);

        setContentView(contentView);
    }
}
