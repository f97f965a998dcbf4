/*
 * Confirmation dialog built on ActionDialog that shows a title and a summary text. create sets the
 * listener after construction. The constructor looks up the title and summary views in contentView
 * immediately after super returns, so ActionDialog must have set contentView by then.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

public class YesNoDialog extends ActionDialog {

    public LabelButton titleLabel;
    public TextView summaryView;

    public static YesNoDialog create(Context context, ActionDialog.Listener listener)
    {
        YesNoDialog dialog = new YesNoDialog(context);
        dialog.listener = listener;
        return dialog;
    }

    public YesNoDialog(Context context) {
        super(context);
        titleLabel = contentView.findViewById(R.id.title);
        summaryView = contentView.findViewById(R.id.summary);
    }

    @Override
    public View findConfirmButton(View contentView) {
        return contentView.findViewById(R.id.cancel);
    }

    @Override
    public View findCancelButton(View contentView) {
        return contentView.findViewById(R.id.ok);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_yes_no;
    }

    @Override
    public void onConfirmed() {

    }

    @Override
    public void onCancelled() {

    }

    public void showWithSummary(CharSequence title, String summary)
    {
        // Ignored while the dialog is showing. The title requests layout after show so that the
        // new text is measured.
        if (!isShowing())
        {
            titleLabel.setText(title, true, true);
            summaryView.setText(summary);
            show();
            titleLabel.requestLayout();
        }
    }
}
