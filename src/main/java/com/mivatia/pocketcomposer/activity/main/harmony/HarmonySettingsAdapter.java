package com.mivatia.pocketcomposer.activity.main.harmony;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chords.ChordNotes;
import app.composer.db.ComposerDatabase;
import app.composer.db.ImportBuffer;
import app.harmony.PrefsLoader;
import app.harmony.ScaleModelCompact;
import app.main.AppSettings;
import app.main.NavigationUtils;
import app.notes.NoteNames;
import selection.SelectionState;
import bravaro.BravaRoGenerator;
import data.scale.ScaleTables;
import text.buffer.TextBuffer;
import threads.Task;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.BraceletView;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

import java.lang.ref.WeakReference;

/**
 * Lists the scale assigned to each harmony function, with the scale
 * names loaded from the SQLite database.
 */
public class HarmonySettingsAdapter extends RecyclerView.Adapter {

	// The number of harmony functions to display.
	private static final int HARMONY_STYLE_SIZE = 10;
	/**
	 * Both arrays are indexed by position up to HARMONY_STYLE_SIZE, so each needs at least ten
	 * entries, as does the settings array.
	 */
	public final String[] functionNames;
	public final String[] summaries;
	public final TextBuffer builder;
	public final WeakReference<Context> contextRef;
	public PrefsLoader data;
	public final WeakReference<SelectionState> stateRef;
	public WeakReference<RecyclerView> recyclerRef;
	public SettingsHost host;
	// The worker that loads the scale names from the database to display in the interface.
	public Task loader = new Task() {
		@Override
		public void execute(Task context) {
			// Get the SQLite connection
			ImportBuffer importer =
				data.selection;
			ComposerDatabase db = ComposerDatabase.
				getInstance(contextRef.get());
			// The writable connection is opened once and kept on the shared database instance.
			if (db.database == null) {
				db.database = db.getWritableDatabase();
			}
			ScaleModelCompact[] scales = (ScaleModelCompact[])
				BravaRoGenerator.getInstance().settings;
			// Read the model at each position
			for (ScaleModelCompact scale : scales) {
				// A negative nameId means no stored scale, and that entry is left as it is.
				if (scale.nameId >= 0) {
					// language 0 reads the nameEN column, and any other value reads nameES.
					if (AppSettings.instance.language == 0) {
						importer.text.writeString("SELECT scale_name.Id, " +
							"scale_name.scale_code, scale_name.nameEN, " +
							"scale_name.interval_code FROM scale_name " +
							"WHERE scale_name.Id='", true);
					} else {
						importer.text.writeString("SELECT scale_name.Id, " +
							"scale_name.scale_code, scale_name.nameES, " +
							"scale_name.interval_code FROM scale_name " +
							"WHERE scale_name.Id='", true);
					}
					// The id characters are added after the opening quote, and the closing quote
					// and semicolon end the statement.
					NoteNames.format(scale.nameId, true);
					importer.text.writeChars(
						NoteNames.chars, 0, NoteNames.length, false);
					importer.text.writeString("';", false);
					String[] args = null;
					// Each scale gets its own query, and results are stored by harmonyFunction
					// rather than by loop order.
					Cursor sc = db.database.rawQueryWithFactory(null,
						importer.text.toString(), args, null, null);
					if (sc == null)
						continue;
					// Only the first returned row is used.
					sc.moveToFirst();
					// We get the first returned value and save it.
					scales[scale.harmonyFunction].nameId = sc.getInt(0);
					scales[scale.harmonyFunction].code = sc.getInt(1);
					scales[scale.harmonyFunction].name.writeString(sc.getString(2), true);
					scales[scale.harmonyFunction].intervalCode = sc.getInt(3);
					sc.close();
				}
			}
			// Posting this task to the recycler makes run() update the list on the UI thread after
			// all queries finish.
			RecyclerView recycler = recyclerRef.get();
			if (recycler != null) {
				recycler.post(this);
			}
		}

		@Override
		public void run() {
			// Display the new values.
			notifyDataSetChanged();
			SelectionState ref = stateRef.get();
			// Get the last scale selected.
			if (ref.selectedPosition == -1) {
				ref.selectedPosition = 0;
			}
			ref.selectedId = ((ScaleModelCompact[]) BravaRoGenerator.
				getInstance().settings)[ref.selectedPosition].nameId;
			LinearLayoutManager lm = (LinearLayoutManager)
				recyclerRef.get().getLayoutManager();
			// Scroll the recycler to the selected item that is being showed
			if (lm != null) {
				// Scrolls so the selected function is at the top of the list.
				lm.scrollToPositionWithOffset(ref.selectedPosition, 0);
			}
		}
	};

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View layout =
			LayoutInflater.from(contextRef.get()).
				inflate(R.layout.scale_settings_item, parent, false);
		return new SettingsViewHolder(layout, this);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		SettingsViewHolder viewHolder = (SettingsViewHolder) holder;
		ScaleModelCompact scale = ((ScaleModelCompact[]) BravaRoGenerator.getInstance().settings)[position];
		// Set the buttons and labels for each scale model in the list.
		viewHolder.replaceButton.setValue(position);
		viewHolder.functionButton.setTextString(
			functionNames[position], true, true);
		viewHolder.summaryView.setText(summaries[position]);
		viewHolder.bracelet.set(scale.code);
		// The tonality text is drawn into the shared builder with the global step, and the builder
		// is reused by every bind.
		ChordNotes.drawChordNotes(builder, ScaleTables.
			state.step, scale.intervalCode, true);
		viewHolder.scaleNameButton.setContent(scale.name, builder,
			position, true);
		viewHolder.functionButton.requestLayout();
		viewHolder.scaleNameButton.requestLayout();
	}

	@Override
	public int getItemCount() {
		return HARMONY_STYLE_SIZE;
	}

	/**
	 * View click listener on the recycler elements.
	 */
	public View.OnClickListener clickListener = view -> {
		if (host == null) {
			return;
		}
		// Only the replace button is wired to this listener.
		if (view.getId() == R.id.replace_btn) {
			final int position =
				((LabelButton) view).getValue();
			ScaleModelCompact scale = (((ScaleModelCompact[])
				BravaRoGenerator.getInstance().settings)[position]);
			SelectionState buffer = data.buffer;
			// Update the reference to use for scrolling to the selected item.
			buffer.selectedId = scale.nameId;
			buffer.selectedPosition = position;
			final MainActivity activity =
				(MainActivity) ((HarmonySettingsFragment) host).getActivity();
			if (activity != null) {
				Bundle args = new Bundle();
				// Marks a scale selection job
				args.putInt("s_l_job", 2);
				// The initial arguments
				args.putInt("s_pick_f_1", scale.filter1);
				args.putInt("s_pick_f_2", scale.filter2);
				// The position of the replaced scale to display.
				args.putInt("s_p_e_pos", position);
				// Pushed over this screen (no pop to the start), so the pick's navigateUp comes back here.
				activity.navController.navigate(R.id.action_harmonySettingsFragment_to_action_scale, args);
			}
		}
	};

	public HarmonySettingsAdapter(
		@NonNull Context context, @Nullable SettingsHost host,
		RecyclerView recyclerView, PrefsLoader harmonyData,
		SelectionState state) {
		final Resources resources = context.getResources();
		this.summaries = resources.getStringArray(R.array.harmony_function_scale_summary_entries);
		this.functionNames = resources.getStringArray(R.array.harmony_setting_function_entries);
		this.host = host;
		this.data = harmonyData;
		contextRef = new WeakReference<>(context);
		recyclerRef = new WeakReference<>(recyclerView);
		stateRef = new WeakReference<>(state);
		builder = new TextBuffer(16);
	}

	/**
	 * Host of the settings list.
	 */
	public interface SettingsHost {
	}

	/**
	 * Holds the views of a harmony function item.
	 */
	public static class SettingsViewHolder extends RecyclerView.ViewHolder {

		// The button showing the harmony function assigned to the selection.
		public final LabelButton functionButton;
		// The button to replace the scale used by this function.
		public final LabelButton replaceButton;
		// The scale infinity bracelet representation.
		public final BraceletView bracelet;
		// The button showing the current scale's name and tonality
		public final LabelButton scaleNameButton;
		// A brief summary about the function this scale selection is used for.
		public final TextView summaryView;

		public SettingsViewHolder(View layout, HarmonySettingsAdapter adapter) {
			super(layout);
			functionButton = layout.findViewById(R.id.harmony_function);
			summaryView = layout.findViewById(R.id.summary);
			bracelet = layout.findViewById(R.id.braceletView);
			scaleNameButton = layout.findViewById(R.id.scale_name);
			replaceButton = layout.findViewById(R.id.replace_btn);
			replaceButton.setOnClickListener(adapter.clickListener);
		}
	}
}
