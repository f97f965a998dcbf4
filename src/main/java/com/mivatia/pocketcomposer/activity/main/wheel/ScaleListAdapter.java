/*
 * Reads the user's selected scales from the composer database into reused ScaleItem objects and
 * shows them in a RecyclerView. loadItems runs the query, fills the items list, and records where
 * the selected scale (colorPrimary) and the playing scale (colorSecondary) sit in the list.
 * onDataLoaded then picks a default selection and reports it. Rows use three view types: a
 * detailed row for the selected scale, a plain name row for every other scale, and one trailing
 * edit button row. One shared click listener dispatches by view id to ScaleActionListener. Partial
 * rebinds use SelectionPayload flags, and AudioSyncNotifier state changes clear the playing scale.
 */
package com.mivatia.pocketcomposer.activity.main.wheel;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import app.composer.db.ComposerDatabase;
import app.composer.db.TuningLoader;
import list.BaseListAdapter;
import list.ListItem;
import selection.SelectionState;
import app.main.AppSettings;
import app.scale.CursorHelper;
import app.scale.ScaleItem;
import app.model.SelectionPayload;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import java.util.List;
import java.util.Objects;

/**
 * Lists the selected scales read from the database, followed by an edit button,
 * and reports selection, details, playback and edit actions to its listener.
 */
public class ScaleListAdapter extends BaseListAdapter implements AudioSyncNotifier.NotifyListener
{
    /**
     * May be null, which disables every click action and the callback from onDataLoaded.
     */
    public final ScaleActionListener listener;
    /**
     * Holds the shared selection states: colorPrimary is the selected scale and is also handed to
     * the base adapter in the constructor, and colorSecondary is the playing scale. It also
     * provides the symbolLibrary that loadItems requires.
     */
    public AppSettings scaleState;

    /** Payload to indicate some state change since the last layout. */
    public SelectionPayload changeFlags = new SelectionPayload();

