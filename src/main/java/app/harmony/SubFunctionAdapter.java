package app.harmony;

import android.content.res.Resources;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

import app.cyrorio.ChildListList;
import listmodel.ListAdapter;
import listmodel.ListItem;

/**
 * The sub-function list of the chord screen: the harmony functions that can stand in for the
 * chosen one, the chosen one itself disabled.
 */
public class SubFunctionAdapter extends ListAdapter<ListItem> {

    public SubFunctionAdapter() {
        this.items = new ChildListList(17, 1);
    }

    public void load(MainActivity activity, int harmonyFunction) {
        Resources res = activity.getResources();
        CharSequence[] names = res.getTextArray(R.array.harmony_setting_function_entries);
        items.clear();
        for (int i = 0; i < names.length; i++) {
            ListItem item = new ListItem();
            item.setText(names[i], true);
            item.state = i == harmonyFunction ? 2 : 0;
            items.add(item);
        }
        notifyItemChanged(-1);
    }
}
