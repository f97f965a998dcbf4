/*
 * Builds one list item per title, in the order of the titles array. Each item also gets the
 * subtitle at the same index as its sub text, when there is one.
 */
package listmodel;

import android.content.Context;

import app.cyrorio.ChildListList;

/**
 * Adapter that a grouped ListViewBase builds from its titles and subtitles arrays.
 */
public class GroupedListAdapter extends ListAdapter<ListItem> {

    public GroupedListAdapter(Context context, String[] titles, String[] subtitles) {
        items = new ChildListList<>(titles.length, 1);
        for (int i = 0; i < titles.length; i++) {
            ListItem item = new ListItem();
            item.setText(titles[i], true);
            // subtitles may be null or shorter than titles; a title without a matching subtitle
            // keeps an empty sub text.
            if (subtitles != null && i < subtitles.length) {
                item.setSubText(subtitles[i], true);
            }
            items.add(item);
        }
    }
}
