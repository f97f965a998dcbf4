package listmodel;

import android.content.Context;

import app.cyrorio.ChildListList;

/**
 * Adapter that a ListViewBase builds from its string array attributes: one item per title, with
 * the subtitle of the same index as sub text.
 */
public class SimpleListAdapter extends ListAdapter<ListItem> {

    public SimpleListAdapter(Context context, String[] titles, String[] subtitles, String[] details) {
        items = new ChildListList<>(titles.length, 1);
        for (int i = 0; i < titles.length; i++) {
            ListItem item = new ListItem();
            item.setText(titles[i], true);
            if (subtitles != null && i < subtitles.length) {
                item.setSubText(subtitles[i], true);
            }
            items.add(item);
        }
    }
}
