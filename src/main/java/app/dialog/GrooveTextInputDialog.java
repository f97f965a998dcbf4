/*
 * Collects a text label for grooves in a GrooveLayoutView, either typed or picked from the
 * groove_group list, and applies it through applyText. The constructor inflates the layout once
 * and wires both the keyboard's Done action and the ok button to applyText followed by dismiss, so
 * both paths ignore empty text in the same way. Picking a list row copies its text into the field
 * and records its position in selectedIndex, which applyText then stores as each affected groove's
 * rowIndex. onCreate attaches the content view that the constructor already built, so it depends
 * on the constructor having run first.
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
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.GrooveLayoutView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import app.bravaro.GrooveList;
import app.bravaro.TimelineGroove;
import app.bribenor.AppSettings;
import listmodel.ListAdapter;
import listmodel.ListItem;

import java.util.Objects;

public class GrooveTextInputDialog extends Dialog implements ListViewBase.ListViewListener {

    public final Context context;
    public View contentView;
    public LabelButton titleLabel;
    public EditText editText;
    public GrooveInputListener listener;
    /**
     * Position of the last row picked in groove_group. It stays 0 until a row is selected, so text
     * that is only typed is applied with row 0.
     */
    public int selectedIndex = 0;

    public GrooveTextInputDialog(Context context, GrooveInputListener listener) {
        super(context, resolveDialogTheme(context));
        this.context = context;

        // Inflated with a null parent so that onCreate can hand the view to setContentView.
        // editText is used right after this, so the layout must contain a text view.
        contentView = getLayoutInflater().inflate(R.layout.dialog_text_grooves, null);
        titleLabel = contentView.findViewById(R.id.title);
        editText = contentView.findViewById(R.id.text);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only when text was applied, which consumes the Done action.
                // Otherwise it returns false so the editor handles the key normally, and empty
                // input leaves the dialog open.
                if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() > 0) {
                    applyText(GrooveTextInputDialog.this, v.getText());
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // ok and cancel are optional in the layout. When ok is absent, the keyboard's Done action
        // is the only way to apply text.
        View ok = contentView.findViewById(R.id.ok);
        if (ok != null)
        {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editable editable = editText.getText();
                    if (editable.length() > 0)
                    {
                        applyText(GrooveTextInputDialog.this, editable);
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

        this.listener = listener;
        // The layout must contain groove_group, otherwise setListViewListener fails here. Row
        // picks come back through onItemSelected.
        ListViewBase grooveList = contentView.findViewById(R.id.groove_group);
        grooveList.setListViewListener(this);
    }

    // Resolves the theme's alert dialog style to use for this dialog.
    private static int resolveDialogTheme(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, value, true);
        return value.resourceId;
    }

    /**
     * Nothing happens without a listener. Any listener must be a GrooveLayoutView or the cast
     * fails. Whenever a listener is present, the view's dialog reference is cleared, even for empty text.
     */
    public static void applyText(GrooveTextInputDialog dialog, CharSequence editable) {
        GrooveInputListener current = dialog.listener;
        if (current != null && editable != null)
        {
            int grooveIndex = dialog.selectedIndex;
            GrooveLayoutView view = (GrooveLayoutView) current;
            if (editable.length() > 0)
            {
                // In selection mode, grooves are relabelled and the view is laid out once after
                // the loop. Setting the repeat, setting modified and notifying the builder happen
                // only on the single-groove path below.
                if (view.items.selectedCount > 0)
                {
                    // Apply to every flagged groove until one carrying the stop flag is reached.
                    for (int index = 0; index < view.items.size; index++)
                    {
                        // Example for the loop: flags 2, 0, 2, 1, 2 relabel indices 0 and 2 only.
                        // Index 3 carries bit 1 and ends the loop before index 4 is reached.
                        TimelineGroove groove = (TimelineGroove) view.items.elements[index];
                        int flags = groove.flags;
                        if ((flags & 1) == 1)
                            break;
                        if ((flags & 2) == 2)
                        {
                            groove.measure(view, editable);
                            groove.rowIndex = grooveIndex;
                        }
                    }
                    view.refreshItems();
                    // Scrolls to the view's active child rather than to any groove that was
                    // relabelled.
                    view.scrollToItem(view.getActiveChild());
                }
                else
                {
                    // Without a selection a new groove is added at insertPosition. A full list
                    // yields null, and then only the dialog reference is cleared.
                    TimelineGroove groove = ((GrooveList) view.items).appendItem(view.insertPosition);
                    if (groove != null)
                    {
                        // Edit mode is cleared only when a groove was actually appended.
                        view.inEditMode = false;
                        groove.measure(view, editable);
                        AppSettings.instance.modified = true;
                        // activeIndex copies the layout view's selectedIndex, while rowIndex takes
                        // the dialog's selectedIndex. These are two separate indices.
                        groove.activeIndex = view.selectedIndex;
                        groove.rowIndex = grooveIndex;
                        view.refreshItems();
                        view.scrollToItem(groove);
                        BribeNorLayoutView builder = view.builderView;
                        // builderView must be set on this path. requireNonNull throws here rather
                        // than later inside setGrooveAt.
                        Objects.requireNonNull(builder);
                        // Places the new groove in the builder at the list's cursor, then tells
                        // the builder it has chords.
                        builder.setGrooveAt(groove, view.items.cursor);
                        builder.notifyHasChords();
                    }
                }
            }
            view.dialog = null;
        }
    }

    /**
     * Sets the title and the optional text only when the dialog is not already showing, so a
     * second call while it is open changes nothing. A null text leaves the field's previous
     * contents in place.
     */
    public void openWithText(CharSequence title, CharSequence text, int targetId)
    {
        if (!isShowing())
        {
            titleLabel.setText(title, true, true);
            if (text != null)
                editText.setText(text);

            show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // cardBackground is read from the context theme and becomes the window background. recycle
        // is called only after the drawable has been taken out.
        int[] attrs = {R.attr.cardBackground};
        TypedArray ta = context.obtainStyledAttributes(attrs);
        getWindow().setBackgroundDrawable(ta.getDrawable(0));
        ta.recycle();
        setCanceledOnTouchOutside(true);
        setContentView(contentView);
    }

    /**
     * Declares no methods. Its only use is as the GrooveLayoutView that applyText edits.
     */
    public interface GrooveInputListener
    {
    }

    @Override
    public void onItemSelected(ListViewBase list, ListAdapter adapter, ListItem item, int position) {
        // Fills the field without applying it, so the user still confirms with Done or ok.
        editText.setText(item.text);
        selectedIndex = position;
    }

    /**
     * Long presses and plain clicks are ignored; only a selection changes the dialog.
     */
    @Override
    public void onItemLongPress(ListViewBase list, ListAdapter adapter, ListItem item, int position) {

    }

    @Override
    public void onItemClick(ListViewBase list, ListAdapter adapter, ListItem item, int position) {

    }
}
