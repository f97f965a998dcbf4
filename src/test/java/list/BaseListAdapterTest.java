/*
 * Drives a minimal BaseListAdapter subclass through loads, queued refreshes, selection and
 * playback toggles. Loads go through the adapter's loadTask, and their results are shown on the
 * main looper. A registered observer turns each change notification into a string, so the exact
 * order of the diff output can be asserted. The subclass logs its hooks, so the tests can check
 * which hooks ran and in what order.
 */
package list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.widget.button.IconButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import selection.SelectionState;
import text.buffer.GrowableList;

@RunWith(RobolectricTestRunner.class)
public class BaseListAdapterTest {

    /**
     * A minimal item whose id is its only data, so row identity in the diffs comes from the id
     * alone.
     */
    static class Row implements ListItem {
        final int id;
        Row(int id) { this.id = id; }
        @Override public int getId() { return id; }
    }

    /** Loads the rows of next; records the hooks in log. */
    static class Adapter extends BaseListAdapter<Row> {
        final List<String> log = new ArrayList<>();
        int[] next = {};

        Adapter(SelectionState selection) {
            super(RuntimeEnvironment.getApplication(), null, selection, 4);
        }

        @Override public void loadItems(GrowableList<Row> list) {
            // Clearing first means each load holds exactly the rows in next, whatever the list
            // held before.
            list.clear();
            for (int id : next) list.add(new Row(id));
        }
        @Override public void onDataLoaded() { log.add("loaded " + items.size); }
        /**
         * Always reporting different contents makes every kept row produce a change event, which
         * the diff test relies on.
         */
        @Override public boolean areContentsTheSame(Row oldItem, Row newItem) { return false; }
        @Override public void saveItem(Row item) { log.add("save " + item.id); }
        @Override public void onItemToggled(Row item, int position, boolean play) { log.add("play " + item.id + " " + play); }
        /**
         * This payload string is what shows up at the end of the recorded change events.
         */
        @Override public Object getChangePayload(Row oldItem, Row newItem) { return "changed"; }
        /**
         * No views are created or bound; the tests look only at items and notifications.
         */
        @Override public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) { return null; }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
    }

    /** Records every change the adapter reports, as "kind position count payload". */
    static List<String> observe(Adapter adapter) {
        List<String> events = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeChanged(int start, int count, Object payload) { events.add("change " + start + " " + count + " " + payload); }
            @Override public void onItemRangeInserted(int start, int count) { events.add("insert " + start + " " + count); }
            @Override public void onItemRangeRemoved(int start, int count) { events.add("remove " + start + " " + count); }
        });
        return events;
    }

    static void reload(Adapter adapter, int... ids) {
        adapter.next = ids;
        // Calls the task's work method directly on the test thread, then idles the main looper so
        // anything it posted runs before this method returns.
        adapter.loadTask.execute(adapter.loadTask);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reloadShowsLoadedRowsAndDiffsByIdWithPayload() {
        Adapter adapter = new Adapter(new SelectionState());
        List<String> events = observe(adapter);
        reload(adapter, 1, 2);
        // Starting from empty, both rows arrive as a single insert at position 0.
        assertEquals(List.of("insert 0 2"), events);
        assertEquals(List.of("loaded 2"), adapter.log);

        events.clear();
        reload(adapter, 2, 3);
        // Row 1 goes, row 3 comes, row 2 stays and is rebound with the change payload.
        assertEquals(3, adapter.items.get(1).id);
        assertEquals(2, adapter.getItemCount());
        // The expected order is an insert at 2, then a change of row 2 still at index 1, then the
        // removal at 0. Each position refers to the list before the later removal is applied.
        assertEquals(List.of("insert 2 1", "change 1 1 changed", "remove 0 1"), events);
    }

    @Test
    public void aRefreshAskedForDuringALoadRunsAfterTheLoadIsShown() throws Exception {
        Adapter adapter = new Adapter(new SelectionState());
        adapter.next = new int[] {1, 2};
        // The first refresh starts a load, and the second one is asked for while that load may
        // still be running; it must still run afterwards.
        adapter.registerRefresh();
        adapter.next = new int[] {3};
        adapter.registerRefresh();
        // Two "loaded" entries mean both loads were shown, and the final list must come from the
        // second one, {3}.
        RunningApp.idleUntil(() -> adapter.log.size() == 2);
        assertEquals(1, adapter.getItemCount());
        assertEquals(3, adapter.items.get(0).id);
    }

    @Test
    public void selectItemMovesSelectionAndRebindsOnlyOnChange() {
        // The selection begins on id 10, which the load below places at position 0.
        SelectionState state = new SelectionState(10, 0);
        Adapter adapter = new Adapter(state);
        reload(adapter, 10, 20, 30);
        // The observer is registered after the load, so its insert does not appear in events.
        List<String> events = observe(adapter);

        Row row = adapter.selectItem("p", 2, false);
        assertEquals(30, row.id);
        assertEquals(30, state.selectedId);
        assertEquals(2, state.selectedPosition);
        assertSame(row, adapter.getSelectedItem());
        // Both the old position 0 and the new position 2 are rebound with the caller's payload.
        assertEquals(List.of("change 0 1 p", "change 2 1 p"), events);

        events.clear();
        // Selecting the current row again with the last argument false sends nothing. With it
        // true, that row is rebound.
        adapter.selectItem("p", 2, false);
        assertEquals(List.of(), events);
        adapter.selectItem("p", 2, true);
        assertEquals(List.of("change 2 1 p"), events);
        // Position 5 is past the three rows, so no row is returned.
        assertNull(adapter.selectItem("p", 5, false));
    }

    @Test
    public void togglePlayerStartsStopsAndResetsPlayingState() {
        Adapter adapter = new Adapter(new SelectionState());
        reload(adapter, 10, 20);
        SelectionState playing = new SelectionState();
        IconButton button = new IconButton(RuntimeEnvironment.getApplication(), null);

        // The button's value picks the row, and 1 is row 20. Toggling a row other than the playing
        // one starts it.
        button.setValue(1);
        adapter.togglePlayer(button, null, playing);
        assertEquals(20, playing.selectedId);
        button.setValue(0);
        adapter.togglePlayer(button, null, playing);
        assertEquals(10, playing.selectedId);
        assertEquals(0, playing.selectedPosition);
        // Toggling the row that is already playing stops it and resets both playing fields to -1.
        adapter.togglePlayer(button, null, playing);
        assertEquals(-1, playing.selectedId);
        assertEquals(-1, playing.selectedPosition);
        // Switching from row 20 to row 10 logs only a start for 10, with no stop logged for 20.
        assertEquals(List.of("loaded 2", "play 20 true", "play 10 true", "play 10 false"), adapter.log);
    }
}
