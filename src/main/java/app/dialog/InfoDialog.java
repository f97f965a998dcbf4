/*
 * Message dialog whose only button is wired as the cancel view, so pressing it runs the reject
 * path: onReject on the listener, then dismiss. create attaches the listener after construction,
 * and showInfo fills in the title and summary and shows the dialog.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

public class InfoDialog extends ActionDialog {
    public static InfoDialog create(Context context, Listener listener) {
        InfoDialog d = new InfoDialog(context);
        d.listener = listener;
        return d;
    }
    public LabelButton titleButton;
    public TextView summaryView;
    // constructor
    public InfoDialog(Context context) {
        super(context);
        titleButton = (LabelButton) contentView.findViewById(R.id.title);
        summaryView = (TextView) contentView.findViewById(R.id.summary);
    }

    // override
    public View findConfirmButton(View layoutView) {
        return null;
    }
    public View findCancelButton(View layoutView) {
        return layoutView.findViewById(R.id.ok);
    }
    public int getLayoutRes() {
        return R.layout.dialog_info;
    }
    public void onConfirmed() {}
    public void onCancelled() {}

    public void showInfo(CharSequence title, String summary) {
        // While the dialog is already showing, a new call is ignored and the displayed text stays
        // as it was.
        if (!isShowing()) {
            titleButton.setText(title, true, true);
            summaryView.setText(summary);
            show();
        }
    }
}
