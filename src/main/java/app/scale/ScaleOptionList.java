/*
 * List adapter of scale options, each carrying a text, a state and a position. resetList replaces
 * the backing list and, when a custom name is given, first adds an entry for it with state 2.
 */
package app.scale;

import app.cyrorio.ChildListList;
import listmodel.ListAdapter;
import listmodel.ListItem;

public class ScaleOptionList extends ListAdapter<ScaleOptionList.ScaleOptionItem> {

    public static final class ScaleOptionItem extends ListItem {
        public int position;
    }

    public String customName;

    /**
     * Reuses the spare item the list offers through peekNext when there is one, so refilling the
     * list can avoid new allocations.
     */
    public void addOption(String name, int position, int state) {
        ScaleOptionItem item = (ScaleOptionItem) items.peekNext();
        if (item == null) {
            item = new ScaleOptionItem();
        }
        item.state = state;
        item.position = position;
        item.setText(name, true);
        items.add(item);
    }

    /**
     * Builds a new backing list with room for maxItems; the custom entry keeps the default
     * position 0.
     */
    public void resetList(int maxItems, String customName) {
        this.customName = customName;

        ListItem item;

        items = new ChildListList(maxItems,1);
        if (this.customName != null) {
            item = new ScaleOptionItem();
            item.setText(this.customName, true);
            item.state = 2;
            items.add(item);
        }
    }

    @Override
    public void reset() {
        items.size = 0;
        ListItem item;
        if (customName != null) {
            item = (ScaleOptionItem) items.peekNext();
            if (item == null) {
                item = new ScaleOptionItem();
            }
            item.setText(customName, true);
            item.state = 2;

            if (items.size > 0) {
                items.elements[0] = item;
            }
        }
    }

}
