/*
 * Hosts the style creator editor: it loads shared TrackState settings from the default
 * SharedPreferences, wires the views to report back to this activity, and turns button, list and
 * slider events into edits on the blocks of the current CreatorStyle. Most edit commands act on
 * the blocks whose flags have bit value 2 set, redraw the StyleCreatorView and then call
 * onStepsChanged. That call restarts playback while appState.locked is set and marks the library
 * unsaved through appState.enabled. Saving, opening and importing go through activity-result
 * launchers whose callbacks hand paths or file descriptors to CreatorLibraryManager tasks. onStop
 * stops audio and writes the same preference keys back.
 */
package com.mivatia.pocketcomposer.activity.creator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.PreferenceManager;

import app.audiopanel.AudioPanelDialog;
import androidx.appcompat.app.AppCompatActivity;
import text.buffer.TrackingTextBuffer;
import app.bravaro.PackedChordData;
import app.dialog.ActionDialog;
import app.dialog.InfoDialog;
import app.dialog.ListDialog;
import app.dialog.TextInputDialog;
import app.dialog.YesNoDialog;
import grid.GridConfig;
import app.io.ProjectDirectories;
import listmodel.ListAdapter;
import listmodel.ListItem;
import app.cyrorio.ItemList;
import app.cyrorio.PresetNames;
import app.cyrorio.TimedItem;
import app.notes.NoteNames;
import style.persist.StyleChangeListener;
import app.main.AppSettings;
import app.sheet.OffsetListener;
import app.sheet.SheetStateListener;
import app.creator.style.ChildItem;
import app.creator.style.ChildItemList;
import app.creator.style.CreatorStyle;
import app.creator.style.TrackState;
import threads.Task;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.editor.EditorFragment;
import com.mivatia.pocketcomposer.activity.main.librarymanager.CreatorLibraryManager;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.drummachine.DrumBuilderLayout;
import com.mivatia.pocketcomposer.widget.layout.ExpandableCoordinatorLayout2;
import com.mivatia.pocketcomposer.widget.layout.OptionCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableChildrenLayout;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableIcon;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.slider.SliderView;
import com.mivatia.pocketcomposer.widget.slider.circularslider.AbstractCircularSlider;
import com.mivatia.pocketcomposer.widget.stylecreatormachine.StyleCreatorView;

import java.io.IOException;

/**
 * All of the listener interfaces are implemented by this one instance, and onCreate registers it
 * with the views. Editor settings that must outlive the activity are kept in the process-wide
 * TrackState.shared rather than in fields of this class.
 */
