/*
 * Builds a ListAdapter over ListItems with the given flags and checks selection through select,
 * updateItem and clearSelection. Each item's state is read as one digit of a string.
 */
package listmodel;

import static org.junit.Assert.assertEquals;

import app.cyrorio.ChildListList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {

    static ListAdapter<ListItem> adapter(int... flags) {
        ListAdapter<ListItem> adapter = new ListAdapter<>();
        adapter.items = new ChildListList<>(flags.length, 1);
        for (int f : flags) {
            ListItem item = new ListItem();
            item.flags = f;
            adapter.items.add(item);
        }
        return adapter;
    }

    static String states(ListAdapter<ListItem> adapter) {
        StringBuilder s = new StringBuilder();
        // Concatenates the states so a whole list can be compared in one assert, for example
        // "1013".
        for (int i = 0; i < adapter.getCount(); i++) s.append(adapter.getItem(i).state);
        return s.toString();
    }

    @Test
    public void selectKeepsOneSelectedExceptPinnedItems() {
        // Item 2 has flag 4: a selection elsewhere does not clear it. State 3 is never touched.
        ListAdapter<ListItem> adapter = adapter(0, 0, 4, 0);
        adapter.getItem(3).state = 3;
        adapter.select(0);
        // Item 2 is set to 1 directly, beside item 0 selected by select(0), so two items are
        // selected at once.
        adapter.updateItem(2, 1);
        assertEquals("1013", states(adapter));
        adapter.select(1);
        // select(1) clears item 0, but item 2 keeps its 1 because of its flag.
        assertEquals("0113", states(adapter));
        adapter.clearSelection(0);
        // clearSelection(0) resets item 1 but still leaves item 2 and the state 3 alone.
        assertEquals("0013", states(adapter));
        // A negative index changes nothing.
        adapter.select(-1);
        assertEquals("0013", states(adapter));
    }

    @Test
    public void resetEmptiesTheList() {
        ListAdapter<ListItem> adapter = adapter(0, 0);
        adapter.reset();
        assertEquals(0, adapter.getCount());
    }
}
