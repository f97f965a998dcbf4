/*
 * List adapter over one ListItem per entry of a resource text array, built once in the
 * constructor.
 */
package app.main;

import android.content.Context;

import app.cyrorio.ChildListList;
import listmodel.ListAdapter;
import listmodel.ListItem;

public class ChoiceListAdapter extends ListAdapter<ListItem> {
    public int count = 0;
    public int defaultIndex = 0;

    public ChoiceListAdapter(Context context, int stringArrayId, int defaultIndex) {
        super();
        this.items = new ChildListList(17, 1);

        final CharSequence[] s = context.getResources().getTextArray(stringArrayId);
        // getCount returns this fixed count, taken from the array length, rather than asking
        // items.
        count = s.length;
        this.defaultIndex = defaultIndex;
        for (CharSequence c: s) {
            ListItem item = new ListItem();
            item.setText(c, true);
            this.items.add(item);
        }
    }

    @Override
    public void clearSelection(int index) {
        // Resets idle states across all items; the index argument is ignored.
        items.resetIdleStates();
    }

    @Override
    public ListItem getItem(int index) {
        return (ListItem) items.get(index);
    }

    @Override
    public int getCount() {
        return count;
    }
}
