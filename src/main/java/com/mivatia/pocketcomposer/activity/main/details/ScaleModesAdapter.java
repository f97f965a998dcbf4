/*
 * Lists the modes that share the current scale's mode_code, read from SQLite into reused
 * ScaleEntry objects, and binds each one as a row with a name, a label, a selected look and a play
 * icon. Two states in scaleData drive the rows: selectionState marks the chosen row and
 * previousSelectionState the playing row, both matched by scale id and given positions during
 * loading. Clicking a row selects and previews it, the details button retargets the owning
 * fragment and queues its reload, and the player button toggles playback. onStateChanged, the
 * AudioSyncNotifier callback, clears the play highlight, and partial rebinds carry the shared
 * payload so only the changed part of a row is redrawn.
 */
package com.mivatia.pocketcomposer.activity.main.details;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.IconCapitalLetter;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import java.util.List;
import java.util.Objects;

import app.audiopanel.PlayerParams;
import app.composer.db.ComposerDatabase;
import app.composer.db.ComposerModels;
import list.BaseListAdapter;
import list.ListItem;
import app.main.AppSettings;
import app.notes.NoteNames;
import app.scale.CursorHelper;
import app.scale.ScaleEntry;
import app.scale.ScaleSettings;
import app.model.SelectionPayload;
import data.scale.ScaleTables;
import text.buffer.GrowableList;
import text.buffer.TextBuffer;

public class ScaleModesAdapter extends BaseListAdapter implements AudioSyncNotifier.NotifyListener
{
	/**
	 * Every use casts this to ScaleDetailsFragment. When it is null, clicks and onDataLoaded do
	 * nothing.
	 */
	public final ScaleModesListener listener;

	public ScaleSettings scaleData;

	/**
	 * This one object is reused as the payload of this adapter's partial notifies. Its flags tell
	 * the payload bind which part of a row to refresh.
	 */
	public SelectionPayload selectionState = new SelectionPayload();

	public ScaleModesAdapter(Context context, ScaleModesListener listener, RecyclerView recyclerView,
			ScaleSettings scaleData)
	{
		// Row selection follows scaleData.selectionState, and the player highlight follows
		// scaleData.previousSelectionState.
		super(context, recyclerView, scaleData.selectionState, 12);

		this.listener = listener;
		this.scaleData = scaleData;
	}