    /**
     * Button callbacks to read buttons states on list items.
     */
    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick (View v)
        {
            // check if actions are enabled
            if (listener == null)
                return;

            // The same listener serves every button in every row, so the view id decides the
            // action, and the row position is read back from the value stored on the clicked view
            // during binding.
            int vid = v.getId();
            if (vid == R.id.item_layout)
            {
                // get scale of the selected item
                int          position  = ((ButtonLinearLayout)v).getValue();
                // The same payload object is reused for every click and is reset before selectItem
                // fills it.
                SelectionPayload flags = changeFlags;
                flags.reset();

                // A null result from selectItem skips the listener callback.
                ScaleItem scale = (ScaleItem) selectItem(flags, position, false);
                if (scale != null)
                    listener.onScaleSelected(scale, true);
            }

            // Handles a tap on a plain name row; the position comes from the value held by its
            // LabelButton.
            if (vid == R.id.scale_name)
            {
                // get scale of the selected item
                int          position  = ((LabelButton)v).getValue();
                SelectionPayload flags = changeFlags;
                flags.reset();

                ScaleItem scale = (ScaleItem) selectItem(flags, position, false);
                if (scale != null)
                    listener.onScaleSelected(scale, true);
            }
            else if (vid == R.id.details_icon)
            {
                // get the scale selected position and notify the action
                int position = ((IconButton)v).getValue();
                // Opening details only looks up the item; it does not change the selection.
                ScaleItem scale = (ScaleItem) items.get(position);
                if (scale != null)
                    listener.showScaleDetails(scale);
            }
            else if (vid == R.id.player_icon)
            {
                // Only colorChanged is set, so the partial rebind refreshes the play button and
                // leaves the selection bar alone; togglePlayer updates colorSecondary, the
                // playing-scale state.
                changeFlags.reset();
                changeFlags.colorChanged = true;
                togglePlayer(v, changeFlags, scaleState.colorSecondary);
            }
            else if (vid == R.id.scale_list_edit_button)
            {
                // notify the next action
                ScaleItem scale = (ScaleItem) items.get(scaleState.colorPrimary.selectedPosition);
                // Edits the currently selected scale by its stored position, not the row that
                // holds the button.
                listener.showScaleEditor(false, scale);
            }
        }
    };

    public ScaleListAdapter (Context context, ScaleActionListener actionListener, RecyclerView list,
                             AppSettings wheelState)
    {
        // The base adapter manages colorPrimary as its selection state.
        super(context, list, wheelState.colorPrimary, 12);
        this.listener = actionListener;
        this.scaleState = wheelState;
    }

    @Override
    public void loadItems (GrowableList collection)
    {
        TuningLoader     library    = scaleState.symbolLibrary;
        ComposerDatabase db         = ComposerDatabase.getInstance(context);
        AppSettings      wheelState = scaleState;
        // Fails fast if the settings carry no symbol library.
        Objects.requireNonNull(library);
        // Opens the database once and keeps it in db.database, so later loads reuse the same
        // connection.
        if (db.database == null)
            db.database = db.getWritableDatabase();

        // column names depend on the current language
        TextBuffer query = new TextBuffer(240);
        // Language 0 reads the EN name and interval columns; any other value reads the ES ones.
        // Only rows with selected > 0 are returned, sorted by interval text, mode code, mode
        // order, named scales before unnamed, then name.
        if (AppSettings.instance.language == 0)
            query.writeStrings(true,
                    "SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameEN, scale.note_count, scale_name.selected FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code ",
                    "WHERE scale_name.selected > 0 ORDER BY scale_name.intervalsEN ASC, scale_name.mode_code ASC, scale_name.mode_order ASC, scale_name.has_name DESC, scale_name.nameEN ASC;");
        else
            query.writeStrings(true,
                    "SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameES, scale.note_count, scale_name.selected FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code ",
                    "WHERE scale_name.selected > 0 ORDER BY scale_name.intervalsES ASC, scale_name.mode_code ASC, scale_name.mode_order ASC, scale_name.has_name DESC, scale_name.nameES ASC;");

        Cursor cursor = db.database.rawQueryWithFactory(null, query.toString(), null, null, null);
        // Resetting size keeps the old element objects, so later loads refill existing ScaleItems
        // instead of allocating new ones.
        collection.size = 0;
        collection.ensureCapacity(cursor.getCount());
        // Both positions start at -1 and stay -1 when their saved id is absent from the results;
        // onDataLoaded later turns a primary -1 into 0.
        wheelState.colorPrimary.selectedPosition = -1;
        wheelState.colorSecondary.selectedPosition = -1;

        int position = 0;
        while (cursor.moveToNext())
        {
            // reuse the existing item or create a new one
            Object[] elements = collection.elements;
            int      index    = collection.size;
            // Only empty slots get a new ScaleItem; an occupied slot is overwritten field by
            // field.
            if (elements[index] == null)
                elements[index] = new ScaleItem();

            ScaleItem scale = (ScaleItem) collection.elements[collection.size++];
            if (scale == null)
                return;

            int id = cursor.getInt(0);
            scale.id = id;

            // remember the positions of the selected and playing scales
            SelectionState primary = wheelState.colorPrimary;
            // For example, if primary.selectedId matches the id of the third row read,
            // selectedPosition becomes 2.
            if (id == primary.selectedId)
                primary.selectedPosition = position;
            SelectionState secondary = wheelState.colorSecondary;
            if (id == secondary.selectedId)
                secondary.selectedPosition = position;

            scale.intervalCode = cursor.getInt(1);
            scale.scaleCode    = cursor.getInt(2);
            // Columns 3 (name) and 4 (note_count) are read together; the name goes into scale.name
            // and the returned int becomes noteCount.
            scale.noteCount    = CursorHelper.readStringAndInt(cursor, 3, scale.name, true, 4);
            position++;
        }
        cursor.close();
    }

    @Override
    public int getItemCount ()
    {
        // The extra row is the edit button, so an empty result still shows one row.
        return items.size + 1;
    }

    @Override
    public int getItemViewType (int position)
    {
        // Position items.size is the edit button (type 2). Otherwise the row is type 1 when it
        // holds the selected scale and type 0 when it does not.
        if (position >= items.size)
            return 2;

        ScaleItem item = (ScaleItem) items.elements[position];
        return (item != null && item.id == scaleState.colorPrimary.selectedId) ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
    {
        // Each type inflates its own layout and holder, and onBindViewHolder casts the holder by
        // the same type value.
        if (viewType == 1)
        {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.scale_list_recycler_item_selected,
                            parent, false);
            return new SelectedScaleViewHolder(view, this);
        }
        else if (viewType == 0)
        {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.scale_list_recycler_item,
                            parent, false);
            return new ScaleNameViewHolder(view, this);
        }

        View view = LayoutInflater.from(context)
                .inflate(R.layout.scale_list_recycler_edit_button,
                        parent, false);
        return new EditButtonViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder (@NonNull RecyclerView.ViewHolder viewHolder, int position)
    {
        int type = getItemViewType(position);
        if (type == 1)
        {
            // synchronize the row state
            ScaleItem rowItem = (ScaleItem) items.elements[position];
            SelectedScaleViewHolder holder = (SelectedScaleViewHolder) viewHolder;
            // The position is stored on each button so clickListener can map a tap back to its
            // row.
            holder.itemLayout.setValue(position);
            holder.detailsButton.setValue(position);
            holder.playButton.setValue(position);

            // set colors state
            if (scaleState.colorSecondary.selectedId == rowItem.id)
            {
                holder.playButton.setSelected(true);
                holder.playButton.setPlayState(1, position);
            }
            else
            {
                holder.playButton.setSelected(false);
                holder.playButton.setPlayState(0, position);
            }

            // set bar state
            holder.itemLayout.setSelected(rowItem.id == scaleState.colorPrimary.selectedId);
            holder.scaleNameView.setText(rowItem.name);
        }
        else if (getItemViewType(position) == 0)
        {
            ScaleItem rowItem = (ScaleItem) items.elements[position];
            ScaleNameViewHolder holder = (ScaleNameViewHolder) viewHolder;
            // Plain rows show only the name; the position travels with the content so taps can be
            // mapped back.
            holder.scaleNameButton.setContent(rowItem.name, null,
                    position, true);
        }
        else
        {
            EditButtonViewHolder holder = (EditButtonViewHolder) viewHolder;
            // The edit row has no data to bind; this only checks that the layout contains the
            // button.
            Objects.requireNonNull(holder.editButton);
        }
    }

    @Override
    public void onBindViewHolder (@NonNull RecyclerView.ViewHolder holder,
                                  int position, @NonNull List payloads)
    {
        // An empty payload list means a full rebind; otherwise only the parts flagged in the first
        // SelectionPayload are updated.
        if (payloads.isEmpty())
            onBindViewHolder(holder, position);
        else
        {
            // synchronize the row state
            int type = getItemViewType(position);
            if (type == 1)
            {
                SelectedScaleViewHolder selectedHolder = (SelectedScaleViewHolder)holder;
                ScaleItem              scale  = (ScaleItem) items.elements[position];
                SelectionPayload flags = (SelectionPayload)payloads.get(0);

                // selectionChanged takes precedence: when both flags are set, only the selection
                // bar is refreshed.
                if (flags.selectionChanged)
                    selectedHolder.itemLayout.setSelected(scale.id == scaleState.colorPrimary.selectedId);
                else if (flags.colorChanged)
                {
                    // set colors state
                    if (scaleState.colorSecondary.selectedId == scale.id)
                    {
                        selectedHolder.playButton.setSelected(true);
                        selectedHolder.playButton.setPlayState(1, position);
                    }
                    else
                    {
                        selectedHolder.playButton.setSelected(false);
                        selectedHolder.playButton.setPlayState(0, position);
                    }
                }
            }
            else if (type == 0)
            {
                // Plain rows ignore the flags and always rebind their name.
                ScaleItem rowItem = (ScaleItem) items.elements[position];
                ScaleNameViewHolder holderName = (ScaleNameViewHolder) holder;
                holderName.scaleNameButton.setContent(rowItem.name, null,
                        position, true);
            }
        }
    }

    @Override
    public void onStateChanged (int oldState, int newState)
    {
        // Any playback state change clears the playing scale, then the row of the new state is
        // rebound with changeFlags.
        scaleState.colorSecondary.reset();
        changeFlags.reset();
        changeFlags.colorChanged = true;
        // newState is used as the adapter position of the single row to refresh.
        notifyItemRangeChanged(newState, 1, changeFlags);
    }

    @Override
    public boolean areContentsTheSame (ListItem oldItem, ListItem newItem)
    {
        ScaleItem oldScale = (ScaleItem) oldItem;
        ScaleItem newScale = (ScaleItem) newItem;
        return false;
    }

    @Override
    public void onDataLoaded ()
    {
        // find layout manager
        LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Without a layout manager, the method returns before scrolling or notifying the listener.
        if (layout == null)
            return;

        ScaleItem scale = null;
        if (items.size > 0)
        {
            SelectionState state = scaleState.colorPrimary;
            // When the saved id was not found, the first row becomes the selection, and selectedId
            // is updated to that row's id so getItemViewType marks it. For example, a deleted
            // selected scale falls back to row 0.
            if (state.selectedPosition == -1)
                state.selectedPosition = 0;

            scale = (ScaleItem) items.get(state.selectedPosition);
            if (scale == null)
                return;

            // scroll to the selected scale
            state.selectedId = scale.id;
            // An offset of 0 places the selected row at the top edge of the list.
            layout.scrollToPositionWithOffset(state.selectedPosition, 0);
        }

        // With no items, scale stays null, so the listener receives null with allowScroll false.
        if (listener != null)
            listener.onScaleSelected(scale, false);
    }

    @Override
    public void saveItem (ListItem item)
    {
        ScaleItem scaleItem =  (ScaleItem) item;
    }

    @Override
    public void onItemToggled (ListItem item, int position, boolean isSelected)
    {
        // Selecting an item registers this adapter with AudioSyncNotifier for that row, which is
        // how onStateChanged is later called.
        listener.onScaleToggled((ScaleItem) item, isSelected);

        // keep this adapter in sync with the audio playback
        if (isSelected)
            AudioSyncNotifier.getInstance().setTarget(this, 0, position);
    }

    /**
     * Callbacks from the list. Click actions pass allowScroll true, while onDataLoaded passes
     * false.
     */
    public interface ScaleActionListener
    {
        /** Show the details of the selected scale. */
        void showScaleDetails (ScaleItem previewMode);

        /** Called when a scale is selected. */
        void onScaleSelected (ScaleItem selectedScale, boolean allowScroll);

        /** Called when the play state of a scale is toggled. */
        void onScaleToggled (ScaleItem selectedScale, boolean isSelected);

        /** Opens the scale editor. */
        void showScaleEditor (boolean isNewScale, ScaleItem editingScale);
    }

    /**
     * Holder for an unselected row; the whole row is clickable through the shared listener.
     */
    public static class ScaleNameViewHolder extends RecyclerView.ViewHolder
    {
        public final LabelButton scaleNameButton;

        public ScaleNameViewHolder (View itemView, ScaleListAdapter adapter)
        {
            super(itemView);
            this.scaleNameButton = itemView.findViewById(R.id.scale_name);
            itemView.setOnClickListener(adapter.clickListener);
        }
    }

    /**
     * Holder for the selected row, which carries the selection bar, the name, the details button
     * and the play button.
     */
    public static class SelectedScaleViewHolder extends RecyclerView.ViewHolder
    {
        public final ButtonLinearLayout itemLayout;
        public final TextView scaleNameView;
        public final IconButton detailsButton;
        public final IconButton4 playButton;

        public SelectedScaleViewHolder (View itemView, ScaleListAdapter adapter)
        {
            super(itemView);
            this.itemLayout    = itemView.findViewById(R.id.item_layout);
            this.scaleNameView = itemView.findViewById(R.id.scale_name);
            this.detailsButton = itemView.findViewById(R.id.details_icon);
            this.playButton    = itemView.findViewById(R.id.player_icon);

            // subscribe button callbacks manually to manage the button state
            itemLayout.setOnClickListener(adapter.clickListener);
            detailsButton.setOnClickListener(adapter.clickListener);
            playButton.setOnClickListener(adapter.clickListener);
        }
    }

    /**
     * Holder for the trailing edit row; taps go through the shared listener, which opens the
     * editor for the selected scale.
     */
    public static class EditButtonViewHolder extends RecyclerView.ViewHolder
    {
        public final LabelButton editButton;

        public EditButtonViewHolder (View itemView, ScaleListAdapter adapter)
        {
            super(itemView);
            this.editButton = itemView.findViewById(R.id.scale_list_edit_button);
            itemView.setOnClickListener(adapter.clickListener);
        }
    }
}
