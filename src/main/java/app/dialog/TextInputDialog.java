/*
 * Single-line text prompt that hands the entered text, tagged with a targetId chosen by the
 * caller, to an OnTextEnteredListener. openWithText sets the title, the optional initial text and
 * targetId, then shows the dialog. The keyboard's Done action or the ok button then delivers the
 * text and dismisses, while cancel or a touch outside dismisses without delivering. Empty text is
 * never delivered and leaves the dialog open.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

public class TextInputDialog extends Dialog {

    public final Context context;
    public View contentView;
    public LabelButton titleLabel;
    public EditText editText;
    public OnTextEnteredListener listener;
    /**
     * Set by openWithText and passed back unchanged to onTextEntered.
     */
    public int targetId;

    public TextInputDialog(Context context, OnTextEnteredListener listener) {
        super(context, resolveDialogTheme(context));
        this.context = context;

        contentView = getLayoutInflater().inflate(R.layout.dialog_text, null);
        titleLabel = contentView.findViewById(R.id.title);
        editText = contentView.findViewById(R.id.text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done with non-empty text delivers the text and consumes the action. Otherwise it
                // returns false, which leaves the key to the editor and keeps the dialog open.
                if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() > 0) {
                    CharSequence text = v.getText();
                    OnTextEnteredListener current = TextInputDialog.this.listener;
                    // Without a listener the text is dropped, but the dialog still closes.
                    if (current != null && text != null)
                    {
                        current.onTextEntered(targetId, text);
                    }
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // ok and cancel are optional in the layout; when a button is absent its wiring is skipped.
        View ok = contentView.findViewById(R.id.ok);
        if (ok != null)
        {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editable editable = editText.getText();
                    if (editable.length() > 0)
                    {
                        OnTextEnteredListener current = TextInputDialog.this.listener;
                        if (current != null)
                        {
                            current.onTextEntered(targetId, editable);
                        }
                        dismiss();
                    }
                }
            });
        }

        View cancel = contentView.findViewById(R.id.cancel);
        if (cancel != null)
        {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // The handlers read this field at the moment of the click, so replacing it later takes
        // effect for the next confirmation.
        this.listener = listener;
    }

    // Resolves the theme's alert dialog style to use for this dialog.
    private static int resolveDialogTheme(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, value, true);
        return value.resourceId;
    }

    public void openWithText(CharSequence title, CharSequence text, int targetId)
    {
        // Calls made while the dialog is showing are ignored and keep the current targetId. A null
        // text leaves the field's previous contents in place.
        if (!isShowing())
        {
            titleLabel.setText(title, true, true);
            if (text != null)
                editText.setText(text);

            this.targetId = targetId;
            show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int[] attrs = {R.attr.cardBackground};
        // cardBackground is read from the context theme and becomes the window background. The
        // array is recycled after the drawable has been taken out.
        TypedArray ta = context.obtainStyledAttributes(attrs);
        getWindow().setBackgroundDrawable(ta.getDrawable(0));
        ta.recycle();
        setCanceledOnTouchOutside(true);
        setContentView(contentView);
    }

    public interface OnTextEnteredListener
    {
        void onTextEntered(int targetId, CharSequence text);
    }
}