	@Override
	public void onDataLoaded()
	{
		setLoading(false);
		ScaleModesAdapter.ScaleModesListener listener = this.listener;
		if (listener != null) {
			ScaleDetailsFragment fragment = (ScaleDetailsFragment)listener;
			// modeOrder indexes NoteNames.names directly, so it must lie within that table. The
			// first mode hides the set-as-first-mode button with INVISIBLE, which keeps its layout space.
			fragment.modeOrderButton.setTextString(NoteNames.names[fragment.scaleModel.noteSelector.scaleModel.modeOrder], true, true);
			if (fragment.scaleModel.noteSelector.scaleModel.modeOrder == 1) {
				fragment.setAsFirstModeButton.setVisibility(View.INVISIBLE);
			}
			else {
				fragment.setAsFirstModeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onStateChanged(int gate, int position)
	{
		// The player filter is cleared before the row is rebound with a player-changed payload, so
		// the partial bind re-reads previousSelectionState and only the icon changes.
		scaleData.previousSelectionState.reset();
		selectionState.setPlayerChanged();
		// Only the one row is rebound, through the payload path, so its text and label are not
		// rebuilt.
		notifyItemRangeChanged(position, 1, selectionState);
	}

	@Override
	public boolean areContentsTheSame(ListItem item1, ListItem item2)
	{
		ScaleEntry entry1 = (ScaleEntry) item1;
		ScaleEntry entry2 = (ScaleEntry) item2;
		return false;
	}
	
	@Override
	public void saveItem(ListItem item)
	{
		ScaleEntry entry = (ScaleEntry) item;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.scale_modes_recycler_item, viewGroup, false);
		ScaleModesAdapter.ScaleModeViewHolder holder = new ScaleModesAdapter.ScaleModeViewHolder(view, this);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holderP, int position)
	{
		// elements is read directly, so position must be below the loaded size. Slots beyond it
		// can hold entries from an earlier load.
		ScaleEntry entry = (ScaleEntry) items.elements[position];

		ScaleModesAdapter.ScaleModeViewHolder holder = (ScaleModesAdapter.ScaleModeViewHolder) holderP;
		// Selection is matched by scale id rather than by stored position, so a row stays correct
		// after a reload moves it.
		holder.itemLayout.setSelected(entry.scaleId == scaleData.selectionState.selectedId);
		// The row position is stored in the clickable views, and itemClickListener reads it back
		// from them.
		holder.itemLayout.setValue(position);
		holder.detailsButton.setValue(position);

		holder.nameView.setText(entry.notes);
		// Both branches set the icon explicitly because holders are recycled. Only the row whose
		// id matches the active player gets play state 1.
		if (scaleData.previousSelectionState.selectedId == entry.scaleId) {
			holder.playerIcon.setSelected(true);
			holder.playerIcon.setPlayState(1, position);
		}
		else {
			holder.playerIcon.setSelected(false);
			holder.playerIcon.setPlayState(0, position);
		}

		// noteCount is the value returned by CursorHelper in loadItems, and it must be a valid
		// index into NoteNames.names.
		holder.capitalLetterView.setModeLabel(NoteNames.names[entry.noteCount], 2, position, 0);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payload)
	{
		// An empty payload list asks for a full rebind.
		if (payload.isEmpty()) {
			onBindViewHolder(holder, position);
			return;
		}
		
		ScaleModesAdapter.ScaleModeViewHolder modeHolder = (ScaleModesAdapter.ScaleModeViewHolder) holder;
		ScaleEntry entry = (ScaleEntry) items.elements[position];

		// Only the first payload is read, and it must be a SelectionPayload. While
		// selectionChanged is set, the player icon is left untouched in this pass.
		SelectionPayload selection = (SelectionPayload) payload.get(0);
		if (selection.selectionChanged){
			modeHolder.itemLayout.setSelected(entry.scaleId == scaleData.selectionState.selectedId);
		}
		else if (selection.playerChanged){
			if (scaleData.previousSelectionState.selectedId == entry.scaleId) {
				modeHolder.playerIcon.setSelected(true);
				modeHolder.playerIcon.setPlayState(1, position);
			}
			else {
				modeHolder.playerIcon.setSelected(false);
				modeHolder.playerIcon.setPlayState(0, position);
			}
		}
	}

	public static class ScaleModeViewHolder extends RecyclerView.ViewHolder
	{
		public final ButtonLinearLayout itemLayout;
		public final TextView nameView;
		public final IconCapitalLetter capitalLetterView;
		public final IconButton detailsButton;
		public final IconButton4 playerIcon;

		public ScaleModeViewHolder(View itemView, ScaleModesAdapter adapter)
		{
			super(itemView);

			itemLayout = (ButtonLinearLayout) itemView.findViewById(R.id.item_layout);
			nameView = (TextView) itemView.findViewById(R.id.scale_name);
			detailsButton = (IconButton) itemView.findViewById(R.id.details);
			capitalLetterView = (IconCapitalLetter) itemView.findViewById(R.id.first_capital_letter_view);
			playerIcon = (IconButton4) itemView.findViewById(R.id.player_icon);

			// One listener serves all three views and tells them apart by view id.
			itemLayout.setOnClickListener(adapter.itemClickListener);
			detailsButton.setOnClickListener(adapter.itemClickListener);
			playerIcon.setOnClickListener(adapter.itemClickListener);
		}
	}

	public View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (ScaleModesAdapter.this.listener == null) {
				return;
			}
			int id = v.getId();
			
			if (id == R.id.item_layout) {
				int position = ((ButtonLinearLayout)v).getValue();
				// The flag is set on the shared payload before it is handed to selectItem.
				selectionState.setSelectionChanged();
						
				ScaleEntry entry = (ScaleEntry) selectItem(selectionState, position, false);
		
				// previewStep receives modeCode, which holds the row's interval_code column.
				// Scroll restoring is switched off first.
				if (entry != null){
					ScaleModesAdapter.ScaleModesListener listener = ScaleModesAdapter.this.listener;
					if (listener != null) {
						((ScaleDetailsFragment)listener).scrollContainer.restoreScroll = false;
						((ScaleDetailsFragment)listener).previewStep(entry.modeCode, false);
					}
				}
			}
			else if (id == R.id.details) {
				// The clicked row's scaleId becomes the fragment's nameId, and the fragment's
				// reloadTask is then queued.
				int position = ((IconButton)v).getValue();
				ScaleEntry entry = (ScaleEntry) items.get(position);
				int scaleId = entry.scaleId;
				((ScaleDetailsFragment)ScaleModesAdapter.this.listener).scaleModel.noteSelector.scaleModel.nameId = scaleId;
				AppConfig.getInstance().taskRunner.submitOrPost(((ScaleDetailsFragment) ScaleModesAdapter.this.listener).reloadTask, true);
			}
			else if (id == R.id.player_icon) {
				// The playerChanged flag steers the payload bind so that only the play icon is
				// refreshed.
				selectionState.setPlayerChanged();
				togglePlayer(v, selectionState, scaleData.previousSelectionState);
			}
		}
	};

