package list;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.IconButton;

import selection.SelectionState;
import text.buffer.GrowableList;
import threads.Task;

import java.lang.ref.WeakReference;

/**
 * RecyclerView adapter over a list of items with an id. A reload fills newItems off the UI thread
 * (loadItems), computes the diff against items, then swaps the two lists on the UI thread,
 * dispatches the diff and calls onDataLoaded. The selected row is kept by id and position in a
 * SelectionState.
 */
public abstract class BaseListAdapter<T extends ListItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public RecyclerView recyclerView;
    public GrowableList<T> items;
    public GrowableList<T> newItems;
    public WeakReference<SelectionState> selection;
    public DiffUtil.DiffResult diffResult;
    public Handler handler;
    public boolean loading;

    /**
     * execute runs on the executor and posts the task, so run applies the result on the UI thread.
     */
    public final Task loadTask = new Task() {
        @Override
        public void execute(Task task) {
            loadItems(newItems);
            updateDiff();
            handler.post(this);
        }

        @Override
        public void run() {
            swapBuffers();
            diffResult.dispatchUpdatesTo(BaseListAdapter.this);
            boolean again = state == 2;
            state = 0;
            onDataLoaded();
            if (again) {
                registerRefresh();
            }
        }
    };

    public BaseListAdapter(Context context, RecyclerView recyclerView, SelectionState selection, int capacity) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.selection = new WeakReference<>(selection);
        this.items = new GrowableList<>(capacity);
        this.newItems = new GrowableList<>(capacity);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * A payload that implements it is told by togglePlayer that the rows are rebound for a
     * playback change.
     */
    public interface SelectionListener {
        void selectAll();
    }

    /**
     * Compares the shown items with the loaded ones: rows with the same id are the same item.
     */
    public static class DiffCallback extends DiffUtil.Callback {
        public final BaseListAdapter adapter;

        public DiffCallback(BaseListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getOldListSize() {
            return adapter.items.size;
        }

        @Override
        public int getNewListSize() {
            return adapter.newItems.size;
        }

        @Override
        public boolean areItemsTheSame(int oldPosition, int newPosition) {
            ListItem oldItem = (ListItem) adapter.items.get(oldPosition);
            ListItem newItem = (ListItem) adapter.newItems.get(newPosition);
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(int oldPosition, int newPosition) {
            return adapter.areContentsTheSame((ListItem) adapter.items.get(oldPosition), (ListItem) adapter.newItems.get(newPosition));
        }

        @Override
        public Object getChangePayload(int oldPosition, int newPosition) {
            return adapter.getChangePayload((ListItem) adapter.items.get(oldPosition), (ListItem) adapter.newItems.get(newPosition));
        }
    }

    /**
     * Fills list with the current data; runs off the UI thread.
     */
    public abstract void loadItems(GrowableList<T> list);

    /**
     * Called on the UI thread after the loaded items are shown.
     */
    public abstract void onDataLoaded();

    public abstract boolean areContentsTheSame(T oldItem, T newItem);

    /**
     * Stores a changed item.
     */
    public abstract void saveItem(T item);

    /**
     * Called after the playback of item was switched on (play) or off.
     */
    public void onItemToggled(T item, int position, boolean play) {
    }

    public Object getChangePayload(T oldItem, T newItem) {
        return null;
    }

    public void updateDiff() {
        diffResult = DiffUtil.calculateDiff(new DiffCallback(this));
    }

    /**
     * Starts a reload of the items.
     */
    public void registerRefresh() {
        setLoading(true);
        // Loads share newItems, so one runs at a time (state 1); one asked for meanwhile (state 2)
        // starts after the running one is shown.
        if (loadTask.state != 0) {
            loadTask.state = 2;
            return;
        }
        loadTask.state = 1;
        AppConfig.getInstance().taskRunner.submit(loadTask);
    }

    public void release() {
    }

    @Override
    public int getItemCount() {
        return items.size;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Makes the item at position the selected one and rebinds the old and the new selected row
     * with payload. Selecting the selected item again changes nothing unless reselect is set.
     * Returns the item, or null for a position outside the list.
     */
    public T selectItem(Object payload, int position, boolean reselect) {
        T item = items.get(position);
        if (item == null) {
            return null;
        }
        SelectionState state = selection.get();
        if (state == null) {
            return item;
        }
        int previous = state.selectedPosition;
        if (!reselect && previous == position && state.selectedId == item.getId()) {
            return item;
        }
        state.selectedId = item.getId();
        state.selectedPosition = position;
        if (previous >= 0 && previous != position && previous < items.size) {
            notifyItemChanged(previous, payload);
        }
        notifyItemChanged(position, payload);
        return item;
    }

    /**
     * Switches playback of the row whose player button v is: the playing item stops, any other
     * item starts playing and the one playing before is rebound as stopped.
     */
    public void togglePlayer(View v, Object payload, SelectionState playing) {
        int position = ((IconButton) v).getValue();
        T item = items.get(position);
        if (item == null) {
            return;
        }
        if (payload instanceof SelectionListener) {
            ((SelectionListener) payload).selectAll();
        }
        int previous = playing.selectedPosition;
        boolean play = playing.selectedId != item.getId();
        // Handed on first: a new sync target gives the old one its end, which clears playing.
        onItemToggled(item, position, play);
        if (play) {
            playing.selectedId = item.getId();
            playing.selectedPosition = position;
            if (previous >= 0 && previous != position && previous < items.size) {
                notifyItemChanged(previous, payload);
            }
        } else {
            playing.reset();
        }
        notifyItemChanged(position, payload);
    }

    /**
     * Shows the loaded items: newItems becomes items, and the old list is kept for the next load.
     */
    public void swapBuffers() {
        GrowableList<T> shown = items;
        items = newItems;
        newItems = shown;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Stores a changed item.
     */
    public void updateItem(T item) {
        saveItem(item);
    }

    public void scrollToSelected(boolean smooth) {
        SelectionState state = selection.get();
        if (state == null || state.selectedPosition < 0 || recyclerView == null) {
            return;
        }
        if (smooth) {
            recyclerView.smoothScrollToPosition(state.selectedPosition);
        } else {
            recyclerView.scrollToPosition(state.selectedPosition);
        }
    }

    public T getSelectedItem() {
        SelectionState state = selection.get();
        if (state == null) {
            return null;
        }
        return items.get(state.selectedPosition);
    }
}
