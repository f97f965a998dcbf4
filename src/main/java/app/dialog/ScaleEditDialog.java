/*
 * Edits the interval set of a scale model, shown as a list of scale degrees plus a second list of
 * alternatives for the selected degree. Selecting a degree fills the alternatives with every
 * interval that has the same semitone count. Choosing an alternative rebuilds
 * scaleModel.intervalCode from that alternative and every other listed degree, then redraws the
 * name label and the degree list. The edit_type selector switches between two naming schemes; ok
 * reports editAll to the listener, and close restores savedMask. scaleModel must be assigned
 * before any list selection or button press, because these read it directly.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.HorizontalSelector;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.button.SelectorView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import text.buffer.EllipsisTextBuffer;
import listmodel.ListAdapter;
import listmodel.ListItem;
import app.music.IntervalTable;
import app.chords.ChordNotes;
import data.scale.ScaleTables;
import app.scale.ScaleModelDetail;
import app.scale.ScaleOptionList;

public class ScaleEditDialog extends Dialog implements ListViewBase.ListViewListener,
        SelectorView.OnSelectedListener,
        CompoundButton.OnCheckedChangeListener
{
    public final Context context;
    public View contentView;
    public LabelButton scaleNameLabel;
    public ListViewBase scaleContentList;
    /**
     * Assigned from outside; the constructor leaves it null.
     */
    public ScaleModelDetail scaleModel;
    public ListViewBase optionList;
    public boolean useSpanishNames = true;
    public ScaleEditListener listener;
    /**
     * Row of the degree list that was last selected. populateOptions marks the degree whose
     * running count equals this value.
     */
    public int selectedIndex = 0;
    public boolean editAll = false;
    /**
     * Written back into scaleModel.intervalCode by close, which discards any edits made since it
     * was stored.
     */
    public int savedMask = 0;

    public ScaleEditDialog(Context context)
    {
        super(context, resolveDialogTheme(context));
        this.context = context;

        contentView = getLayoutInflater().inflate(R.layout.dialog_edit_scale, null);
        Resources res = context.getResources();
        IconButton close = contentView.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleModel.intervalCode = savedMask;
                dismiss();
            }
        });
        IconButton ok = contentView.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                {
                    // ok keeps the edited mask and dismisses the dialog even when there is no
                    // listener.
                    listener.onScaleConfirmed(editAll);
                }
                dismiss();
            }
        });
        scaleNameLabel = contentView.findViewById(R.id.scale_name_label);
        scaleContentList = contentView.findViewById(R.id.scale_content);
        ScaleOptionList scaleContent = new ScaleOptionList();
        scaleContent.resetList(12, null);
        scaleContentList.setAdapter(scaleContent);
        scaleContentList.setListViewListener(this);
        HorizontalSelector editTypeSel = contentView.findViewById(R.id.edit_type);
        editTypeSel.setOnSelectedListener(this);
        optionList = contentView.findViewById(R.id.item_option_to_modify);
        ScaleOptionList options = new ScaleOptionList();
        options.resetList(4, res.getString(R.string.empty_list));
        optionList.setAdapter(options);
        optionList.setListViewListener(this);
        SwitchCompat editAllSwitch = contentView.findViewById(R.id.edit_all);
        editAllSwitch.setOnCheckedChangeListener(this);

        // A context that implements ScaleEditListener becomes the listener; otherwise ok only
        // dismisses.
        if (context instanceof ScaleEditListener)
            this.listener = (ScaleEditListener) context;
    }

    // Resolves the theme's alert dialog style to use for this dialog.
    private static int resolveDialogTheme(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, value, true);
        return value.resourceId;
    }

    @Override
    public void onItemSelected(ListViewBase list, ListAdapter adapter, ListItem item, int position) {
        // Both lists share this handler and are told apart by their view id.
        int id = list.getId();
        if (id == R.id.scale_content)
        {
            selectedIndex = position;
            refreshOptions(adapter, position);
        }
        else if (id == R.id.item_option_to_modify)
        {
            ScaleOptionList scaleList = (ScaleOptionList) scaleContentList.getAdapter();
            if (scaleList == null)
                return;
            ScaleOptionList.ScaleOptionItem optionItem  = (ScaleOptionList.ScaleOptionItem) adapter.getItem(position);
            if (optionItem == null)
                return;

            // Example: an alternative at bit 5, selectedIndex 1, and degree rows at bits 0, 3 and
            // 7 give 1<<5 | 1<<0 | 1<<7 = 161. The degree being replaced, row 1 at bit 3, drops
            // out.
            scaleModel.intervalCode = 1 << optionItem.position;

            // Every other row of the degree list adds its bit, including the fixed first row. Null
            // items are skipped.
            int count = scaleList.items.size;
            for (int i = 0; i < count; i++) {
                if (selectedIndex != i)
                {
                    ScaleOptionList.ScaleOptionItem item2 = (ScaleOptionList.ScaleOptionItem) scaleList.getItem(i);
                    if (item2 != null)
                        scaleModel.intervalCode |= 1 << item2.position;
                }
            }

            applyScale();
        }
    }

    @Override
    public void onItemLongPress(ListViewBase list, ListAdapter adapter, ListItem item, int position) {

    }

    @Override
    public void onItemClick(ListViewBase list, ListAdapter adapter, ListItem item, int position) {

    }

    /**
     * Reads the degree at position in the given adapter, then lists as alternatives each of the 25
     * intervals whose semitones value matches it, flagging the current one with 1. It returns
     * early when the item or the alternatives adapter is missing.
     */
    public final void refreshOptions(ListAdapter adapter, int position)
    {
        ScaleOptionList list = (ScaleOptionList) adapter;
        ScaleOptionList.ScaleOptionItem optionItem  = (ScaleOptionList.ScaleOptionItem) (ListItem) list.items.get(position);
        if (optionItem == null)
            return;
        ScaleOptionList optionsList = (ScaleOptionList) optionList.getAdapter();
        if (optionsList == null)
            return;
        optionsList.reset();
        // For example, if two interval entries share a semitone count, selecting either one lists
        // both.
        int type = IntervalTable.intervals[optionItem.position].semitones;
        for (int i = 0; i < 25; i++) {
            if (IntervalTable.intervals[i].semitones == type)
            {
                String name;
                if (useSpanishNames)
                {
                    // With Spanish names, the label comes from ChordNotes through fingeringIndex
                    // with base 2. Otherwise it comes from IntervalTable.shortNames.
                    int fingeringIndex = ChordNotes.fingeringIndex(2, i);
                    name = ChordNotes.noteNames[fingeringIndex];
                    optionsList.addOption(name, i, i == optionItem.position ? 1 : 0);
                }
                else {
                    name = IntervalTable.shortNames[i];
                    optionsList.addOption(name, i, i == optionItem.position ? 1 : 0);
                }
            }
        }
        optionList.setCurrentPosition(selectedIndex);
    }

    /**
     * Redraws the scale label from the current mask, then rebuilds the degree list so that it
     * matches the new mask.
     */
    public final void applyScale()
    {
        ChordNotes.drawChordNotes(scaleNameLabel.getLabel(), ScaleTables.state.step, scaleModel.intervalCode, true);
        scaleNameLabel.setContent(scaleModel.name, scaleNameLabel.getLabel(), 0, true);
        scaleNameLabel.requestLayout();
        populateOptions(useSpanishNames);
    }

    /**
     * Rebuilds the degree list from scaleModel.intervalCode. Row 0 is always interval 0 with flag
     * 2, followed by one row for each set bit from 1 to 24 in ascending order.
     */
    public final void populateOptions(boolean useSpanishNames)
    {
        ScaleOptionList scaleList = (ScaleOptionList) scaleContentList.getAdapter();
        if (scaleList == null)
            return;
        scaleList.reset();
        if (useSpanishNames)
        {
            int count = 0;
            int id = 2;
            scaleList.addOption(ChordNotes.noteNames[id], 0, 2);
            for (int i = 1; i < 25; i++) {
                if (((1 << i) & scaleModel.intervalCode) != 0)
                {
                    count++;
                    int fingeringIndex = ChordNotes.fingeringIndex(id, i);
                    // Flag 2 marks the fixed rows, interval 0 and bit 24. Flag 1 marks the set bit
                    // whose count equals selectedIndex. Example: with mask bits 0, 4 and 7 and
                    // selectedIndex 2, interval 7 is flagged.
                    scaleList.addOption(ChordNotes.noteNames[fingeringIndex], i, i == 24 ? 2 : (count == selectedIndex ? 1 : 0));
                }
            }
        }
        else
        {
            int count = 0;
            scaleList.addOption(IntervalTable.shortNames[0], 0, 2);
            for (int i = 1; i < 25; i++) {
                if (((1 << i) & scaleModel.intervalCode) != 0)
                {
                    count++;
                    scaleList.addOption(IntervalTable.shortNames[i], i, i == 24 ? 2 : (count == selectedIndex ? 1 : 0));
                }
            }
        }
        // Position -1 clears the list's current position after the rebuild.
        scaleContentList.setCurrentPosition(-1);
    }

    @Override
    public void onSelected(SelectorView view, int index, EllipsisTextBuffer text) {
        // Index 0 of edit_type selects the ChordNotes names; any other index selects the
        // IntervalTable short names. Both lists are rebuilt so the names change at once.
        useSpanishNames = index == 0;
        populateOptions(useSpanishNames);
        ScaleOptionList scaleList = (ScaleOptionList) scaleContentList.getAdapter();
        if (scaleList == null)
            return;
        refreshOptions(scaleList, selectedIndex);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only stored here; it is passed to the listener when ok is pressed.
        editAll = isChecked;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int[] attrs = {R.attr.cardBackground};
        // cardBackground is read from the context theme for the window background, and the array
        // is recycled once the drawable has been taken out.
        TypedArray ta = context.obtainStyledAttributes(attrs);
        getWindow().setBackgroundDrawable(ta.getDrawable(0));
        ta.recycle();
        setCanceledOnTouchOutside(true);
        setContentView(contentView);
    }

    public interface ScaleEditListener
    {
        void onScaleConfirmed(boolean editAll);
    }
}
