/*
 * Shows scales read from the composer database in a RecyclerView, followed by one trailing row
 * that holds a more button. loadTask runs on the app task runner and fills the newItems buffer
 * with up to a limit of scales, keeping only those whose code holds every bit of a chord mask. It
 * then computes a DiffUtil result and posts itself, so that run can swap buffers, dispatch the
 * diff and scroll on the main thread. One shared click listener handles each row view: it selects
 * a scale, opens its details, toggles its player, or raises the limit and reloads. The colorAccent
 * and colorBackground selection states in AppSettings track the selected and the playing scale.
 */
package com.mivatia.pocketcomposer.activity.main;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import app.chord.ChordCache;
import app.composer.db.ComposerDatabase;
import app.composer.db.TuningLoader;
import app.main.AppSettings;
import app.scale.ScaleItem;
import app.model.SelectionPayload;
import list.BaseListAdapter;
import list.ListItem;
import selection.SelectionState;
import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import threads.Task;
import threads.TaskLooper;

import java.util.List;
import java.util.Objects;

/**
 * Implements NotifyListener so the audio sync notifier can call onStateChanged once onItemToggled
 * has made this adapter its target.
 */
public class ScaleListAdapter extends BaseListAdapter implements AudioSyncNotifier.NotifyListener
{
    /**
     * The hosting context, cast in the constructor. A context that does not implement
     * ScaleActionListener makes the constructor throw ClassCastException.
     */
    public ScaleActionListener listener;
    public AppSettings state;

    /**
     * One reusable payload for partial rebinds. Its flags tell the payload version of
     * onBindViewHolder whether to refresh the selection highlight or the player button.
     */
    public SelectionPayload selection = new SelectionPayload();
    /**
     * A value of -1 means no pending scroll. The more button sets a position here so that
     * onDataLoaded scrolls to that row instead of the selection, and onDataLoaded then resets it
     * to -1.
     */
    public int pendingScrollPosition = -1;

    /**
     * One shared object that the more button reuses as the load task payload on each press.
     */
    public QueryParams queryParams = new QueryParams();
    public TaskLooper loadHandler = new TaskLooper();

    public Task loadTask = new Task()
    {
        @Override
        public void execute(Task task)
        {
            // A mask of 0 keeps every row, and limit caps how many rows are kept.
            QueryParams localParams = (QueryParams) task.payload;
            int localChordMask = localParams.mask;
            int localLimit = localParams.limit;

            // load data in background thread
            TuningLoader symbols = ScaleListAdapter.this.state.symbolLibrary;
            ComposerDatabase db = ComposerDatabase.getInstance(ScaleListAdapter.this.context);
            Objects.requireNonNull(symbols);
            // Opens the writable database on first use and reuses it on later loads.
            if (db.database == null)
                db.database = db.getWritableDatabase();

            TextBuffer query = new TextBuffer(440);
            // Language 0 reads the nameEN column and any other value reads nameES. Both queries
            // keep only main_name = 1 rows and sort by usage, then precedence, then has_name, then
            // name.
            if (AppSettings.instance.language == 0)
            {
                query.writeStrings(true,
                        "SELECT scale_name.id, scale.scale_code, scale_name.interval_code, scale_name.nameEN FROM scale INNER JOIN scale_name ON scale.scale_code = scale_name.scale_code",
                        " WHERE scale_name.main_name = 1 ORDER BY scale_name.usage DESC, scale.precedence ASC, scale_name.has_name DESC, scale_name.nameEN;");
            }
            else
            {
                query.writeStrings(true,
                        "SELECT scale_name.id, scale.scale_code, scale_name.interval_code, scale_name.nameES FROM scale INNER JOIN scale_name ON scale.scale_code = scale_name.scale_code",
                        " WHERE scale_name.main_name = 1 ORDER BY scale_name.usage DESC, scale.precedence ASC, scale_name.has_name DESC, scale_name.nameES;");
            }
            Cursor cursor = db.database.rawQueryWithFactory(null, query.toString(), null, null, null);

            GrowableList list = ScaleListAdapter.this.newItems;
            // Resetting size to 0 keeps the existing elements, so ScaleItem objects from earlier
            // loads are reused instead of allocated again.
            list.size = 0;
            list.ensureCapacity(localLimit);
            // Positions start at -1, so a selected id that is not among the loaded rows claims no
            // position.
            ScaleListAdapter.this.state.colorAccent.selectedPosition = -1;
            ScaleListAdapter.this.state.colorBackground.selectedPosition = -1;
            int count = 0;
            while (true)
            {
                // Stops at the end of the cursor or once limit rows are kept, and closes the
                // cursor in both cases.
                if (!cursor.moveToNext() || count >= localLimit)
                {
                    cursor.close();
                    break;
                }
                Object[] data = list.elements;
                int index = list.size;
                // Fills an empty slot before the mask check, so a skipped row leaves the slot
                // ready for the next row.
                if (data[index] == null)
                    data[index] = new ScaleItem();

                // Example: mask 5 (bits 0 and 2) keeps scaleCode 7, since 7 & 5 = 5. It skips
                // scaleCode 6, since 6 & 5 = 4.
                int scaleCode = cursor.getInt(1);
                // skip scales that don't contain every bit of the mask
                if (localChordMask > 0 && (localChordMask & scaleCode) != localChordMask)
                    continue;

                // Takes the prepared slot and advances size. Size and count grow together, so
                // count is this item's index in the new list.
                ScaleItem item = (ScaleItem) list.elements[list.size++];
                if (item == null)
                    break;
                int id = cursor.getInt(0);
                item.id = id;
                SelectionState accent = ScaleListAdapter.this.state.colorAccent;
                // Records where the selected and the playing scale land, so later scrolling and
                // highlighting use the new positions.
                if (id == accent.selectedId)
                    accent.selectedPosition = count;
                SelectionState background = ScaleListAdapter.this.state.colorBackground;
                if (id == background.selectedId)
                    background.selectedPosition = count;
                count++;
                item.intervalCode = cursor.getInt(2);
                item.scaleCode = scaleCode;
                item.name.writeString(cursor.getString(3), true);
            }

            // The diff is computed on the background thread, while items still holds the old rows,
            // so that the main thread only applies it.
            diffResult = DiffUtil.calculateDiff(new BaseListAdapter.DiffCallback(ScaleListAdapter.this));
            // Posting this task runs run() on the main thread through the RecyclerView's message
            // queue.
            ScaleListAdapter.this.recyclerView.post(this);
        }

        @Override
        public void run()
        {
            // main thread, posted after execution
            ScaleListAdapter.this.swapBuffers();
            diffResult.dispatchUpdatesTo(ScaleListAdapter.this);
            ScaleListAdapter.this.onDataLoaded();
        }
    };


