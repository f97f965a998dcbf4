/*
 * Builds a selectable list of styles from a StyleLibraryInfo and always keeps a fixed no-style row
 * at index 0. populate rebuilds the rows after that row, one per non-null style, each showing a
 * title and a beats subtitle. select then sets row states: 1 for the chosen index, 3 for the
 * no-style row otherwise, and 0 for the rest. selectedIndex counts the no-style row, so style i is
 * compared against i + 1.
 */
package style.persist;

import android.content.Context;
import android.content.res.Resources;

import com.mivatia.pcomposer.R;

import app.cyrorio.ChildListList;
import app.notes.NoteNames;
import text.buffer.TextBuffer;
import listmodel.ListAdapter;
import listmodel.ListItem;

public class StyleListAdapter extends ListAdapter<ListItem> {

    public final TextBuffer titleBuffer;
    public final String beatsLabel;
    public int mode;

    public StyleListAdapter(Context context, int mode) {
        super();
        beatsLabel = context.getResources().getString(R.string.beats);
        items = new ChildListList(16, 1);
        this.mode = mode;

        Resources res = context.getResources();
        ListItem noStyle = new ListItem();
        noStyle.state = 3;

        // Mode 1 gives the no-style row both a title and a subtitle; other modes give it only a
        // title.
        if (this.mode == 1) {
            noStyle.setText(res.getString(R.string.style_list_button_no_style_suffix), true);
            noStyle.setSubText(res.getString(R.string.style_list_button_no_style_preffix), true);
        } else {
            noStyle.setText(res.getString(R.string.style_list_button_no_style), true);
        }
        items.add(noStyle);

        titleBuffer = new TextBuffer(16);
    }

    @Override
    public void select(int value) {
        int size = items.size;
        ListItem child;

        for (int itemIndex = 0; itemIndex < size; itemIndex++) {
            child = (ListItem) items.elements[itemIndex];

            if (value == itemIndex) {  //select new item
                child.state = 1;
            } else if (itemIndex == 0) { //first item keeps its own state
                child.state = 3;
            } else {
                child.state = 0; //deselect other items
            }
        }
    }

    public void populate(StyleLibraryInfo sf, int selectedIndex) {
        // Drops every row except the no-style row before rebuilding.
        items.truncate(1);
        ListItem no_style;

        no_style = (ListItem) items.get(0);
        if (selectedIndex == 0) {
            no_style.state = 1;
        } else {
            no_style.state = 3;
        }
        if (sf == null) {
            select(0);
            notifyItemChanged(-1);
            return;
        }
        items.ensureCapacity(sf.count);
        ListItem item, dummy;

        ItemList style;
        for (int styleIndex = 0; styleIndex < sf.count; styleIndex++) {
            // Reuses whatever peekNext returns, creating a row only when it returns null.
            dummy = (ListItem) items.peekNext();

            if (dummy == null) {
                item = new ListItem();
            } else {
                item = dummy;
            }
            style = sf.styles[styleIndex];

            if (style != null) {
                item.setText((TextBuffer) style.data, true);
                // The beat count held in size is formatted into NoteNames' shared chars, copied
                // into titleBuffer, and followed by the beats label.
                NoteNames.format(style.size, true); //beats value
                titleBuffer.writeChars(NoteNames.chars, 0, NoteNames.length, true);
                titleBuffer.writeString(beatsLabel, false);
                item.setSubText(titleBuffer, true);
                item.state = (selectedIndex == (styleIndex + 1) ? 1 : 0);
                items.add(item);
            }
        }
        // A negative index falls back to the no-style row; select below overwrites the states set
        // in the loop.
        if (selectedIndex <= -1) {
            selectedIndex = 0;
        }
        select(selectedIndex);
        // The list measures its items again.
        notifyItemChanged(-1);
    }
}