public class ActivityCreator extends AppCompatActivity implements View.OnClickListener,
		SliderView.SliderChangeListener, AbstractCircularSlider.ChangeListener, SheetStateListener,
		OffsetListener, ListViewBase.ListViewListener, AudioPanelDialog.VolumeIconListener,
		DrumBuilderLayout.DrumBuilderListener, CreatorLibraryView.CreatorLibraryListener,
		StyleChangeListener, ListDialog.Callback {

	public HorizontalListView styleManagerMenuList;
	public ListViewBase optionList;
	public ExpandableCoordinatorLayout2 contentView;
	public ExpandableChildrenLayout styleManagerLayout;
	public ExpandableIcon styleManagerIcon;
	public AudioPanelDialog audioSettingsDialog;
	public IconButton4 playerIcon;
	public LabelButton applyVelocityVariationButton;
	public LabelButton applyStrumButton;
	public IconButton4 audioSettingIcon;
	public ListViewBase styleBeatsList;
	public ListViewBase styleBeatsDivisionList;
	public HorizontalListView outputInstrumentList;
	public HorizontalListView channelIndexList;
	public HorizontalListView chordStyleVersionList;
	public HorizontalListView chordStyleVersion2List;
	public LabelButton importNoteMapButton;
	public LabelButton importTimeSignatureButton;
	public LabelButton importChannelButton;
	public CreatorLibraryView libraryView;
	public StyleCreatorView styleCreatorView;
	public OptionCoordinatorLayout optionCoordinatorLayout;

	public CreatorLibraryManager libraryManager;
	public TrackState appState;
	/**
	 * This is a scratch buffer reused by playbackTask. Each block takes three long slots (params,
	 * levelsA, levelsB), and the buffer is grown on every run to three slots per block before
	 * packing starts.
	 */
	public style.persist.ItemList noteBuffer = new style.persist.ItemList(80, 1);
	/**
	 * midiChannelEntries and midiDurationEntries are loaded from resources in onCreate.
	 * appState.maxLevel and appState.hoverIndex index into them, both for the button labels and
	 * for the list dialogs.
	 */
	public String[] midiChannelEntries;
	public String[] midiDurationEntries;

	/**
	 * beatDivisionValues is indexed by the position picked in style_beats_division_list. The
	 * chosen value becomes beatQuantize, which divides the 96 ticks of a beat into grid steps; a
	 * value of 4 gives steps of 24 ticks.
	 */
	public int[] beatDivisionValues;
	/**
	 * These four slider values are plain instance fields. They are not part of TrackState or of
	 * the saved preferences, so every new activity instance starts at 20, 0, 0 and 90.
	 */
	public int deltaVelocity = 20;
	public int strummingAmount = 0;
	public int strummingTension = 0;
	public int startVelocity = 90;

	/**
	 * The multiplicator_list position indexes this array, so that list must offer no more than
	 * these eight positions.
	 */
	public final float[] multiplierValues = new float[] {
			0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 4.0f
	};

	/**
	 * Receives the result of the FileExplorerActivity started by saveLibrary and openLibrary.
	 * Result code 1 saves the library to the chosen directory, and code 2 schedules a load from
	 * it.
	 */
	public final ActivityResultLauncher<Intent> libraryOpenLauncher = registerForActivityResult(new MainActivity.ResultContract(), new ActivityResultCallback() {
		@Override
		public void onActivityResult(Object result) {
			MainActivity.ActivityResult activityResult = (MainActivity.ActivityResult) result;

			if(activityResult == null) {
				Log.d(getClass().getCanonicalName(), "There was an error receiving the result");

			} else {
				Intent intent = activityResult.intent;
				// When the intent is missing, the code is forced to 0, so neither branch runs and
				// getIntExtra is never called on null.
				int code = intent == null ? 0 : activityResult.code;

				if(code == 1) {
					// If the result does not carry file_r_id, the fallback is appState.offset, the
					// same value saveLibrary and openLibrary put into the request.
					int fileRId = intent.getIntExtra("file_r_id", appState.offset);
					TrackingTextBuffer directories = ProjectDirectories.getInstance(ActivityCreator.this).getDirectory(fileRId);

					CreatorLibraryManager manager = libraryManager;
					Task saveTask = manager.saveTask;
					// The path is read out with toString before undo() is called on the buffer, so
					// the task payload is a String taken before that call. state is set to 1
					// before the task is submitted, the same order the main menu save uses.
					saveTask.payload = directories.toString();
					saveTask.state = 1;
					AppConfig.getInstance().taskRunner.submitOrPost(manager.saveTask, true);
					directories.undo();
					// appState.enabled acts as the unsaved-changes flag. onStepsChanged sets it,
					// and the open-library and close-style-manager menu entries check it before
					// prompting.
					appState.enabled = false;

				} else if(code == 2) {
					int fileRId = intent.getIntExtra("file_r_id", appState.offset);
					TrackingTextBuffer data = ProjectDirectories.getInstance(ActivityCreator.this).getDirectory(fileRId);

					libraryManager.scheduleLoad(data.toString());
					data.undo();
				}
			}
		}
	});

	/**
	 * Receives the document chosen through launchFilePicker. The Uri is opened read-only and the
	 * descriptor goes straight to scheduleLoad; an IOException, which includes a file that cannot
	 * be found, shows a long error toast.
	 */
	public final ActivityResultLauncher<Intent> externalFileLauncher = registerForActivityResult(new MainActivity.ResultContract(), new ActivityResultCallback() {
		@Override
		public void onActivityResult(Object result) {
			MainActivity.ActivityResult activityResult = (MainActivity.ActivityResult) result;

			if(activityResult == null) {
				Log.d(getClass().getCanonicalName(), "There was an error receiving the result");

			} else {
				Intent intent = activityResult.intent;

				if(intent != null) {
					Uri uri = intent.getData();

					try {
						ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
						libraryManager.scheduleLoad(pfd);

					} catch(IOException e) {
						e.printStackTrace();
						Toast.makeText(ActivityCreator.this,
								getResources().getString(R.string.open_external_file_error),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	});

	/**
	 * Receives the MIDI document chosen through launchMidiPicker. Unlike the external-file path, a
	 * failure to open it only prints the stack trace and shows no message.
	 */
	public final ActivityResultLauncher<Intent> midiImportLauncher = registerForActivityResult(new MainActivity.ResultContract(), new ActivityResultCallback() {
		@Override
		public void onActivityResult(Object result) {
			MainActivity.ActivityResult activityResult = (MainActivity.ActivityResult) result;

			if(activityResult == null) {
				Log.d(getClass().getCanonicalName(), "There was an error receiving the result");

			} else {
				Intent intent = activityResult.intent;

				if(intent != null) {
					Uri uri = intent.getData();

					try {
						ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
						CreatorLibraryManager manager = libraryManager;
						// The descriptor goes to importTask without being closed here. The task is
						// then queued.
						manager.importTask.payload = pfd;
						AppConfig.getInstance().taskRunner.submitOrPost(manager.importTask, true);

					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	});

	/**
	 * Circular slider movements are ignored by this activity. Only SliderView changes, handled in
	 * onValueChangeFinished, update the strum and velocity settings.
	 */
	@Override
	public void onValueChanged(AbstractCircularSlider slider, int position) {

	}

	@Override
	public void onStopTracking(AbstractCircularSlider slider, int position) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A single TrackState is created once per process and reused. Because of this, the editor
		// state and library survive when the activity is recreated.
		if(TrackState.shared == null) {
			TrackState.shared = new TrackState();
		}

		appState = TrackState.shared;

		TrackState state = appState;
		// Each key read here matches a put in onStop. The current TrackState values serve as
		// defaults, so a first run keeps them, except modify_from_current, which defaults to true.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		GridConfig config = state.state;
		config.timeSignatureNumerator = preferences.getInt("c_style_beat", config.timeSignatureNumerator);
		state.offset = preferences.getInt("c_opt_ch", state.offset);
		state.childList = preferences.getInt("c_inst", state.childList);
		config.beatQuantize = preferences.getInt("c_style_b_div", config.beatQuantize);
		config.beatQuantizeIndex = preferences.getInt("c_style_b_div_ind", config.beatQuantizeIndex);
		state.visible = preferences.getBoolean("modify_from_current", true);
		state.focusIndex = preferences.getInt("c_imp_map", state.focusIndex);
		state.hoverIndex = preferences.getInt("c_midi_t_sig", state.hoverIndex);
		state.maxLevel = preferences.getInt("c_midi_i_ch", state.maxLevel);
		state.depth = preferences.getInt("c_CHILDREN_Exp", state.depth);
		state.mode = preferences.getInt("c_gen_pa_sec", state.mode);

		// The layout is inflated only after the state is restored, because the view setup below
		// reads appState to pick initial selections and labels.
		setContentView(R.layout.activity_creator);

		styleCreatorView = (StyleCreatorView) findViewById(R.id.style_creator_view);
		styleCreatorView.setDelegate(appState.state);
		styleCreatorView.listener = this;

		IconButton closeButton = (IconButton) findViewById(R.id.back);
		styleManagerLayout = (ExpandableChildrenLayout) findViewById(R.id.style_manager_layout);
		playerIcon = (IconButton4) findViewById(R.id.player_icon);
		applyVelocityVariationButton = (LabelButton) findViewById(R.id.apply_velocity_variation);
		applyStrumButton = (LabelButton) findViewById(R.id.apply_strum);
		audioSettingIcon = (IconButton4) findViewById(R.id.audio_setting_icon);
		styleManagerIcon = (ExpandableIcon) findViewById(R.id.style_manager_icon);
		contentView = (ExpandableCoordinatorLayout2) findViewById(R.id.content_view);
		contentView.setVisibility(View.VISIBLE);
		optionList = (ListViewBase) findViewById(R.id.option_list);
		libraryView = (CreatorLibraryView) findViewById(R.id.library_view);
		libraryView.setListener(this);
		importNoteMapButton = (LabelButton) findViewById(R.id.import_midi_note_map);
		importTimeSignatureButton = (LabelButton) findViewById(R.id.import_midi_time_signature);
		importChannelButton = (LabelButton) findViewById(R.id.import_midi_channel);

		importNoteMapButton.setOnClickListener(this);
		// The stored focusIndex is used directly as an index into presetNames. The same holds for
		// hoverIndex and maxLevel with the two resource arrays below, so stored values must stay
		// within those arrays.
		importNoteMapButton.setTextString(PresetNames.presetNames[appState.focusIndex], true, true);

		Resources res = getResources();
		importTimeSignatureButton.setOnClickListener(this);
		midiDurationEntries = res.getStringArray(R.array.import_midi_duration);
		importTimeSignatureButton.setTextString(midiDurationEntries[appState.hoverIndex], true, true);
		importTimeSignatureButton.requestLayout();

		importChannelButton.setOnClickListener(this);
		midiChannelEntries = res.getStringArray(R.array.import_midi_channel_entries);
		importChannelButton.setTextString(midiChannelEntries[appState.maxLevel], true, true);
		importChannelButton.requestLayout();

		((ListViewBase) findViewById(R.id.multiplicator_list)).setListViewListener(this);

		styleManagerMenuList = (HorizontalListView) findViewById(R.id.style_manager_menu_list);
		((HorizontalListView) findViewById(R.id.main_menu_list)).setListViewListener(this);

		channelIndexList = (HorizontalListView) findViewById(R.id.channel_index);
		channelIndexList.setSelectedPosition(appState.offset, true);
		channelIndexList.setListViewListener(this);

		outputInstrumentList = (HorizontalListView) findViewById(R.id.output_instrument);
		outputInstrumentList.setSelectedPosition(appState.childList, true);
		outputInstrumentList.setListViewListener(this);

		chordStyleVersionList = (HorizontalListView) findViewById(R.id.chord_style_version);
		chordStyleVersionList.scrollTo2(0, 1);
		chordStyleVersionList.setListViewListener(this);

		chordStyleVersion2List = (HorizontalListView) findViewById(R.id.chord_style_version2);
		chordStyleVersion2List.scrollTo2(0, 1);
		chordStyleVersion2List.setListViewListener(this);

		contentView.expandChild(styleManagerLayout);
		optionCoordinatorLayout = (OptionCoordinatorLayout) findViewById(R.id.option_coordinator_layout);

		((IconButton) findViewById(R.id.move_up)).setOnClickListener(this);
		((IconButton) findViewById(R.id.add_for_strumming)).setOnClickListener(this);
		((IconButton) findViewById(R.id.move_down)).setOnClickListener(this);
		((IconButton) findViewById(R.id.move_right)).setOnClickListener(this);
		((IconButton) findViewById(R.id.grow)).setOnClickListener(this);
		((IconButton) findViewById(R.id.duplicate)).setOnClickListener(this);
		((IconButton) findViewById(R.id.shrink)).setOnClickListener(this);
		((IconButton) findViewById(R.id.velocity_up)).setOnClickListener(this);
		((IconButton) findViewById(R.id.velocity_down)).setOnClickListener(this);
		((IconButton) findViewById(R.id.passing_note_up)).setOnClickListener(this);
		((IconButton) findViewById(R.id.passing_note_down)).setOnClickListener(this);
		((IconButton) findViewById(R.id.move_left)).setOnClickListener(this);
		((IconButton) findViewById(R.id.octave_down)).setOnClickListener(this);
		((IconButton) findViewById(R.id.octave_up)).setOnClickListener(this);
		((IconButton) findViewById(R.id.activate_all)).setOnClickListener(this);
		((IconButton) findViewById(R.id.quantize_start)).setOnClickListener(this);
		((IconButton) findViewById(R.id.remove_notes)).setOnClickListener(this);

		// The button's selected state mirrors appState.visible, and the onClick branch for this id
		// toggles both the field and the view's modify mode.
		IconButton modifyFromCurrent = ((IconButton) findViewById(R.id.modify_from_current));
		modifyFromCurrent.setOnClickListener(this);
		modifyFromCurrent.setSelected(appState.visible);

		// The sliders start from the field defaults, not from preferences, because these four
		// values are never saved.
		SliderView sliderView = (SliderView) findViewById(R.id.sound_strumming);
		sliderView.setSliderChangeListener(this);
		sliderView.setValue(strummingAmount);

		SliderView tensionSliderView = (SliderView) findViewById(R.id.strumming_tension);
		tensionSliderView.setSliderChangeListener(this);
		tensionSliderView.setValue(strummingTension);

		SliderView deltaVelocityView = (SliderView) findViewById(R.id.sound_delta_velocity);
		deltaVelocityView.setSliderChangeListener(this);
		deltaVelocityView.setValue(deltaVelocity);

		SliderView startVelocityView = (SliderView) findViewById(R.id.start_velocity);
		startVelocityView.setSliderChangeListener(this);
		startVelocityView.setValue(startVelocity);

		optionList.setListViewListener(this);
		optionList.scrollTo2(0, 1);
		styleBeatsList = (ListViewBase) findViewById(R.id.style_beats_list);
		styleBeatsDivisionList = (ListViewBase) findViewById(R.id.style_beats_division_list);
		beatDivisionValues = getResources().getIntArray(R.array.beat_division_values_entries);
		// Beat counts are one-based while list positions are zero-based, so a numerator of 4
		// selects position 3. onItemSelected adds 1 back when reading the position.
		styleBeatsList.setSelectedPosition(appState.state.timeSignatureNumerator - 1, true);
		styleBeatsList.setListViewListener(this);
		styleBeatsDivisionList.setListViewListener(this);
		// The division list is restored from the stored index, not from the beatQuantize value, so
		// the index and the value must be saved together, as onStop does.
		styleBeatsDivisionList.setSelectedPosition(appState.state.beatQuantizeIndex, true);
		((ListViewBase) findViewById(R.id.style_normalize_list)).setListViewListener(this);
		((ListViewBase) findViewById(R.id.style_limit_list)).setListViewListener(this);

		// appState.dirty is set by openStyleManager and cleared by stopPlayback. When it is set, a
		// recreated activity reopens the editor and shows the current style with that style's own
		// grid settings.
		if(appState.dirty) {
			restoreEditor();
			ItemList list = appState.library;

			if(list.visibleCount > -1) {
				CreatorStyle style = (CreatorStyle) list.currentItem();

				if(style != null) {
					GridConfig grid = appState.state;
					// The current style's grid values are copied into the shared GridConfig before
					// showStyle, because showStyle itself only swaps the block list and resets the
					// view.
					grid.beatQuantize = style.beatQuantize;
					grid.beatQuantizeIndex = style.beatQuantizeIndex;
					grid.timeSignatureNumerator = style.timeSignatureNumerator;

					showStyle(style);
					// The icon and the view's playing state are restored from appState.locked, so
					// playback that was running before recreation still shows as running.
					playerIcon.setIcon(appState.locked ? 1 : 0, false);
					styleCreatorView.setPlaying(appState.locked);
				}
			}
		}

		styleManagerMenuList.setListViewListener(this);

		styleManagerIcon.setOnClickListener(this);
		updateMenuState(appState.library.selectedCount > 0);

		// appState.depth comes from the c_CHILDREN_Exp preference. Any positive value shows the
		// expanded icon, which matches what onExpanded sets.
		if(appState.depth > 0) {
			styleManagerIcon.setActiveIcon(1);
			styleManagerIcon.setSelected(true);

		} else {
			styleManagerIcon.setActiveIcon(0);
			styleManagerIcon.setSelected(false);
		}

		playerIcon.setOnClickListener(this);
		applyVelocityVariationButton.setOnClickListener(this);
		applyStrumButton.setOnClickListener(this);
		audioSettingIcon.setOnClickListener(this);
		audioSettingIcon.setActiveIcon(AudioEngine.getVolumeIcon());
		contentView.setOffsetListener(this);
		closeButton.setOnClickListener(this);
		// The library manager is created at the end of onCreate. The result callbacks and menu
		// actions above dereference it when they run.
		libraryManager = new CreatorLibraryManager(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AudioEngine.stop();
		// On stop, anchor returns to -1, the playing state and icon are cleared, and locked is
		// reset, so onStepsChanged no longer restarts playback after the activity comes back.
		appState.anchor = -1;
		styleCreatorView.setPlaying(false);
		playerIcon.setSelected(false);
		AudioEngine.stop();
		appState.locked = false;
		playerIcon.setIcon(0, true);
		// These keys mirror the reads in onCreate. apply() writes asynchronously and does not
		// block onStop.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		TrackState state = appState;
		editor.putInt("c_style_beat", state.state.timeSignatureNumerator);
		editor.putInt("c_style_b_div", state.state.beatQuantize);
		editor.putInt("c_style_b_div_ind", state.state.beatQuantizeIndex);
		editor.putInt("c_opt_ch", state.offset);
		editor.putInt("c_inst", state.childList);
		editor.putInt("c_imp_map", state.focusIndex);
		editor.putInt("c_midi_t_sig", state.hoverIndex);
		editor.putInt("c_midi_i_ch", state.maxLevel);
		editor.putInt("c_gen_pa_sec", state.mode);
		editor.putInt("c_CHILDREN_Exp", state.depth);
		editor.putBoolean("modify_from_current", state.visible);
		editor.apply();
	}

	/**
	 * Menu item 6 gets argument 0 when styles are selected and 2 otherwise. Item 7 gets 0 when
	 * appState.children.open is set and 2 otherwise, whatever the selection. Cases 4 to 7 of the
	 * style manager menu use the same pairs.
	 */
	public void updateMenuState(boolean librarySet) {

		if(librarySet) {
			styleManagerMenuList.scrollByDelta(6, 0);

			if(appState.children.open) {
				styleManagerMenuList.scrollByDelta(7, 0);

			} else {
				styleManagerMenuList.scrollByDelta(7, 2);
			}

		} else {
			styleManagerMenuList.scrollByDelta(6, 2);

			if(appState.children.open) {
				styleManagerMenuList.scrollByDelta(7, 0);

			} else {
				styleManagerMenuList.scrollByDelta(7, 2);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Brings the editor back after a load or a recreation. It reloads the library selection, shows
	 * the panels and loads the current style; loadStyle ignores a null style.
	 */
	public void restoreEditor() {
		libraryView.reloadSelection();

		contentView.setVisibility(View.VISIBLE);
		contentView.expandChild(styleManagerLayout);
		styleCreatorView.setVisibility(View.VISIBLE);
		loadStyle((CreatorStyle) appState.library.currentItem());
	}

	@Override
	public void onStateChanged(int type, View view, int scrollPosition, boolean horizontal) {

	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Each block-editing branch first sorts the list when
		// sortMode is 0, changes only the blocks with flag bit 2, and then redraws and calls
		// onStepsChanged so that playback and the unsaved flag follow the edit.
		int id = v.getId();
		StyleCreatorView creator;
		ChildItemList blocks;
		int i;
		ChildItem block;
		int dur;
		int muzLen;
		int cPos;

		if(id == R.id.open_library) {
			openLibrary();

		} else if(id == R.id.back) {
			this.finish();

		} else if(id == R.id.import_midi) {
			launchMidiPicker(null);

		} else if(id == R.id.octave_down) {
			// Each selected block's B level for the list's defaultLevel drops by one.
			// isModifyFromCurrent is passed along so that the view's modify mode governs how
			// setLevelB applies the change.
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					int level = block.getLevelB(creator.blocks.defaultLevel) - 1;
					block.setLevelB(creator.blocks.defaultLevel, level, creator.isModifyFromCurrent);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.activate_all) {
			// This branch only sorts and redraws. It does not call onStepsChanged, so it neither
			// restarts playback nor marks the library unsaved.
			creator = styleCreatorView;
			blocks = creator.blocks;
			blocks.ensureSorted();
			creator.postInvalidateOnAnimation();

		} else if(id == R.id.quantize_start) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			// dur is one grid step in ticks and muzLen is the bar length at 96 ticks per beat.
			// With beatQuantize 4, dur is 24: a start of 37 floors to 24 with a remainder of 13,
			// which is more than 12, so it moves to 48 as long as 37+24 is below muzLen. A start
			// of 36 stays at 24, because a remainder of exactly half a step rounds down.
			dur = (int) (96.0f / creator.settings.beatQuantize);
			muzLen = creator.settings.timeSignatureNumerator * 96;

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					cPos = (block.getStart() / dur) * dur;

					if(block.getStart() - cPos > (dur >> 1) &&
							(block.getStart() + dur) < muzLen) {
						cPos += dur;
					}
					block.setStart(cPos);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.modify_from_current) {
			appState.visible = !appState.visible;
			styleCreatorView.setModifyFromCurrent(appState.visible);
			v.setSelected(appState.visible);

		} else if(id == R.id.octave_up) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					int level = block.getLevelB(creator.blocks.defaultLevel) + 1;
					block.setLevelB(creator.blocks.defaultLevel, level, creator.isModifyFromCurrent);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.remove_notes) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					// Setting flags to exactly 1 drops the selection bit. sortByKey then reorders
					// the list with the changed flags.
					block.flags = 1;
				}
			}
			creator.blocks.sortByKey();
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.move_down) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					int level = block.getLevelA(creator.blocks.defaultLevel) - 1;

					// The A level is floored at 0, so moving down from the bottom row leaves the
					// block there.
					if(level < 0) {
						level = 0;
					}
					block.setLevelA(creator.blocks.defaultLevel, level, creator.isModifyFromCurrent);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.move_up) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					int level = block.getLevelA(creator.blocks.defaultLevel) + 1;

					// Moving up past 14 wraps to 0 rather than stopping: a block at level 14 goes
					// to 15 and is then stored as 0.
					if(level > 14) {
						level = 0;
					}
					block.setLevelA(creator.blocks.defaultLevel, level, creator.isModifyFromCurrent);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.add_for_strumming) {
			// Builds a fresh list with one block per row (the row count is the current
			// defaultLevel), gives each block a staggered start and a velocity ramp, and then adds
			// copies of them to the view's list.
			creator = styleCreatorView;
			int duration = strummingAmount;
			int sHrz = strummingTension;
			int vel = startVelocity;
			int velStep = deltaVelocity;

			int levels = (int) creator.blocks.defaultLevel;
			blocks = new ChildItemList(levels);

			int maxX = (int) creator.settings.timeSignatureNumerator * 96;
			float halfI = (float) sHrz * 0.25f;
			float incr = halfI / (float) (levels - 1);
			float initI = Math.max(halfI, 0);
			int iStart = 0;
			float delta = creator.holder.anchor;
			// Integer division sets the velocity step: velStep 20 over 4 rows gives 5, so rows get
			// 90, 85, 80 and 75 with a start velocity of 90. A negative velStep starts velAim at
			// its magnitude and lowers it, so -20 gives 70, 75, 80 and 85.
			int velocityIncr = velStep / levels;
			int velAim;

			if(velStep > 0) {
				velAim = 0;

			} else {
				velAim = Math.abs(velStep);
			}

			for(i = 0; i < levels; i++) {
				// obtain hands out a block, and the caller raises inUse afterwards, the same
				// pattern used with obtainCopy below.
				block = blocks.obtain(i + 1, 100, (int) delta,
						96 / creator.settings.beatQuantize, true);

				blocks.inUse += 1;
				float iidx = initI - (i - iStart) * incr + delta;
				// The offset scales with the strum amount in thousandths and then adds the whole
				// part of iidx. With tension 8 and 5 rows, iidx runs 2, 1.5, 1, 0.5 and 0; at
				// amount 0 the starts are 2, 1, 1, 0 and 0.
				int duration2 = (int) ((float) duration / 1000f * iidx + (int) iidx);

				if(duration2 < 0) {
					duration2 = 0;
				}

				int pos = duration2 + block.getDuration();

				// When a block would run past the bar end (numerator times 96), its start is
				// pulled back so that it ends exactly at maxX.
				if(pos > maxX) {
					duration2 = maxX - block.getDuration();
				}

				block.setStart(duration2);

				int velocityBlock = vel - velAim;
				velAim += velocityIncr;

				if(velocityBlock < 0){
					velocityBlock = 0;
				}

				if(velocityBlock > 127){
					velocityBlock = 127;
				}
				block.setVelocity(velocityBlock);
			}

			blocks.sortByKey();

			for(i = 0; i < blocks.inUse; i++) {
				block = (ChildItem) blocks.elements[i];

				// Each copy is marked with flags 2, so the next command acts on the new strum
				// blocks together with any blocks that were already selected.
				ChildItem cpf = (ChildItem) creator.blocks.obtainCopy(block);
				creator.blocks.inUse += 1;
				cpf.flags = 2;
			}
			creator.blocks.sortByKey();
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.move_right) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			// Shifts selected blocks one grid step later. If the end would pass the bar, the start
			// is pinned so the block ends at muzLen: in a 4-beat bar (384) with dur 24, a block at
			// 360 lasting 24 stays at 360.
			dur = 96 / creator.settings.beatQuantize;
			muzLen = creator.settings.timeSignatureNumerator * 96;

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					cPos = block.getStart() + dur;
					int pos = block.getDuration() + cPos;

					if(pos > muzLen) {
						cPos = muzLen - block.getDuration();
					}
					block.setStart(cPos);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.move_left) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			// Starts are floored at 0, so blocks already at the beginning do not move.
			dur = 96 / creator.settings.beatQuantize;

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					cPos = block.getStart() - dur;

					if(cPos < 0) {
						cPos = 0;
					}
					block.setStart(cPos);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.grow) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			muzLen = creator.settings.timeSignatureNumerator * 96;
			dur = 96 / creator.settings.beatQuantize;

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					// Lengthens each selected block by one grid step, trimmed so that it does not
					// end past the bar. A block at 360 lasting 12, with dur 24, would end at 396,
					// so its duration becomes 24 and it ends at 384.
					int pos = block.getDuration() + dur;
					cPos = block.getStart() + pos;

					if(cPos > muzLen) {
						pos = pos - (cPos - muzLen);
					}
					block.setDuration(pos);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.duplicate) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}
			dur = 96 / creator.settings.beatQuantize;
			muzLen = creator.settings.timeSignatureNumerator * 96;

			// The copies are collected in a separate list first. Appending to creator.blocks
			// inside the loop would raise inUse and make the loop visit and copy the new copies as
			// well.
			ChildItemList touched = new ChildItemList(16);
			// copy every selected block one step to the right
			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					ChildItem cpf = (ChildItem) touched.obtainCopy(block);
					touched.inUse += 1;
					// The original loses its selection and the shifted copy takes it, so a
					// repeated duplicate keeps stepping the newest copies to the right.
					block.flags = 0;
					cpf.flags = 2;
					cPos = cpf.getStart() + dur;
					int pos = cpf.getDuration() + cPos;

					if(pos > muzLen) {
						cPos = muzLen - cpf.getDuration();
					}
					cpf.setStart(cPos);
				}
			}
			touched.sortByKey();

			for(i = 0; i < touched.inUse; i++) {
				block = (ChildItem) touched.elements[i];

				ChildItem cpf = (ChildItem) creator.blocks.obtainCopy(block);
				creator.blocks.inUse += 1;
				cpf.flags = 2;
			}
			creator.blocks.sortByKey();
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.shrink) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			dur = 96 / creator.settings.beatQuantize;

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					int pos = block.getDuration() - dur;

					// Durations never shrink below one grid step, so a block one step long stays
					// at that length.
					if(pos < dur) {
						pos = dur;
					}
					block.setDuration(pos);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.velocity_up) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					// Velocity rises by 5, capped at 127. The matching velocity_down branch lowers
					// it by 5 with a floor of 10, not 0.
					int nVel = block.getVelocity() + 5;
					if(nVel > 127) nVel = 127;
					block.setVelocity(nVel);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.velocity_down) {
			creator = styleCreatorView;
			blocks = creator.blocks;

			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					int nVel = block.getVelocity() - 5;
					if(nVel < 10) nVel = 10;
					block.setVelocity(nVel);
				}
			}
			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.passing_note_up) {
			// Both passing-note buttons call setPassingNotes with the same magnitude of 2, one up
			// and one down, and then count as an edit.
			styleCreatorView.setPassingNotes(2);
			onStepsChanged();

		} else if(id == R.id.passing_note_down) {
			styleCreatorView.setPassingNotes(-2);
			onStepsChanged();

		} else if(id == R.id.import_external) {
			launchFilePicker(null);

		} else if(id == R.id.create_library) {
			openStyleManager();

		} else if(id == R.id.player_icon) {
			ItemList list = appState.library;

			// Playback starts only when the library reports visibleCount above -1. Setting locked
			// makes later edits and position changes restart playback through playStyle.
			if(list.visibleCount > -1) {
				styleCreatorView.setPlaying(true);
				playStyle();
				playerIcon.setSelected(true);
				playerIcon.setIcon(1, true);
				appState.locked = true;
			}

		} else if(id == R.id.apply_velocity_variation) {
			// Velocities are set per occupied row rather than per block. drum.rowPitches serves as
			// scratch space, first as an occupied-row marker and then as the velocity for each
			// row.
			CreatorStyle item = (CreatorStyle) appState.library.currentItem();

			if(item == null) {
				return;
			}

			StyleCreatorView drum = styleCreatorView;
			int levels = (int) item.list.defaultLevel;
			int vel = startVelocity;
			int velStep = deltaVelocity;

			blocks = drum.blocks;
			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			// The loop runs from levelCount down to 0 inclusive, so rowPitches needs levelCount +
			// 1 entries.
			for(i = ChildItem.levelCount; i >= 0; i--) {
				drum.rowPitches[i] = 0;
			}

			// mark the rows that hold selected blocks
			for(i = 0; i < drum.blocks.inUse; i++) {
				block = (ChildItem) drum.blocks.elements[i];

				if((block.flags & 2) == 2) {
					// The row is the 4-bit field of levelsA at slot levels. With defaultLevel 5,
					// the shift is 20, so bits 20 to 23 give the row.
					int level = (int) (0xfL & (block.levelsA >> (levels << 2)));
					drum.rowPitches[level] = 1;
				}
			}

			int lCnt = 0;

			for(i = ChildItem.levelCount; i >= 0; i--) {

				if(drum.rowPitches[i] > 0) {
					lCnt++;
				}
			}

			// The ramp spreads velStep across the occupied rows: with vel 90, step 20 and 3 rows,
			// the increment is 10 and the rows from highest index down get 90, 80 and 70. With a
			// single row the division gives infinity, but that value is only added after the one
			// row has taken its velocity.
			float increment = (float) velStep / (float) (lCnt - 1);
			float velIter;

			if(velStep > 0) {
				velIter = 0;

			} else {
				velIter = Math.abs(velStep);
			}

			for(i = ChildItem.levelCount; i >= 0; i--) {

				if(drum.rowPitches[i] > 0) {
					float vel2 = vel - velIter;

					if(vel2 < 0) {
						vel2 = 0;
					}

					if(vel2 > 127) {
						vel2 = 127;
					}
					drum.rowPitches[i] = (int) vel2;
					velIter += increment;
				}
			}

			for(i = 0; i < drum.blocks.inUse; i++) {
				block = (ChildItem) drum.blocks.elements[i];

				if((block.flags & 2) == 2) {
					int level = (int) ((block.levelsA >> (levels << 2)) & 0xfL);
					block.setVelocity(drum.rowPitches[level]);
				}
			}
			drum.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.apply_strum) {
			creator = styleCreatorView;
			CreatorStyle item = (CreatorStyle) appState.library.currentItem();

			if(item == null) {
				return;
			}

			int duration = strummingAmount;
			int sHrz = strummingTension;
			int vel = startVelocity;
			int velStep = deltaVelocity;
			// Here the selected blocks are counted as the rows to spread the strum over. Zero means
			// there is nothing to strum, and it also keeps incr and velocityIncr from dividing by
			// zero below.
			int rowCnt = 0;

			for(i = 0; i < creator.blocks.inUse; i++) {
				if((((ChildItem) creator.blocks.elements[i]).flags & 2) == 2) {
					rowCnt++;
				}
			}

			if(rowCnt == 0) {
				return;
			}

			// maxX is the bar length in ticks, which is what the start clamp below uses.
			int maxX = (int) creator.settings.timeSignatureNumerator * 96;
			int startI = 0;
			int count = rowCnt;
			float halfI = (float) sHrz * 0.25f;
			float incr = count > 1 ? halfI / (float) (count - 1) : 0;
			float initI = Math.max(halfI, 0);
			int iStart = 0;
			float delta = creator.holder.anchor;
			// This increment is kept as a float and truncated when added to velAim. With velStep
			// 20 and rowCnt 4 the step is 5.0, so velocities run vel, vel-5, vel-10, and so on,
			// clamped to 0..127.
			float velocityIncr = velStep / (float) rowCnt;
			int velAim;

			if(velStep > 0) {
				velAim = 0;

			} else {
				velAim = Math.abs(velStep);
			}

			// A selected block's start is initI - k*incr + delta, where k counts the selected
			// blocks met so far. With tension 8 and rowCnt 5, halfI is 2 and incr is 0.5, so
			// offsets run 2, 1.5, 1, 0.5, 0 plus delta. Only the selected blocks advance k.
			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					float iidx = initI - (startI - iStart) * incr + delta;
					// duration divides by 1000 before scaling iidx, and the whole part of iidx is
					// added on top: at amount 500 and iidx 1.5, the start is 0.75 + 1 = 1.75,
					// truncated to 1.
					int duration2 = (int) ((float) duration / 1000f * iidx + (int) iidx);

					if(duration2 < 0) {
						duration2 = 0;
					}

					int pos = duration2 + block.getDuration();

					if(pos > maxX) {
						duration2 = maxX - block.getDuration();
					}

					block.setStart(duration2);

					int velocityBlock = vel - velAim;
					velAim = (int) (velAim + velocityIncr);
					startI += 1;

					if(velocityBlock < 0){
						velocityBlock = 0;
					}

					if(velocityBlock > 127){
						velocityBlock = 127;
					}
					block.setVelocity(velocityBlock);

				}
			}

			creator.postInvalidateOnAnimation();
			onStepsChanged();

		} else if(id == R.id.audio_setting_icon) {

			// The audio dialog is created on first use and kept in the field. Its volume icon
			// callback then updates audioSettingIcon through onVolumeIconChanged.
			if(audioSettingsDialog == null) {
				audioSettingsDialog = new AudioPanelDialog(this);
				audioSettingsDialog.volumeIconListener = this;
			}
			audioSettingsDialog.show();

		} else if(id == R.id.style_manager_icon) {
			// The icon flips between 0 and 1 as the panel toggles. onCollapsed and onExpanded set
			// the same states when the panel changes by other means.
			contentView.toggleChild(styleManagerLayout);
			styleManagerIcon.setActiveIcon(styleManagerIcon.activeIcon == 0 ? 1 : 0);

		} else if(id == R.id.import_midi_channel) {
			Resources res = getResources();
			// The view id passed to showList comes back in onItemSelected(String, int, int), which
			// uses it to decide which button and TrackState index to update.
			ListDialog dialog = new ListDialog(this);
			dialog.listener = this;
			dialog.showList(midiChannelEntries, null, R.id.import_midi_channel,
					res.getString(R.string.midi_drum_editor_midi_channel),
					appState.maxLevel, null);

		} else if(id == R.id.import_midi_time_signature) {
			Resources res = getResources();
			ListDialog dialog = new ListDialog(this);
			dialog.listener = this;
			dialog.showList(midiDurationEntries, null, R.id.import_midi_time_signature,
					res.getString(R.string.midi_drum_editor_midi_time_signature),
					appState.hoverIndex, null);
		}
	}

	/**
	 * Clears the library and sets dirty, so a recreated activity restores the editor in onCreate.
	 */
	public void openStyleManager() {
		appState.library.clearAll();
		appState.dirty = true;
		contentView.setVisibility(View.VISIBLE);
		contentView.expandChild(styleManagerLayout);
	}

	/**
	 * Audio is stopped only if playback was locked on. dirty, anchor and the library title are
	 * reset either way, and the editor view is hidden.
	 */
	public void stopPlayback() {

		if(appState.locked) {
			AudioEngine.stop();
			appState.locked = false;
			styleCreatorView.setPlaying(false);
			playerIcon.setSelected(false);
			playerIcon.setIcon(0, true);
		}
		appState.dirty = false;
		appState.anchor = -1;
		// Resetting the title forgets the remembered file, so the next main-menu Save asks for a
		// location through saveLibrary.
		appState.library.title.reset();
		styleCreatorView.setVisibility(View.GONE);
	}

	@Override
	public void onValueChanging(SliderView sliderView, int progress) {
	}

	/**
	 * Slider values are stored only when a drag finishes, so the strum and velocity commands use
	 * the last released value.
	 */
	@Override
	public void onValueChangeFinished(SliderView sliderView, int progress) {
		int id = sliderView.getId();

		if(id == R.id.sound_strumming) {
			strummingAmount = progress;

		} else if(id == R.id.sound_delta_velocity) {
			deltaVelocity = progress;

		} else if(id == R.id.start_velocity) {
			startVelocity = progress;

		} else if(id == R.id.strumming_tension) {
			strummingTension = progress;
		}
	}

	/**
	 * The same final task object is submitted on every call, and each run rebuilds noteBuffer from
	 * the current style.
	 */
	public void playStyle() {
		AudioEngine.threadPool.submit(playbackTask);
	}

	/**
	 * run() is empty; the work is done in execute, which packs the current style and passes it to
	 * AudioEngine.nPlayEditorStyle.
	 */
	public final Task playbackTask = new Task() {

		@Override
		public void run() {

		}

		@Override
		public void execute(Task session) {
			ItemList itemList = appState.library;

			// A missing library or current style ends the run without playing anything.
			if(itemList == null) {
				return;
			}

			CreatorStyle item = (CreatorStyle) itemList.currentItem();

			if(item == null) {
				return;
			}

			ChildItemList children = item.list;
			children.sortByPosition();
			ChildItem block;
			int i;
			// Three longs per block are needed, so capacity is grown to inUse * 3 before the raw
			// long array is written.
			noteBuffer.ensureCapacity(children.inUse * 3);
			int length = 0;

			for(i = 0; i < children.inUse; i += 1) {
				block = (ChildItem) children.elements[i];

				((long[]) noteBuffer.data)[length++] = block.params;
				((long[]) noteBuffer.data)[length++] = block.levelsA;
				((long[]) noteBuffer.data)[length++] = block.levelsB;

				// Packing stops once length passes 1000. Block 334 brings it to 1002, so at most
				// 334 blocks are sent.
				if(length > 1000) {
					break;
				}
			}

			long levels0 = 0;
			long levels1 = 0;
			// Both branches pack the same cell. The numerator minus one is the only part of it
			// that depends on the current settings.
			int defaultLength = appState.state.timeSignatureNumerator - 1;

			// level masks depend on the output instrument and the chord style version
			if(appState.childList == 0) {

				// Output instrument 0 uses a single mask picked by defaultLevel. A defaultLevel
				// outside 1 to 13 leaves levels0 at 0.
				switch(children.defaultLevel) {

					case 1: levels0 = 0x1L; break;
					case 2: levels0 = 0x11L; break;
					case 3: levels0 = 0x91L; break;
					case 4: levels0 = 0x891L; break;
					case 5: levels0 = 0x4891L; break;
					case 6: levels0 = 0x24891L; break;
					case 7: levels0 = 0x224891L; break;
					case 8: levels0 = 0x1224891L; break;
					case 9: levels0 = 0x11224891L; break;
					case 10: levels0 = 0x91224891L; break;
					case 11 : levels0 = 0x491224891L; break;
					case 12 : levels0 = 0x2491224891L; break;
					case 13 : levels0 = 0x22491224891L; break;
				}

				long lock = PackedChordData.packCell(1,
						0, 0x3,
						0x0, 0x0,
						0x3, 0x4,
						defaultLength,
						0x64,
						0x1);

				int beats = appState.state.timeSignatureNumerator;
				// length counts longs, not blocks. The total tick length is beats * 96, and
				// appState.offset, the channel picked in channel_index, is passed as well.
				AudioEngine.nPlayEditorStyle(levels0, 0L, lock, (long[]) noteBuffer.data,
						length, beats * 96,
						beats, appState.offset, 0, 4, false);

			} else {

				switch(children.defaultLevel) {

					// The other instruments use a second mask word, levels1, from defaultLevel 5
					// upward; defaultLevel 10 to 13 share one pair of masks.
					case 1: levels0 = 0x0010000000000000L; break;
					case 2: levels0 = 0x1010000000000000L; break;
					case 3: levels0 = 0x1010080000000000L; break;
					case 4: levels0 = 0x1090080000000000L; break;
					case 5: levels1 = 0x0002L; levels0 = 0x1090080000000000L; break;
					case 6: levels1 = 0x0002L; levels0 = 0x1091080000000000L; break;
					case 7: levels1 = 0x0022L; levels0 = 0x1091080000000000L; break;
					case 8: levels1 = 0x0422L; levels0 = 0x1091080000000000L; break;
					case 9: levels1 = 0x2422L; levels0 = 0x1091080000000000L; break;
					case 10:
					case 11:
					case 12:
					case 13: levels1 = 0x22422L; levels0 = 0x1091080000000000L; break;
				}

				long lock = PackedChordData.packCell(1,
						0, 0x3,
						0x0, 0x0,
						0x3, 0x4,
						defaultLength,
						0x64,
						0x1);

				int beats = appState.state.timeSignatureNumerator;
				AudioEngine.nPlayEditorStyle(levels0, levels1, lock, (long[]) noteBuffer.data,
						length, beats * 96,
						beats, appState.offset, 1, AppSettings.instance.octave, false);
			}
		}
	};

	public void onSliderChanged(SliderView view, int progress) {

	}

	/**
	 * Routes by list id. The style manager menu and main menu switch on position, and the
	 * remaining lists write their position into TrackState or the current style.
	 */
	@Override
	public void onItemSelected(ListViewBase listView, ListAdapter adapter, ListItem listItem,
							   int position)
	{
		int id = listView.getId();

		if(id == R.id.style_manager_menu_list) {
			Resources res = getResources();

			switch(position) {

			case 0: {
				// Creates a named style from dialog text. It is inserted after the item at the
				// cursor, copying that item's grid settings; without one, it goes after the item
				// at visibleCount and copies the shared config.
				final TextInputDialog.OnTextEnteredListener listener = new TextInputDialog
						.OnTextEnteredListener() {
					@Override
					public void onTextEntered(final int id, final CharSequence text) {
						CreatorLibraryView view = libraryView;
						GridConfig config = appState.state;
						ItemList list = view.items;
						CreatorStyle last = (CreatorStyle) list.get(list.cursor);

						if(last != null) {
							CreatorStyle entry = last;
							CreatorStyle style = (CreatorStyle) view.items.appendItem(entry.position + 1);

							if(style != null) {
								view.updateEditor(false);
								style.layoutTitle(view, text);
								style.beatQuantize = entry.beatQuantize;
								style.beatQuantizeIndex = entry.beatQuantizeIndex;
								style.timeSignatureNumerator = entry.timeSignatureNumerator;
								view.needsLayoutUpdate = true;
								view.refreshItems();
								view.scrollToItem(style);
								// view.listener is this activity, set by setListener in onCreate,
								// so the cast reaches showStyle here.
								ActivityCreator def = (ActivityCreator) view.listener;
								def.showStyle(style);
							}

						} else {
							ItemList list1 = view.items;
							CreatorStyle last2 = (CreatorStyle) list1.get(list1.visibleCount);
							int start;

							if(last2 != null) {
								start = last2.position + 1;

							} else {
								start = 0;
							}
							CreatorStyle style = (CreatorStyle) view.items.appendItem(start);

							if(style != null) {
								view.updateEditor(false);
								style.layoutTitle(view, text);
								style.beatQuantize = config.beatQuantize;
								style.beatQuantizeIndex = config.beatQuantizeIndex;
								style.timeSignatureNumerator = config.timeSignatureNumerator;
								view.needsLayoutUpdate = true;
								view.refreshItems();
								view.scrollToItem(style);
								ActivityCreator def = (ActivityCreator) view.listener;
								def.showStyle(style);
							}
						}
					}
				};
				TextInputDialog dialog = new TextInputDialog(this, listener);
				dialog.openWithText(getResources().getString(R.string.midi_drum_editor_create_style),
						null, 2);
				return;
			}

			case 1:
				// The removal runs in onReject, and onAccept does nothing.
				YesNoDialog.create(this, new ActionDialog.Listener() {
					@Override
					public void onAccept() {

					}

					@Override
					public void onReject() {
						CreatorStyle activeChild = libraryView.getActiveChild();

						if((activeChild == null ? libraryView.getSelectedChild() : activeChild) == null) {
							return;
						}

						CreatorLibraryView view = libraryView;
						ItemList list = view.items;

						// With no multi-selection, only the current entry is flagged 1 and the
						// view moves on to the new current style. Otherwise removeSelected handles
						// every selected style.
						if(list.selectedCount == 0) {
							CreatorStyle entry = (CreatorStyle) list.currentItem();

							if(entry != null) {
								entry.flags = 1;
								view.refreshItems();
								CreatorStyle childAt = (CreatorStyle) view.items.currentItem();
								view.scrollToItem(childAt);
								((ActivityCreator) view.listener).loadStyle(childAt);
							}

						} else {
							view.removeSelected();
						}

						ActivityCreator def = ActivityCreator.this;
						final TrackState state = def.appState;

						// If the removal empties the library while playback is locked on, playback
						// is stopped and the icon reset so that no removed style keeps playing.
						if(state.library.visibleCount == 0 &&
								state.locked)
						{
							state.anchor = -1;
							def.styleCreatorView.setPlaying(false);
							def.playerIcon.setSelected(false);
							AudioEngine.stop();
							def.appState.locked = false;
							def.playerIcon.setIcon(0, true);
						}
					}
				}).showWithSummary(res.getString(R.string.midi_drum_editor_remove_style),
						res.getString(R.string.midi_drum_editor_remove_message));
				return;

			case 2: {
				CreatorStyle activeChild = libraryView.getActiveChild();

				if((activeChild == null ? libraryView.getSelectedChild() : activeChild) == null) {
					return;
				}
				CreatorLibraryView view = libraryView;
				ItemList list = view.items;

				// Duplication is refused once 119 styles are visible, whether one style or a
				// selection is being copied.
				if(list.visibleCount >= 119) {
					return;
				}

				if(list.selectedCount == 0) {
					CreatorStyle entry = (CreatorStyle) list.currentItem();

					if(entry != null) {
						ItemList list1 = view.items;
						// A new item is appended and the current entry's content is moved into it
						// with moveItem.
						TimedItem copy = (TimedItem) list1.appendItem(8);

						if(copy != null) {
							list1.moveItem(entry, copy);
						}
						view.refreshItems();
						CreatorStyle childAt = (CreatorStyle) view.items.currentItem();
						view.scrollToItem(childAt);
						((ActivityCreator) view.listener).loadStyle(childAt);
					}

				} else {
					view.addItem(false);
				}
				return;
			}

			case 3: {
				CreatorStyle item = libraryView.getActiveChild();

				if(item == null) {
					item = libraryView.getSelectedChild();
				}

				if(item == null) {
					return;
				}
				final TextInputDialog.OnTextEnteredListener listener1 = new TextInputDialog
						.OnTextEnteredListener() {
					@Override
					public void onTextEntered(final int id, final CharSequence text) {
						CreatorLibraryView view = libraryView;
						ItemList list = view.items;
						int selectedCount = list.selectedCount;

						if(selectedCount != 0) {
							// With several styles selected, each gets the entered text followed by
							// a number from 1 upward. The scan stops at the first item with flag
							// bit 1 and skips unselected ones.
							if(selectedCount > 1) {
								int idx = 1;
								CreatorStyle item;

								for(int i = 0; i < view.items.size; i += 1) {
									item = (CreatorStyle) view.items.elements[i];
									int flags = item.flags;

									if((flags & 1) == 1) {
										break;

									} else if((flags & 2) != 2) {
										continue;
									}
									// numbered title for each selected style
									view.cache.writeSequence(text, true);
									NoteNames.format(idx++, true);
									view.cache.writeChars(NoteNames.chars, 0,
											NoteNames.length, false);
									item.layoutTitle(view, view.cache);
								}

							} else {
								CreatorStyle item2;

								for(int i = 0; i < view.items.size; i += 1) {
									item2 = (CreatorStyle) view.items.elements[i];
									int flags = item2.flags;

									if((flags & 1) == 1) {
										break;

									} else if((flags & 2) != 2) {
										continue;
									}
									item2.layoutTitle(view, text);
								}
							}
							view.refreshItems();
							CreatorStyle childAt = view.getActiveChild();
							view.scrollToItem(childAt);

						} else {
							CreatorStyle entry = (CreatorStyle) list.currentItem();

							if(entry != null) {
								entry.layoutTitle(view, text);
								view.refreshItems();
								CreatorStyle childAt = view.getActiveChild();
								view.scrollToItem(childAt);
							}
						}
					}
				};
				final TextInputDialog dialog = new TextInputDialog(this, listener1);
				dialog.openWithText(getResources().getString(R.string.midi_drum_editor_rename_style),
						item.title, 2);
				return;
			}

			// Select all puts menu item 6 in its 0 state, the same as updateMenuState with a
			// selection. Case 5 below puts it back to 2.
			case 4:
				libraryView.selectAll();
				styleManagerMenuList.scrollByDelta(6, 0);

				if(appState.children.open) {
					styleManagerMenuList.scrollByDelta(7, 0);

				} else {
					styleManagerMenuList.scrollByDelta(7, 2);
				}
				break;

			case 5: {
				CreatorLibraryView view = libraryView;
				view.updateEditor(true);
				view.postInvalidateOnAnimation();
				styleManagerMenuList.scrollByDelta(6, 2);

				if(appState.children.open) {
					styleManagerMenuList.scrollByDelta(7, 0);

				} else {
					styleManagerMenuList.scrollByDelta(7, 2);
				}
				break;
			}

			case 6:
				// children.start and children.stop switch the children mode for the library.
				// updateMenuState then refreshes items 6 and 7 from the new open state.
				TrackState track = appState;
				track.children.start(track.library);
				boolean state = appState.library.selectedCount > 0;
				updateMenuState(state);
				libraryView.updateEditor(true);
				libraryView.postInvalidateOnAnimation();
				break;

			case 7:
				TrackState song = appState;
				song.children.stop(song.library);
				updateMenuState(appState.library.selectedCount > 0);
				libraryView.reloadSelection();
				break;
			}

		} else if(id == R.id.main_menu_list) {
			Resources res = getResources();

			switch(position) {

			case 0:
				// With a remembered file the library is saved straight to it and the unsaved flag is
				// cleared. Otherwise the save location is asked for, and its result clears the flag.
				if(appState.library.title.isEmpty()) {
					saveLibrary();

				} else {
					CreatorLibraryManager manager = libraryManager;
					Task saveTask = manager.saveTask;
					saveTask.payload = appState.library.title.toString();
					saveTask.state = 1;
					AppConfig.getInstance().taskRunner.submitOrPost(manager.saveTask, true);
					appState.enabled = false;
				}
				break;

			case 1:
				saveLibrary();
				break;

			case 2:
				// While unsaved changes exist, opening a library first asks through a dialog. The
				// open only happens in onReject, which also clears the unsaved flag.
				if(appState.enabled) {
					YesNoDialog.create(this, new ActionDialog.Listener() {
						@Override
						public void onAccept() {

						}

						@Override
						public void onReject() {
							openLibrary();
							appState.enabled = false;
						}
					}).showWithSummary(res.getString(R.string.app_name),
							res.getString(R.string.prompt_user_to_save_file));

				} else {
					openLibrary();
				}
				break;

			case 3:
				openStyleManager();
				break;

			case 4:
				// animating is set before a picker is launched. If the load later fails,
				// onFlagChanged then skips stopPlayback, so the open editor stays in place.
				appState.animating = true;
				launchMidiPicker(null);
				break;

			case 5:
				appState.animating = true;
				launchFilePicker(null);
				break;

			case 6:
				// Closing the style manager with unsaved changes asks first; stopPlayback runs
				// only in onReject.
				if(appState.enabled) {
					YesNoDialog.create(this, new ActionDialog.Listener() {
						@Override
						public void onAccept() {

						}

						@Override
						public void onReject() {
							stopPlayback();
							appState.enabled = false;
						}
					}).showWithSummary(res.getString(R.string.app_name),
							res.getString(R.string.prompt_user_to_save_file));

				} else {
					stopPlayback();
				}
				break;
			}

		} else if(id == R.id.option_list) {
			// The option list position selects which child panel of the option coordinator is
			// shown.
			optionCoordinatorLayout.showChild(position);

		} else if(id == R.id.chord_style_version) {
			CreatorStyle item = (CreatorStyle) appState.library.currentItem();

			if(item == null) {
				return;
			}
			// The row count is set to levelCount minus position. loadStyle selects position 14 -
			// defaultLevel, which is the inverse of this mapping when levelCount is 14. The twin
			// list is set to the same position.
			item.list.defaultLevel = ChildItem.levelCount - position;
			chordStyleVersion2List.setSelectedPosition(position, true);
			StyleCreatorView creator = styleCreatorView;
			int levels = (int) item.list.defaultLevel;
			int i;
			ChildItem block;

			ChildItemList blocks = creator.blocks;
			if(blocks.sortMode == 0) {
				blocks.ensureSorted();
			}

			// The highest A level among the selected blocks is found so they can be shifted down
			// into range. With nMax 12 and 10 rows, diff is 2, so every selected block drops two
			// rows, floored at 0.
			int nMax = 0;

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];

				if((block.flags & 2) == 2) {
					int n = block.getLevelA(creator.blocks.defaultLevel);

					if(n > nMax) {
						nMax = n;
					}
				}
			}
			int diff = nMax - levels;

			// shift selected blocks down so they fit into the new level count
			if(diff > 0) {

				for(i = 0; i < creator.blocks.inUse; i++) {
					block = (ChildItem) creator.blocks.elements[i];

					if((block.flags & 2) == 2) {
						int n = block.getLevelA(creator.blocks.defaultLevel) - diff;

						if(n < 0) {
							n = 0;
						}
						block.setLevelA(creator.blocks.defaultLevel, n, creator.isModifyFromCurrent);
					}
				}
				creator.postInvalidateOnAnimation();
			}
			styleCreatorView.postInvalidateOnAnimation();

		} else if(id == R.id.chord_style_version2) {
			CreatorStyle item = (CreatorStyle) appState.library.currentItem();

			if(item == null) {
				return;
			}
			item.list.defaultLevel = ChildItem.levelCount - position;
			chordStyleVersionList.setSelectedPosition(position, true);
			styleCreatorView.postInvalidateOnAnimation();

		} else if(id == R.id.multiplicator_list) {
			// The chosen multiplier is passed to the view. The position must stay within the eight
			// entries of multiplierValues.
			styleCreatorView.setMultiplier(multiplierValues[position]);

		} else if(id == R.id.channel_index) {
			// channel_index and output_instrument positions are stored as is. They feed playback
			// and the file_r_id extra, and onStop saves them.
			appState.offset = position;

		} else if(id == R.id.output_instrument) {
			appState.childList = position;

		} else if(id == R.id.style_beats_list) {
			// The numerator is written both to the shared config and to the current style. Blocks
			// are then clipped to the new bar before the scale and width are recomputed.
			int beats = position + 1;
			appState.state.timeSignatureNumerator = beats;
			CreatorStyle item = (CreatorStyle) appState.library.currentItem();

			if(item != null) {
				item.timeSignatureNumerator = beats;
			}
			styleCreatorView.clipBlocksToLength();
			styleCreatorView.updateScaleLimits();
			styleCreatorView.updateContentWidth();
			styleCreatorView.postInvalidateOnAnimation();

		} else if(id == R.id.style_beats_division_list) {
			int customInt;
			customInt = beatDivisionValues[position];
			appState.state.beatQuantize = customInt;
			appState.state.beatQuantizeIndex = position;
			CreatorStyle item = (CreatorStyle) appState.library.currentItem();

			if(item != null) {
				item.beatQuantize = customInt;
				item.beatQuantizeIndex = position;
			}
			// defaultLength becomes one grid step in ticks, for example 24 when beatQuantize is 4.
			styleCreatorView.defaultLength = 96 / styleCreatorView.settings.beatQuantize;
			styleCreatorView.updateScaleLimits();
			styleCreatorView.updateContentWidth();
			styleCreatorView.postInvalidateOnAnimation();

		} else if(id == R.id.style_normalize_list) {
			StyleCreatorView creator = styleCreatorView;
			// Scales every block, selected or not, so the loudest equals the chosen target: with a
			// maximum of 100 and a target of 80, the ratio is 0.8 and a velocity of 90 becomes 72.
			int normalTo = EditorFragment.NORMALIZE_VELOCITIES[position];
			int nMax = 0;
			int i;
			ChildItem block;

			for(i = 0; i < creator.blocks.inUse; i++) {
				block = (ChildItem) creator.blocks.elements[i];
				int vel = block.getVelocity();

				if(nMax < vel) {
					nMax = vel;
				}
			}

			float ratio = (float) normalTo / nMax;

			for(i = 0; i < creator.blocks.inUse; i += 1) {
				block = (ChildItem) creator.blocks.elements[i];
				int vel = (int) (block.getVelocity() * ratio);
				block.setVelocity(vel);
			}
			creator.blocks.sortByKey();
			creator.postInvalidateOnAnimation();

		} else if(id == R.id.style_limit_list) {
			StyleCreatorView creator = styleCreatorView;
			int[] entries = EditorFragment.LIMIT_VELOCITIES;

			// Positions below 8 raise the lower velocity bound to the entry with 127 as the top.
			// Higher positions cap the upper bound with 0 as the floor.
			if(position < 8) {
				creator.clampBlockVelocity(entries[position], 127);

			} else {
				creator.clampBlockVelocity(0, entries[position]);
			}
		}
	}

	@Override
	public void onItemLongPress(ListViewBase listView, ListAdapter adapter, ListItem item,
								int position) {

	}

	@Override
	public void onItemClick(ListViewBase listView, ListAdapter adapter, ListItem item,
							int position) {

	}

	/**
	 * Opens the system document picker for any MIME type, and the choice arrives in
	 * externalFileLauncher. launchMidiPicker does the same with audio/midi and midiImportLauncher.
	 */
	public final void launchFilePicker(String filter) {
		Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
		int sdkVersion = Build.VERSION.SDK_INT;
		pickIntent.setType("*/*");
		externalFileLauncher.launch(pickIntent, null);
	}

	public final void launchMidiPicker(String filter) {
		Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
		int sdkVersion = Build.VERSION.SDK_INT;
		pickIntent.setType("audio/midi");
		midiImportLauncher.launch(pickIntent, null);
	}

	/**
	 * Only swaps the view's block list and resets zoom and scroll; it leaves the grid config and
	 * version lists untouched, so callers set those themselves when needed.
	 */
	public void showStyle(CreatorStyle saved) {
		styleCreatorView.setVisibility(View.VISIBLE);
		styleCreatorView.blocks = saved.list;
		styleCreatorView.clipBlocksToLength();
		styleCreatorView.resetZoomAndScroll();
		styleCreatorView.postInvalidateOnAnimation();
	}

	/**
	 * A null style is ignored. Otherwise the grid settings and both version lists follow the
	 * style, and anchor is reset to 0 when the new style has fewer beats than the current
	 * numerator.
	 */
	public void loadStyle(CreatorStyle style) {

		if(style != null) {
			GridConfig config = appState.state;
			config.beatQuantize = style.beatQuantize;
			config.beatQuantizeIndex = style.beatQuantizeIndex;
			chordStyleVersionList.setSelectedPosition(14 - style.list.defaultLevel, true);
			chordStyleVersion2List.setSelectedPosition(14 - style.list.defaultLevel, true);

			if(appState.state.timeSignatureNumerator > style.timeSignatureNumerator) {
				appState.anchor = 0;
			}
			appState.state.timeSignatureNumerator = style.timeSignatureNumerator;
			styleCreatorView.blocks = style.list;
			styleCreatorView.clipBlocksToLength();
			styleCreatorView.resetZoomAndScroll();
			styleCreatorView.postInvalidateOnAnimation();
		}
	}

	/**
	 * Collapsing or expanding the style manager panel updates the icon, the same states onCreate
	 * chooses from appState.depth.
	 */
	@Override
	public void onCollapsed(View view) {
		int id = view.getId();

		if(id == R.id.style_manager_layout) {
			styleManagerIcon.setActiveIcon(0);
			styleManagerIcon.setSelected(false);
		}
	}

	@Override
	public void onExpanded(View view) {
		int id = view.getId();

		if(id == R.id.style_manager_layout) {
			styleManagerIcon.setActiveIcon(1);
			styleManagerIcon.setSelected(true);
		}
	}

	/**
	 * Results come from the ListDialogs opened in onClick. The id identifies the button whose
	 * label and TrackState index change, and onStop saves those indices.
	 */
	@Override
	public void onItemSelected(String entry, int position, int id) {

		if(id == R.id.import_midi_note_map) {
			importNoteMapButton.setTextString(entry, true, true);
			importNoteMapButton.requestLayout();
			appState.focusIndex = position;

		} else if(id == R.id.import_midi_channel) {
			importChannelButton.setTextString(entry, true, true);
			importChannelButton.requestLayout();
			appState.maxLevel = position;

		} else if(id == R.id.import_midi_time_signature) {
			importTimeSignatureButton.setTextString(entry, true, true);
			importTimeSignatureButton.requestLayout();
			appState.hoverIndex = position;
		}
	}

	@Override
	public void onNameAdded(String name, boolean added) {

	}
	/**
	 * On a successful save, the name becomes the library title, so later main-menu saves go
	 * straight to that file without asking.
	 */
	@Override
	public void onNameUpdated(String name, boolean updated) {
		Resources res = getResources();
		String message;

		if(updated) {
			message = res.getString(R.string.save_external_file_success);
			appState.library.title.writeString(name, true);

		} else {
			message = res.getString(R.string.save_external_file_error);
		}
		Toast.makeText(this, message + " " + name,
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onNameRemoved(String name) {

	}

	@Override
	public void onVolumeIconChanged(int nextIcon) {
		audioSettingIcon.setActiveIcon(nextIcon);
	}

	/**
	 * Opens the file explorer for saving. m_code 1 here and 2 in openLibrary line up with the two
	 * result codes that libraryOpenLauncher handles.
	 */
	public void saveLibrary() {
		Intent intent = new Intent(this, FileExplorerActivity.class);
		intent.putExtra("file_r_id", appState.offset);
		intent.putExtra("file_e_m", 2);
		intent.putExtra("file_extension", 4);

		intent.putExtra("flags",
				FileExplorerActivity.packFlags(true, true, false));

		intent.putExtra("exp_title",
				getResources().getString(R.string.midi_drum_explorer_save_library));

		intent.putExtra("m_code", 1);
		libraryOpenLauncher.launch(intent, null);
	}

	public void openLibrary() {
		Intent intent = new Intent(this, FileExplorerActivity.class);
		intent.putExtra("file_r_id", appState.offset);
		intent.putExtra("file_e_m", 1);
		intent.putExtra("flags",
				FileExplorerActivity.packFlags(true, true, false));
		intent.putExtra("exp_title",
				getResources().getString(R.string.file_explorer_open_library));
		intent.putExtra("m_code", 2);
		libraryOpenLauncher.launch(intent, null);
	}

	@Override
	public void onOffsetChanged(float offset, View view) {

	}

	/**
	 * Position changes restart playback only while it is locked on.
	 */
	@Override
	public void onPositionChanged() {

		if(appState.locked) {
			playStyle();
		}
	}

	/**
	 * Every block-editing command ends here, so a running playback picks up the edit and the
	 * library is marked as having unsaved changes.
	 */
	@Override
	public void onStepsChanged() {

		if(appState.locked) {
			playStyle();
		}
		appState.enabled = true;
	}

	/**
	 * A valid flag means the load succeeded: the editor is restored and the unsaved flag cleared.
	 * Otherwise an error dialog is shown, and the editor is closed unless the load was started
	 * from a picker while editing.
	 */
	@Override
	public void onFlagChanged(boolean valid) {

		if(valid) {
			restoreEditor();
			appState.enabled = false;

		} else {
			Resources res = getResources();
			InfoDialog.create(this, new ActionDialog.Listener() {
				@Override
				public void onAccept() {

				}

				@Override
				public void onReject() {

				}
			}).showInfo(res.getString(R.string.app_name),
					res.getString(R.string.open_external_file_error));

			if(!appState.animating) {
				stopPlayback();
			}
		}
	}

}