    /**
     * Resets query parameters for  a new load and clears previous data.
     * @param localChordMask Mask for chord query
     * @param localLimit Max limit for query
     */
    public void resetQuery(int localChordMask, int localLimit)
    {
        // Only stores the parameters; the load starts when loadTask is submitted elsewhere.
        queryParams.mask = localChordMask;
        queryParams.limit = localLimit;

        // clear previous data
        int len = items.size;
        // Removes only the loaded rows. The more row remains because getItemCount always adds one.
        if (len > 0)
        {
            notifyItemRangeRemoved(0, len);
            items.size = 0;
        }
    }


    // result scale list
    public View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Clicks are ignored while no listener is set.
            if (listener == null)
                return;

            int id = view.getId();
            if (id == R.id.item_layout)
            {
                // onBindViewHolder stores each row's adapter position on its views through
                // setValue, and the click handler reads it back here.
                int position = ((ButtonLinearLayout)view).getValue();

                // mark the selection change
                selection.setSelectionChanged();
                // Only a non-null item returned by selectItem reaches the listener.
                ScaleItem item = (ScaleItem) ScaleListAdapter.this.selectItem(selection, position, false);
                if (item != null)
                {
                    listener.onScaleSelected(item);
                }
            }
            else if (id == R.id.details_icon)
            {
            	int position = ((IconButton)view).getValue();
                ScaleItem item = (ScaleItem) ScaleListAdapter.this.items.get(position);
                listener.onScaleDetails(item);
            }
            else if (id == R.id.player_icon)
            {
                selection.setPlayerChanged();
                // The player toggle acts on colorBackground, the state that tracks which scale is
                // playing.
                ScaleListAdapter.this.togglePlayer(view, selection, state.colorBackground);
            }
            else if (id == R.id.chord_scale_more_button)
            {
                // Example: with 30 rows loaded, the pending position is 29, so after the reload
                // the last old row is at the top. An empty list scrolls to 0.
                int currentSize = ScaleListAdapter.this.items.size;
                if (currentSize == 0)
                    pendingScrollPosition = 0;
                else
                    pendingScrollPosition = currentSize - 1;

                // increment limit
                state.volume = state.volume + 10;
                // The limit grows by 10 per press and is capped at 1000, so 995 becomes 1005 and
                // is then clamped to 1000.
                if (state.volume > 1000)
                    state.volume = 1000;

                // collect all the data
                int localChordMask = ChordCache.getChordMask();
                int localLimit = state.volume;
                queryParams.mask = localChordMask;
                queryParams.limit = localLimit;
                // Each press reruns the whole query from the start with the larger limit, using
                // the current chord mask.
                loadTask.payload = queryParams;
                AppConfig.getInstance().taskRunner.submit(loadTask);
            }
        }
    };

    @Override
    public void onStateChanged(int itemPosition, int position)
    {
        // Called by the audio sync notifier. It resets the playing state and rebinds only the
        // player button of the row at position; itemPosition is not read.
        state.colorBackground.reset();
        selection.setPlayerChanged();
        notifyItemRangeChanged(position, 1, selection);
    }

    /**
     * The payload handed to loadTask: a chord bit mask and a maximum row count.
     */
    public static final class QueryParams
    {
        public int mask;
        public int limit;
    }

    /**
     * Passes the scale whose player state changed to the listener.
     *
     * @param item {@link ScaleItem} Scale to select.
     */
    @Override
    public void onItemToggled(final ListItem item, int position, boolean apiMode)
    {
        // The listener is told first. The adapter becomes the audio sync target only in apiMode,
        // so only then can onStateChanged reach this position.
        ScaleItem scale = (ScaleItem) item;
        this.listener.onScalePlayerChanged(scale, apiMode);
        // This adapter becomes the sync target only in apiMode, so only then can onStateChanged
        // reach this position.
        if (apiMode)
        {
            // set audio sync target
            AudioSyncNotifier.getInstance().setTarget(this, 0, position);
        }
    }

    @Override
    public void saveItem(ListItem item)
    {
        ScaleItem chord = (ScaleItem) item;
    }

    @Override
    public void loadItems(GrowableList list)
    {
    }

    /**
     * Always returns false, so DiffUtil treats every matched item as changed and rebinds it.
     */
    @Override
    public boolean areContentsTheSame(ListItem current, ListItem newItem)
    {
        ScaleItem currentChord = (ScaleItem) current;
        ScaleItem newChord = (ScaleItem) newItem;
        return false;
    }

    /*
     * Scrolls to the pending position, or to the selection if there is none.
     */
    @Override
    public void onDataLoaded()
    {
        // With no pending position, the list scrolls to the selection; otherwise the pending row
        // is placed at the top with no offset.
        if (pendingScrollPosition == -1)
        {
            scrollToSelected(false);
        }
        else
        {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null)
                layoutManager.scrollToPositionWithOffset(pendingScrollPosition, 0);
        }
        pendingScrollPosition = -1;
    }

    /**
     * Adapter constructor.
     *
     */
    public ScaleListAdapter(Context context, AppSettings localState)
    {
        // initialize
        super(context, null, localState.colorAccent, 30);
        // The context must implement ScaleActionListener.
        this.listener = (ScaleActionListener) context;
        this.state = localState;
    }

    /*
     * Creates the load handler when attached to a recycler view.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        // Recreates the looper if an earlier detach released it.
        if (loadHandler == null)
            loadHandler = new TaskLooper();
    }

    /*
     * Removes all callbacks and messages and releases the load handler.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        TaskLooper looper = loadHandler;
        if (looper != null)
        {
            // Clearing current under the looper's lock keeps a concurrent task from seeing it
            // half-updated.
            synchronized (looper.lock)
            {
                looper.current = null;
            }
            // Dropping queued callbacks before nulling the handler means no posted work runs after
            // detach.
            looper.handler.removeCallbacksAndMessages(null);
            looper.handler = null;
            loadHandler = null;
        }
    }

    /**
     * Gets the actual item count plus 1.
     *
     * @return Item count.
     */
    @Override
    public int getItemCount()
    {
        // The extra one is the more row. An empty list still shows a count of 1, which is the more
        // button alone.
        return items.size + 1;
    }

    /**
     * Returns 1 for the trailing more button, else 0.
     *
     * @param position Recyclerview item position.
     */
    @Override
    public int getItemViewType(int position)
    {
        // Every position from items.size onward is the more row, type 1.
        if (position >= items.size)
            return 1;
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        // The more row has no data to bind.
        if (position >= items.size)
            return;

        ScaleItem item = (ScaleItem) items.elements[position];
        ScaleListAdapter.ScaleViewHolder viewHolder = (ScaleListAdapter.ScaleViewHolder) holder;
        viewHolder.itemLayout.setValue(position);
        viewHolder.detailsButton.setValue(position);
        viewHolder.playerButton.setValue(position);
        // The playing state comes from colorBackground and the highlight from colorAccent, both
        // matched by scale id rather than by position.
        if (state.colorBackground.selectedId == item.id)
        {
            viewHolder.playerButton.setSelected(true);
            viewHolder.playerButton.setPlayState(1, position);
        }
        else
        {
            viewHolder.playerButton.setSelected(false);
            viewHolder.playerButton.setPlayState(0, position);
        }
        boolean selected = (item.id == state.colorAccent.selectedId);
        viewHolder.itemLayout.setSelected(selected);
        viewHolder.titleView.setText(item.name);
    }

    /**
     * Called when adapter notifyItemChanged.
     * Updates only the part of the item named by the payload.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payload)
    {
        // payload - current selection
        if (payload.isEmpty())
        {
            // An empty payload means a full rebind.
            this.onBindViewHolder(holder, position);
        }
        else if (position < items.size)
        {
            ScaleListAdapter.ScaleViewHolder viewHolder = (ScaleListAdapter.ScaleViewHolder) holder;
            ScaleItem item = (ScaleItem) items.elements[position];
            // Only the first payload is read. selectionChanged is checked first, so when both
            // flags are set only the highlight is refreshed.
            SelectionPayload selection = (SelectionPayload) payload.get(0);
            if (selection.selectionChanged)
            {
                boolean selected = (item.id == state.colorAccent.selectedId);
                viewHolder.itemLayout.setSelected(selected);
            }
            else if (selection.playerChanged)
            {
                // payload - selected beat changed
                if (state.colorBackground.selectedId == item.id) {
                    viewHolder.playerButton.setSelected(true);
                    viewHolder.playerButton.setPlayState(1, position);
                } else {
                    viewHolder.playerButton.setSelected(false);
                    viewHolder.playerButton.setPlayState(0, position);
                }
            }
        }
    }

    /**
     * Creates the view holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // View type 0 is a scale row and any other type is the more button, matching
        // getItemViewType.
        if (viewType == 0)
        {
            View itemView = LayoutInflater.from(context).inflate(R.layout.chord_scale_list_recycler_item, parent, false);
            return new ScaleListAdapter.ScaleViewHolder(itemView, this);
        }
        else
        {
            View itemView = LayoutInflater.from(context).inflate(R.layout.chord_scale_list_recycler_more_button, parent, false);
            return new ScaleListAdapter.MoreButtonHolder(itemView, this);
        }
    }

    /**
     * Scale adapter view holder.
     */
    public static class ScaleViewHolder extends RecyclerView.ViewHolder
    {
        public final ButtonLinearLayout itemLayout;
        public final TextView titleView;
        public final IconButton detailsButton;
        public final IconButton4 playerButton;

        public ScaleViewHolder(View itemView, ScaleListAdapter listener)
        {
            super(itemView);
            itemLayout = (ButtonLinearLayout) itemView.findViewById(R.id.item_layout);
            titleView = (TextView)itemView.findViewById(R.id.scale_name);
            detailsButton = (IconButton)itemView.findViewById(R.id.details_icon);
            playerButton = (IconButton4)itemView.findViewById(R.id.player_icon);

            // All three views share one listener, which tells them apart by view id.
            itemLayout.setOnClickListener(listener.itemClickListener);
            detailsButton.setOnClickListener(listener.itemClickListener);
            playerButton.setOnClickListener(listener.itemClickListener);
        }
    }

    public static class MoreButtonHolder extends RecyclerView.ViewHolder
    {
        public MoreButtonHolder(View itemView, ScaleListAdapter listener)
        {
            super(itemView);
            LabelButton moreButton = (LabelButton) itemView.findViewById(R.id.chord_scale_more_button);
            // The listener is set on the root view. The click handler matches
            // chord_scale_more_button against the clicked view's id, so the root view's id decides
            // whether a click loads more rows.
            itemView.setOnClickListener(listener.itemClickListener);
        }
    }

    /**
     * Implemented by the hosting context, which the constructor casts to this type.
     */
    public interface ScaleActionListener
    {
        /**
         * Called when a scale is selected.
         * @param item {@link ScaleItem} Selected scale.
         */
        void onScaleSelected(ScaleItem item);

        /**
         * Show the scale details
         * @param item {@link ScaleItem} Object to open.
         */
        void onScaleDetails(ScaleItem item);

        /**
         * Called when the player state of a scale changes.
         * @param item {@link ScaleItem} Scale whose player state changed.
         */
        void onScalePlayerChanged(ScaleItem item, boolean apiMode);

    }
}
