package listmodel;

import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import app.cyrorio.ChildListList;

/**
 * Data source of a ListViewBase. The list view reads the items through getCount and getItem and
 * reports selection, state changes and long presses back through the other methods.
 */
public class ListAdapter<T extends ListItem> {
    public ChildListList<ListItem> items;
    public ListViewBase listView;

    public int getCount() {
        return items.size;
    }

    public T getItem(int index) {
        return (T) items.get(index);
    }

    /**
     * Sets the states for a selection at position: the item there gets state 1 and the other
     * selected items go back to 0. -1 selects nothing.
     */
    public void select(int position) {
        items.resetIdleStates();
        T item = getItem(position);
        if (item != null) {
            item.state = 1;
        }
    }

    /**
     * Called before the item at position is selected in single selection mode.
     */
    public void clearSelection(int position) {
        items.resetIdleStates();
    }

    public void updateItem(int position, int state) {
        T item = getItem(position);
        if (item != null) {
            item.state = state;
        }
    }

    /**
     * -1 stands for the whole list, whose item sizes must then be measured again.
     */
    public void notifyItemChanged(int position) {
        if (listView == null) {
            return;
        }
        if (position < 0) {
            listView.requestLayout();
        }
        listView.postInvalidateOnAnimation();
    }

    public void reset() {
        items.clear();
        notifyItemChanged(-1);
    }

    public void onItemLongPressed(ListItem item, int position) {
    }
}