	@Override
	public void loadItems(GrowableList list)
	{
		ComposerModels composerModels = scaleData.noteSelector;
		ComposerDatabase composerDatabase = ComposerDatabase.getInstance(context);
		ScaleSettings scaleData = this.scaleData;
		// Throws NullPointerException before the database is touched when noteSelector is null.
		Objects.requireNonNull(composerModels);

		// The singleton keeps one database handle, opened writable on first use and reused after
		// that.
		if (composerDatabase.database == null) {
			composerDatabase.database = composerDatabase.getWritableDatabase();
		}

		TextBuffer buffer = new TextBuffer(100);
		// language 0 selects the nameEN column and any other value selects nameES; the rest
		// of the query is the same. mode_code is appended as a decimal integer, and rows come back
		// ordered by mode_order.
		if (AppSettings.instance.language == 0) {
			buffer.writeStrings(
							true,
							"SELECT scale_name.id,"
							+ "scale_name.scale_code,"
							+ " scale_name.interval_code," 
							+ "scale_name.nameEN,"
							+ "scale_name.mode_order"
							+ " FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code"
							+ " WHERE main_name = 1"
							+ " and mode_code = ",
							String.valueOf(composerModels.scaleModel.modeCode),
							" order by mode_order;"
							);
		}
		else {
			buffer.writeStrings(true,
							"SELECT scale_name.id,"
							+ "scale_name.scale_code,"
							+ " scale_name.interval_code," 
							+ "scale_name.nameES,"
							+ "scale_name.mode_order"
							+ " FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code"
							+ " WHERE main_name = 1"
							+ " and mode_code = ",
							String.valueOf(composerModels.scaleModel.modeCode),
							" order by mode_order;"
							);
		}
		
		// No selection arguments are bound because the mode code is already written into the SQL
		// as a number.
		Cursor cursor = composerDatabase.database.rawQueryWithFactory(null, buffer.toString(), null, null, null);
			
		// The size restarts at 0 but the objects stay, so earlier ScaleEntry instances are
		// overwritten in place. elements must already have a slot for each returned row, because
		// nothing here grows it.
		list.size = 0;
		
		// Both positions stay at -1 unless a row's id matches the stored selectedId. Example: if
		// the player's id arrives as the third row, its position becomes 2.
		scaleData.selectionState.selectedPosition = -1;
		scaleData.previousSelectionState.selectedPosition = -1;
		
		int count = 0;
		while (cursor.moveToNext())
		{
			Object[] items = list.elements;
			if (items[list.size] == null) {
				items[list.size] = new ScaleEntry();
			}
			ScaleEntry entry = (ScaleEntry) list.elements[list.size++];
			if (entry == null) {
				return;
			}
			
			// Columns map by index: 0 (id) to scaleId, 1 (scale_code) to nameId, 2 (interval_code)
			// to modeCode. Columns 3 (name) and 4 (mode_order) go to CursorHelper, whose returned
			// int becomes noteCount.
			int key = cursor.getInt(0);
			entry.scaleId = key;
			
			if (key == scaleData.selectionState.selectedId) {
				scaleData.selectionState.selectedPosition = count;
			}
			if (key == scaleData.previousSelectionState.selectedId) {
				scaleData.previousSelectionState.selectedPosition = count;
			}
			// count is increased once per row after the id checks, so it equals the entry's index
			// in the list.
			count++;
			entry.nameId = cursor.getInt(1);
			entry.modeCode = cursor.getInt(2);
			entry.noteCount = CursorHelper.readStringAndInt(cursor, 3, entry.notes, true, 4);
		}
		cursor.close();
	}

	public interface ScaleModesListener
	{
	}

	@Override
	public void onItemToggled(ListItem item, int position, boolean play)
	{
		ScaleEntry entry = (ScaleEntry) item;
		
		// The owner must be a ScaleDetailsFragment, and playback starts or stops only while it is
		// attached to a MainActivity.
		ScaleDetailsFragment fragment = (ScaleDetailsFragment) this.listener;
		MainActivity activity = (MainActivity) fragment.getActivity();
		if (activity != null) {
			fragment.scrollContainer.restoreScroll = false;

			if (!play) {
				AudioEngine.stop();
			}
			else {
				// The shared PlayerParams are reconfigured in place with the instrument
				// controller, the entry's nameId (its scale_code), ScaleTables.state.step and the
				// octave setting.
				PlayerParams sequenceParams = AudioEngine.getPlayerParams();
				sequenceParams.configure(activity.instrumentController,
								  entry.nameId,
								  ScaleTables.state.step,
								  AppSettings.instance.octave
								  );

				AudioEngine.playSequence(sequenceParams);
			}
		}
		
		if (play) {
			// Only starting playback registers this adapter and the row position with the
			// notifier.
			AudioSyncNotifier.getInstance().setTarget(this, 0, position);
		}

	}

}
