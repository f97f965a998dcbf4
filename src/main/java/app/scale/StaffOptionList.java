/*
 * List adapter of staff options built from the string array resource staff_options_entries. Each
 * entry shares one drop-down arrow bitmap, starts with state 0 and has flag bit 8 set. select
 * marks exactly one entry, chosen by its position in the list, with state 1.
 */
package app.scale;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.mivatia.pcomposer.R;

import app.drawing.BitmapResource;
import app.cyrorio.ChildListList;
import listmodel.ListAdapter;
import listmodel.ListItem;

/**
 * List of staff options.
 */

public class StaffOptionList extends ListAdapter<ListItem> {

    public StaffOptionList(Context context) {
        Resources resources = context.getResources();
        CharSequence[] texts = resources.getTextArray(R.array.staff_options_entries);
        BitmapResource icon;
        // One bitmap is loaded and shared by every item, not loaded once per entry.
        icon = BitmapResource.fromResource(context, "ic_round_arrow_drop_down_24", Bitmap.Config.ARGB_8888);

        // Capacity equals the number of entries, so every entry fits.
        items = new ChildListList(texts.length, 1);
        for (CharSequence text : texts) {
            ListItem item = new ListItem();
            item.icon = icon;
            item.state = 0;

            item.flags |= 8;
            item.setText(text, true);
            items.add(item);
        }
    }

    @Override
    public void select(int id) {
        int count = items.size;
        // Only the item at the given index gets state 1, all others 0.
        for (int i = 0; i < count; i++) {
            ListItem item = (ListItem) items.elements[i];
            if (id == i) {
                item.state = 1;
            } else {
                item.state = 0;
            }
        }
    }
}
