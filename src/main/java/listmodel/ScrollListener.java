package listmodel;

import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import java.lang.ref.WeakReference;

/**
 * Links several list views so that a selection in one of them clears the selection of the others.
 */
public class ScrollListener {
    public final ListViewBase[] lists;
    public int count;

    public ScrollListener(int capacity) {
        lists = new ListViewBase[capacity];
    }

    public void attach(ListViewBase list) {
        lists[count++] = list;
        list.scrollListener = new WeakReference<>(this);
    }

    public void onSelect(ListViewBase source) {
        for (int i = 0; i < count; i++) {
            if (lists[i] != source) {
                lists[i].clearSelection();
            }
        }
    }

    public void onListChanged(ListViewBase source) {
        onSelect(source);
    }
}
