/*
 * Drives the harmony screen: it builds its views, loads the shared harmony state in a background
 * task, and keeps the scale tables, the chord cache, the chart and the scale lists consistent as
 * the user picks scales, tonalities and chords. onCreateView finds the views and binds the
 * fragment to the single ScaleStore instance, then onViewCreated submits harmonyLoadTask, which
 * loads preferences and creates the adapters. Most handlers follow the same order: they write the
 * global ScaleTables.state or ChordCache.current, recompute derived tables, then redraw through
 * harmonyView.updateChart and the list helpers. The palette of three filter layers and the
 * parallel-scale list appear only for styles in specific groups.
 */
package com.mivatia.pocketcomposer.activity.main.harmony;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audiopanel.PlayerParams;
import app.chord.Chord;
import app.chord.ChordCache;
import app.chords.ChordNotes;
import chord.ChordCodec;
import bravaro.BravaRoGenerator;
import app.main.AppSettings;
import app.main.NavigationUtils;
import app.dialog.ListDialog;
import app.harmony.FilterSettings;
import app.harmony.HarmonyChord;
import app.harmony.HarmonyParamsSheet;
import app.harmony.HarmonyStyle;
import app.harmony.ScaleOption;
import app.harmony.ScaleStore;
import app.hint.HintBar;
import listmodel.ListAdapter;
import listmodel.ListItem;
import app.music.IntervalTable;
import app.scale.ScaleItem;
import data.scale.ScaleTables;
import app.fenrolin.FenroLinDialog;
import selection.SelectionState;
import info.ChordInfo;
import app.chart.ChartTStringedView;
import app.sheet.CollapsibleLayout;
import text.buffer.TextBuffer;
import threads.Task;
import app.bravaro.OnChordActionListener;
import app.bravaro.TimelineChord;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.BaseMainFragment;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.wheel.ScaleListAdapter;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.SymbolView;
import com.mivatia.pocketcomposer.widget.layout.CollapsingSectionToolbarLayout;
import com.mivatia.pocketcomposer.widget.list.FilterAdapter;
import com.mivatia.pocketcomposer.widget.list.HarmonyHorizontalScrollView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.recycler.LinearLayoutManager2;

public class HarmonyFragment extends BaseMainFragment implements ScaleListAdapter.ScaleActionListener,
        SymbolView.OnSymbolClickListener, HarmonyView.HarmonyViewListener, ListViewBase.ListViewListener,
        OnChordActionListener, HarmonyParamsLibraryView.Listener, HarmonyScaleAdapter.ScaleActionsListener,
        FenroLinDialog.FenroLinListener {
    /**
     * Drawer of saved harmony parameters; handleBackConsumed collapses it when its spring value is
     * above zero.
     */
    public HarmonyParamsLibraryView paramsLibraryView;
    public HarmonyParamsSheet paramsDialog;
    public ProgressBar progressBar;
    public View rootView;
    public FilterAdapter parallelsListAdapter;
    public HarmonyView harmonyView;
    /**
     * Same object as the base class settings field, taken from the process-wide
     * ScaleStore.instance in onCreateView, so state outlives this fragment.
     */
    public ScaleStore harmonyState;
    public ListDialog loadingDialog;
    public RecyclerView scaleListRecyclerView;
    public HarmonyHorizontalScrollView parallelsScaleList;
    public CollapsibleLayout scaleListLayout;
    public CollapsingSectionToolbarLayout collapsingToolbar;
    public ScaleListAdapter wheelAdapter;
    public RecyclerView paletteRecyclerView;
    public HarmonyScaleAdapter paletteAdapter;
    /**
     * Only set while a scale editor dialog is open; onDismissed clears it and onStop dismisses it
     * if it is still showing.
     */
    public FenroLinDialog scaleDialog;
    /**
     * Its listener is the palette adapter, wired in harmonyLoadTask.run, so it is null-listener
     * until loading finishes.
     */
    public PaletteDialog harmonyController;
    public IconButton4 progressionLineIcon;
    public IconButton editParamsButton;
    /**
     * True only between showProgressTask running and hideProgress hiding the bar; lets
     * hideProgress skip a bar that never appeared.
     */
    public boolean progressShown = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every handler re-reads the activity and bails out on null, since callbacks may arrive
        // after the fragment is detached.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        // Marks that the section container still owes a first layout; harmonyLoadTask later
        // disables layout and run unlocks it.
        mainActivity.sectionContainer.initialLayoutPending = true;

        // When the audio engine is not ready yet, the screen state is not attached here;
        // onAttached performs the same attach call.
        if (AudioEngine.isReady) {
            mainActivity.screenState.attach(this, rootView);
        }

        // Loading runs through the shared task runner instead of inline, so preferences and tables
        // are read off this call.
        AppConfig.getInstance().taskRunner.submitOrPost(harmonyLoadTask, true);
    }

    /**
     * Loads the harmony state and sets up the scale lists and listeners.
     */
    public final Task harmonyLoadTask = new Task() {

        // Loads the stored harmony and generator settings, resets the chord cache and wires the
        // label and chart listeners; layout stays disabled until run requests it again.
        @Override
        public void execute(Task task) {

            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null)
                return;

            mainActivity.sectionContainer.layoutDisabled = true;

            // Must run before anything reads harmonyState.library or version, since run and every
            // handler read the loaded store.
            harmonyState.load(mainActivity.preferences);

            BravaRoGenerator.getInstance().loadSettings(mainActivity.preferences);

            mainActivity.instrumentController.setSelectionListener(HarmonyFragment.this);

            // Resets the register to 0 before the chord cache is cleared, so the first chord built
            // afterwards starts from that register.
            mainActivity.setRegister(0);

            ChordCache.reset();

            scaleListLayout.setOffsetListener(HarmonyFragment.this);
            scaleListLayout.setOffsetSettled(1.f, true);

            if (!AudioEngine.nIsPlaying())
                mainActivity.settings.colorSecondary.reset();

            // The note name is found in two steps: the current step indexes a row of chordTable,
            // and that value indexes noteNames; the same lookup is repeated in onConfirm and
            // onToggle.
            labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], true, false);
            labelButton.setOnClickListener(HarmonyFragment.this);

            harmonyView.setHarmonyViewListener(HarmonyFragment.this);
        }

        // Creates the scale wheel and palette adapters, attaches click listeners and the parallels
        // list, then unlocks layout and refreshes the wheel and params drawer.
        @Override
        public void run() {

            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null)
                return;

            wheelAdapter = new ScaleListAdapter(mainActivity, HarmonyFragment.this, scaleListRecyclerView, mainActivity.settings);

            scaleListRecyclerView.setAdapter(wheelAdapter);
            // The wheel uses LinearLayoutManager2 while the palette below uses the stock manager;
            // both scroll horizontally without reversal.
            scaleListRecyclerView.setLayoutManager(new LinearLayoutManager2(mainActivity, RecyclerView.HORIZONTAL, false));

            paletteAdapter = new HarmonyScaleAdapter(mainActivity, HarmonyFragment.this, paletteRecyclerView, harmonyState);

            paletteRecyclerView.setAdapter(paletteAdapter);
            paletteRecyclerView.setLayoutManager(new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false));

            // The palette dialog reports through the adapter, so palette edits reach the same
            // model the adapter shows.
            harmonyController.listener = paletteAdapter;

            progressionLineIcon.setOnClickListener(HarmonyFragment.this);
            progressionLineIcon.setOnLongClickListener(HarmonyFragment.this);

            editParamsButton.setOnClickListener(HarmonyFragment.this);
            editParamsButton.setOnLongClickListener(HarmonyFragment.this);

            navigatorButton.setOnClickListener(HarmonyFragment.this);

            parallelsListAdapter = new FilterAdapter();
            parallelsScaleList.setAdapter(parallelsListAdapter);
            parallelsScaleList.setListViewListener(HarmonyFragment.this);

            // version is set to 3 when the tonality picker is opened from its button, so a reload
            // that finds 3 opens the picker again with the stored tonality name and step.
            if (harmonyState.version == 3) {

                mainActivity.audioHelper.showForMode(HarmonyFragment.this,
                        R.id.scale_tonality, harmonyState.tonalityName, ScaleTables.state.step, 0, false, 3);
            }

            // Layout was disabled in execute; it is unlocked only now that adapters and listeners
            // exist.
            mainActivity.sectionContainer.requestLayoutUnlocked();

            collapsingToolbar.setOnOffsetListener(HarmonyFragment.this);

            // Both refreshes run last so they see the adapters and listener wiring created above.
            wheelAdapter.registerRefresh();
            paramsLibraryView.refreshState();
        }
    };

    /**
     * Applies a wheel scale (or no scale when item is null) to the current style: the key mask
     * goes into the style and the global tables, then chart, palette and parallels are redrawn.
     */
    @Override
    public void onScaleSelected(ScaleItem item, boolean isSelection) {

        HarmonyStyle selected = (HarmonyStyle) harmonyState.library.currentItem();
        if (selected == null)
            return;

        int keyMask;

        if (item != null) {

            // Null item is treated as an empty scale: mask 0 and note count 0, with the style's
            // primary selection reset to position 0 either way.
            keyMask = item.intervalCode;
            ScaleTables.state.unusedValue = item.noteCount;

            selected.primary.value = keyMask;
            selected.primary.selectedPosition = 0;

        } else {

            keyMask = 0;
            ScaleTables.state.unusedValue = 0;

            selected.primary.value = 0;
            selected.primary.selectedPosition = 0;
        }

        // The three table updates must run in this order and before the redraws, because
        // updateChart and updateParallelScales read ScaleTables.state.keyMask and notes.
        ScaleTables.setKey(keyMask);
        ScaleTables.loadIntervals(ScaleTables.state);
        ScaleTables.computeNoteTable(ScaleTables.state);

        // Sets all twelve low bits, the same bit positions onItemSelected sets and onItemLongPress
        // toggles by sortOrder.
        selected.setIndex(0xFFF);

        harmonyView.updateChart(selected, true);

        // Only group 3 styles show the three-slot palette; its first three items are rebound to
        // the style.
        if (selected.getGroup() == 3) {

            paletteRecyclerView.setVisibility(View.VISIBLE);

            paletteAdapter.model = selected;
            paletteAdapter.notifyItemRangeChanged(0, 3);

        } else {

            paletteRecyclerView.setVisibility(View.GONE);
        }

        updateParallelScales(selected);
    }

    /**
     * Handles the tonality picker result: the new root step is written to the tables, the label is
     * refreshed, and the style's layers and chord voicing follow the new root.
     */
    @Override
    public void onConfirm(int id, int mainNote, int mask) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        if (id == R.id.scale_tonality) {

            ScaleTables.setStep(mainNote);
            ScaleTables.computeNoteTable(ScaleTables.state);

            // The label is refreshed after computeNoteTable, so it shows the note for the step
            // just set.
            labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], true, true);

            HarmonyStyle selected = (HarmonyStyle) harmonyState.library.currentItem();
            if (selected == null)
                return;

            if (selected.getGroup() == 3) {

                int state = ScaleTables.state.step;

                // Group 3 styles may have no layers yet; three empty FilterSettings are created so
                // the loop below can index 0 to 2.
                if (selected.layers == null) {
                    selected.layers = new FilterSettings[3];

                    for (int i = 0; i < 3; i++) {
                        selected.layers[i] = new FilterSettings();
                    }
                }

                for (int i = 0; i < 3; i++) {

                    FilterSettings filterSettings = selected.layers[i];

                    // Only layers that are not enabled follow the tonality; updateProgressionSlots
                    // leaves layer 0 in that state and enables layers 1 and 2, so by default just
                    // the first slot moves.
                    if (filterSettings != null && !filterSettings.enabled) {

                        filterSettings.filterParams.step = state;
                        filterSettings.filterParams.pitch = ChordNotes.chordTable[ChordNotes.rowIndex][state];

                        // The selected slot's mask is rotated up by the step: with keyMask 0x91
                        // (bits 0, 4, 7) and step 2 the value becomes 0x244 (bits 2, 6, 9).
                        if (selected.secondary.selectedPosition == i)
                            selected.secondary.value = filterSettings.filterParams.keyMask << state;
                    }
                }

                harmonyView.updateChart(selected, true);

                paletteAdapter.model = selected;
                paletteAdapter.notifyItemRangeChanged(0, 3);

            } else {

                harmonyView.updateChart(selected, true);
            }

            Chord selectedChord = ChordCache.current;

            // Chords whose voicingId is 7 or 8 depend on the tonality and are rebuilt; other
            // voicings are left untouched.
            if (selectedChord.voicingId == 8 || selectedChord.voicingId == 7) {

                ChordCache.refreshVoicing(selectedChord);

                mainActivity.refreshChordState(true, false);
            }
        }
    }

    /**
     * Loads a chord chosen on the timeline into ChordCache.current, positions the instrument panel
     * and refreshes the activity's chord display.
     */
    @Override
    public void onChordSelected(TimelineChord timelineValue, int timelineIndex, boolean isStop, boolean apply) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        byte flags = timelineValue.shape.tonalityIndex;

        // The timeline chord's tonalityIndex is passed as both root arguments, so root and second
        // argument start equal.
        ChordCache.setRoot(flags, flags, false);

        Chord shape = ChordCache.current;

        shape.theme = timelineValue.shape.theme;
        shape.scaleIntervalCode = timelineValue.shape.scaleIntervalCode;

        int timelineNote;
        int degreeValue;

        // With keepScreenOn set, the panel follows the timeline chord's own root and intervals;
        // otherwise it stays on the global scale step and key mask.
        if (mainActivity.settings.keepScreenOn) {

            timelineNote = timelineValue.shape.tonalityIndex;
            degreeValue = timelineValue.shape.scaleIntervalCode;

        } else {

            timelineNote = ScaleTables.state.step;
            degreeValue = ScaleTables.state.keyMask;
        }

        mainActivity.instrumentController.setPanelPosition(timelineNote, degreeValue);

        // Decoding the chord code into the shape happens before setIntervals, which reads the
        // shape's intervalCode filled in here.
        ChordCodec.normalizeFlags(timelineValue.shape.code, 0, shape, true);

        ChordCache.setIntervals(shape.intervalCode, AppSettings.instance.octave, true);

        mainActivity.refreshChordState(isStop, true);
    }

    /**
     * Starts or stops playback of a wheel scale; a power state of true builds player parameters
     * from the scale code, current step and octave.
     */
    @Override
    public void onScaleToggled(ScaleItem chord, boolean powerState) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        if (!powerState) {

            AudioEngine.stop();

        } else {

            PlayerParams params = AudioEngine.getPlayerParams();

            params.configure(mainActivity.instrumentController, chord.scaleCode, ScaleTables.state.step,
                    AppSettings.instance.octave);

            AudioEngine.playSequence(params);
        }
    }

    /**
     * Writes a harmony chord into ChordCache.current, positions the instrument panel, writes its
     * degree label and refreshes the chord display; for group 2 styles it also records the chord
     * bits shifted by the root.
     */
    public void applyChord(HarmonyStyle scale, HarmonyChord value, boolean isStop) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        Chord chord = ChordCache.current;

        // Voicings 7 and 8 are kept; any other voicing is reset to 0 before the new chord is
        // applied.
        if (chord.voicingId != 7 && chord.voicingId != 8)
            chord.voicingId = 0;

        chord.scaleIntervalCode = value.scaleIntervalCode;

        // Root and bass get the same values, so the applied chord is always in root position.
        chord.tonalityIndex = chord.bassIndex = (byte) value.tonalityIndex;
        chord.tonality = chord.bass = (byte) value.tonality;

        ChordCodec.normalizeFlags(value.bits, 0, chord, true);

        if (mainActivity.settings.keepScreenOn) {

            mainActivity.instrumentController.setPanelPosition(value.tonalityIndex, value.scaleIntervalCode);

        } else {

            mainActivity.instrumentController.setPanelPosition(ScaleTables.state.step, ScaleTables.state.keyMask);
        }

        ChordCache.setIntervals(chord.intervalCode, AppSettings.instance.octave, true);

        // The label gets a prefix by functionType: 1 gives "N/", 2 gives "V/", 3 gives "subV/",
        // anything else only the numeral; for type 2 with intervalIndex i the text is "V/"
        // followed by romanNumerals[i]. The first write passes true and the appended numeral
        // passes false.
        if (value.functionType == 1) {
            chord.degreeInfo.writeString("N/", true);
            chord.degreeInfo.writeString(IntervalTable.romanNumerals[value.intervalIndex], false);

        } else if (value.functionType == 2) {
            chord.degreeInfo.writeString("V/", true);
            chord.degreeInfo.writeString(IntervalTable.romanNumerals[value.intervalIndex], false);

        } else if (value.functionType == 3) {
            chord.degreeInfo.writeString("subV/", true);
            chord.degreeInfo.writeString(IntervalTable.romanNumerals[value.intervalIndex], false);

        } else {
            chord.degreeInfo.writeString(IntervalTable.romanNumerals[value.intervalIndex], true);
        }

        mainActivity.refreshChordState(isStop, true);

        if (scale.getGroup() == 2) {

            // bits is widened to long before the shift, so a shift by tonalityIndex keeps
            // bits an int shift would lose.
            long currentParallels = (long) value.bits << (int) value.tonalityIndex;

            harmonyState.version = currentParallels;

            // The parallels list is rebuilt only when isStop is true.
            if (isStop)
                parallelsListAdapter.rebuild();
        }
    }

    /**
     * For group 2 styles, rebuilds the parallel-scale options from the current key mask and note
     * table and fills the filter list with each option rotated to the current step; other groups
     * hide the list.
     */
    public void updateParallelScales(HarmonyStyle selected) {

        MainActivity mainActivity = (MainActivity) getActivity();
        AppConfig appConfig = AppConfig.getInstance();
        if (mainActivity == null)
            return;

        if (selected.getGroup() == 2) {

            // Hint 8 is placed above the list by half its height: a 80 pixel list gives an offset
            // of -40.
            if (appConfig.shouldShowHint(8))
                mainActivity.hintPopup.show(parallelsScaleList, mainActivity.getResources().getString(R.string.hint_summary_harmony_parallel_scale), -(parallelsScaleList.getHeight() >> 1), 8);

            parallelsScaleList.setVisibility(View.VISIBLE);

            ScaleItem item;
            ScaleOption entry;
            ScaleOption option;
            ScaleOption globalOption;

            item = (ScaleItem) wheelAdapter.getSelectedItem();
            int keyMask = ScaleTables.state.keyMask;

            // Size is reset to 0 rather than clearing, and peekNext hands back an already
            // allocated element past the size, or null when none remains; entries are reused
            // instead of reallocated.
            harmonyState.scaleList.size = 0;
            option = (ScaleOption) harmonyState.scaleList.peekNext();

            if (option == null)
                option = new ScaleOption();

            // Entry 0 is always the current scale, named after the wheel selection or "0" when
            // nothing is selected.
            option.sortOrder = 0;
            option.mask = keyMask;
            option.scaleCode = IntervalTable.semitoneMask(option.mask);

            if (item != null)
                option.text.writeBuffer(item.name, true);
            else
                option.text.writeString("0", true);

            harmonyState.scaleList.add(option);

            // Indexes 1 to 11 add an entry only when notes[i] is nonzero; its sortOrder i is the
            // bit later set or toggled in the style index by the list handlers.
            for (int i = 1; i < 12; i++) {

                if (ScaleTables.state.notes[i] == 0)
                    continue;

                entry = (ScaleOption) harmonyState.scaleList.peekNext();
                if (entry == null)
                    entry = new ScaleOption();

                entry.sortOrder = i;
                entry.mask = ScaleTables.state.notes[i];
                entry.scaleCode = IntervalTable.semitoneMask(entry.mask);
                entry.text.writeBuffer(ScaleTables.scaleCaches[i], true);

                harmonyState.scaleList.add(entry);
            }

            FilterAdapter filterAdapter = parallelsListAdapter;

            filterAdapter.filterItems.size = 0;

            for (int i = 0; i < filterAdapter.store.scaleList.size; i++) {

                globalOption = (ScaleOption) filterAdapter.store.scaleList.elements[i];
                FilterAdapter.FilterItem filterItem = (FilterAdapter.FilterItem) filterAdapter.filterItems.peekNext();
                if (filterItem == null)
                    filterItem = new FilterAdapter.FilterItem();

                long pattern = globalOption.scaleCode;

                // Tile the 12-note pattern, move it to the current step and drop the lowest octave
                filterItem.bits = (pattern << 48 | (pattern << 12 | pattern | pattern << 24 | pattern << 36)) << ScaleTables.state.step >> 12;

                filterItem.setText(globalOption.text, true);
                // index is the position in the store's scale list, and onItemSelected and
                // onItemLongPress look it up in harmonyState.scaleList.
                filterItem.index = i;

                filterAdapter.filterItems.add(filterItem);
            }

            filterAdapter.select(0);

            parallelsListAdapter.rebuild();

        } else {
            parallelsScaleList.setVisibility(View.GONE);
        }
    }

    /**
     * For group 3 styles, gives a style without layers a default set of three, seeded from the
     * current wheel scale, and rebinds the palette; other groups hide it.
     */
    public void updateProgressionSlots(HarmonyStyle selected) {

        if (selected.getGroup() == 3) {

            ScaleItem tonalityItem = (ScaleItem) wheelAdapter.getSelectedItem();
            paletteRecyclerView.setVisibility(View.VISIBLE);

            if (selected.layers == null) {

                // Without layers and without a selected wheel scale there is nothing to seed, so
                // the palette is shown but not rebound.
                if (tonalityItem == null)
                    return;

                if (selected.layers == null) {

                    selected.layers = new FilterSettings[3];

                    for (int i = 0; i < 3; i++) {
                        selected.layers[i] = new FilterSettings();
                    }
                }

                for (int i = 0; i < 3; i++) {

                    // Layer 0 copies the current scale state and is left not enabled, which makes
                    // onConfirm keep it on the tonality; layers 1 and 2 are marked enabled and
                    // keep their defaults.
                    if (i == 0) {

                        selected.layers[i].enabled = false;

                        selected.layers[i].name.writeBuffer(tonalityItem.name, true);

                        // Selects slot 0 and stores its key mask rotated by the step, the same
                        // shift onConfirm and updateChordDegree use.
                        selected.secondary.value = ScaleTables.state.keyMask << ScaleTables.state.step;
                        selected.secondary.selectedPosition = 0;

                        selected.layers[i].filterParams.copyFrom(ScaleTables.state);

                    } else {

                        selected.layers[i].enabled = true;
                    }
                }
            }

            paletteAdapter.model = selected;
            paletteAdapter.notifyItemRangeChanged(0, 3);

        } else {

            paletteRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches the fragment's buttons by view id; ids not handled here go to the base class.
     */
    @Override
    public void onClick(View view) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        int id = view.getId();

        if (id == R.id.show_progression_line_icon) {

            MainActivity mActivity = (MainActivity) getActivity();
            if (mActivity == null)
                return;

            // With the panel open (sheetState above 0) the toolbar goes back to the current section
            // and the icon is cleared. Otherwise it moves to the last section and the icon is selected.
            if (mActivity.screenState.state.sheetState > 0) {
                collapsingToolbar.updateCurrentSection();
                progressionLineIcon.setActiveIcon(0);
                progressionLineIcon.setSelected(false);
            } else {
                collapsingToolbar.updateLastSection();
                progressionLineIcon.setActiveIcon(1);
                progressionLineIcon.setSelected(true);
            }

        } else if (id == R.id.scale_tonality) {

            // Opening the picker stores version 3, which harmonyLoadTask.run checks to reopen the
            // picker after a reload.
            mainActivity.audioHelper.showForMode(this, view.getId(), harmonyState.tonalityName, ScaleTables.state.step, 0, false, 3);

            harmonyState.version = 3;

        } else if (id == R.id.edit_params) {

            HarmonyStyle selected = (HarmonyStyle) harmonyState.library.currentItem();
            if (selected == null)
                return;

            HarmonyParamsSheet dialog = paramsDialog;

            // The sheet is shown first and then bound to the style before its views are refreshed,
            // so updateViews reads the new params.
            dialog.show();
            dialog.params = selected;
            dialog.updateViews();

        } else if (id == R.id.harmony_function_setting_icon) {

            NavigationUtils.navigateTo(mainActivity, R.id.action_action_harmony_modal_to_harmonySettingsFragment, new Bundle());

        } else {

            super.onClick(view);
        }
    }

    @Override
    public boolean onLongClick(View view) {

        MainActivity mainActivity = (MainActivity) getActivity();
        AppConfig appConfig = AppConfig.getInstance();
        if (mainActivity == null)
            return false;

        int id = view.getId();

        // Only edit_params gets its own hint, and only when hints are enabled; the popup sits a
        // quarter of the button height above it, so a 80 pixel button gives -20.
        if (id == R.id.edit_params && appConfig.hintsEnabled) {

            HintBar hintPopup = mainActivity.hintPopup;

            String hintText = mainActivity.getResources().getString(R.string.hint_summary_harmony_edit_params);
            int y = -(view.getHeight() >> 2);
            int eventType = appConfig.hintsEnabled ? 1 : 0;

            hintPopup.messageView.setText(hintText);
            hintPopup.iconView.setActiveIcon(eventType);
            hintPopup.showAt(view, y);
            hintPopup.hintId = 62;

            return true;
        }

        return super.onLongClick(view);
    }

    /**
     * Back is consumed in steps: first an expanded params drawer is sprung closed, then a toolbar
     * past section 0 returns to its current section; only when neither applies does it return
     * false.
     */
    @Override
    public boolean handleBackConsumed() {

        HarmonyParamsLibraryView paramsView = paramsLibraryView;
        boolean panelExpanded = paramsView.springScroller.value > 0;

        if (panelExpanded) {

            paramsView.springScroller.reset();
            paramsView.postInvalidateOnAnimation();
        }

        if (panelExpanded) {

            return true;
        }

        if (collapsingToolbar.isBeyondSection(0)) {

            collapsingToolbar.updateCurrentSection();
            return true;
        }

        return false;
    }

    /**
     * Binds the fragment to the shared ScaleStore, creating it on first use, inflates the layout
     * and finds the views that the load task and handlers rely on.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return null;

        // The store is created once per process and reused by every later instance of this screen.
        if (ScaleStore.instance == null)
            ScaleStore.instance = new ScaleStore(mainActivity);

        settings = harmonyState = ScaleStore.instance;

        rootView = layoutInflater.inflate(R.layout.fragment_harmony, container, false);

        loadingDialog = new ListDialog(mainActivity);
        paramsDialog = new HarmonyParamsSheet(mainActivity, this);
        harmonyController = new PaletteDialog(mainActivity);

        labelButton = rootView.findViewById(R.id.scale_tonality);

        scaleListRecyclerView = rootView.findViewById(R.id.scale_list_recycler_view);

        progressBar = rootView.findViewById(R.id.harmony_progress_bar);
        progressBar.setIndeterminate(true);

        paletteRecyclerView = rootView.findViewById(R.id.scale_palette_recycler_view);

        scaleListLayout = rootView.findViewById(R.id.scale_list_layout);

        collapsingToolbar = rootView.findViewById(R.id.collapsing_panel_layout);

        progressionLineIcon = rootView.findViewById(R.id.show_progression_line_icon);

        editParamsButton = rootView.findViewById(R.id.edit_params);

        // The toolbar section and icon state start from the activity's sheet state, matching what
        // onStateChanged sets later.
        if (mainActivity.screenState.state.sheetState > 0) {
            collapsingToolbar.setSection(3);
            progressionLineIcon.setActiveIcon(1);
            progressionLineIcon.setSelected(true);
        } else {
            collapsingToolbar.setSection(0);
            progressionLineIcon.setActiveIcon(0);
            progressionLineIcon.setSelected(false);
        }

        navigatorButton = rootView.findViewById(R.id.navigator_menu);

        paramsLibraryView = rootView.findViewById(R.id.params_library_view);
        paramsLibraryView.setListener(this);

        harmonyView = rootView.findViewById(R.id.harmony_view);

        parallelsScaleList = rootView.findViewById(R.id.parallels_scale_list);

        return rootView;
    }

    /**
     * Offset changes need no handling here; the empty body and the false lock satisfy the listener
     * contract.
     */
    @Override
    public void onOffsetChanged(float offset, View anchorView) {

    }

    public boolean isOffsetLocked() {
        return false;
    }

    /**
     * Syncs UI with two collapsible layouts: the panel toolbar forwards its state to the activity
     * and flips the progression icon, and the instrument section sets the chart's extra scroll
     * space.
     */
    @Override
    public void onStateChanged(int state, View view, int targetIndex, boolean stateChanged) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        int id = view.getId();

        if (id == R.id.collapsing_panel_layout) {

            mainActivity.screenState.onStateChanged(state, view, targetIndex, stateChanged);

            if (state > 0) {
                progressionLineIcon.setActiveIcon(1);
                progressionLineIcon.setSelected(true);
            } else {
                progressionLineIcon.setActiveIcon(0);
                progressionLineIcon.setSelected(false);
            }

        } else if (id == R.id.instrument_section_layout) {

            // In instrument mode 1 negative targets are clamped, so -3 becomes 0; other modes pass
            // the value through, negative included.
            if (AppConfig.getInstance().instrumentMode == 1)
                harmonyView.setExtraScrollSpace(Math.max(0, targetIndex));
            else
                harmonyView.setExtraScrollSpace(targetIndex);
        }
    }

    /**
     * Reloads the current harmony style view and scale list display.
     */
    public void refreshHarmony(HarmonyStyle selected) {

        if (selected == null)
            return;

        harmonyView.updateChart(selected, true);

        updateParallelScales(selected);

        updateProgressionSlots(selected);
    }

    @Override
    public void onItemClick(ListViewBase list, ListAdapter adapter, ListItem item, int position) {

    }

    /**
     * Selecting a parallel scale makes its mask the style's primary value and sets its sortOrder
     * bit: sortOrder 4 gives 16, so an index of 0x3 becomes 0x13.
     */
    @Override
    public void onItemSelected(ListViewBase list, ListAdapter adapter, ListItem item, int position) {

        ScaleOption tonalityItem;
        HarmonyStyle model;

        if (list.getId() == R.id.parallels_scale_list) {

            FilterAdapter.FilterItem filterItem = (FilterAdapter.FilterItem) item;

            tonalityItem = harmonyState.scaleList.get(filterItem.index);
            // An index past the current scale list yields null and the selection is ignored.
            if (tonalityItem == null)
                return;

            model = (HarmonyStyle) harmonyState.library.currentItem();
            if (model == null)
                return;

            int index = model.getIndex();

            int set = 1 << tonalityItem.sortOrder;
            index |= set;

            model.primary.value = tonalityItem.mask;
            model.setIndex(index);

            ((FilterAdapter) adapter).rebuild();

            harmonyView.updateChart(model, true);
        }
    }

    /**
     * Stops playback only while the audio sync notifier's phase is 1, and dismisses any dialog
     * still open so none remain when the fragment is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (AudioSyncNotifier.getInstance().phase == 1) {
            AudioEngine.stop();
        }

        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();

        if (scaleDialog != null && scaleDialog.isShowing())
            scaleDialog.dismiss();
    }

    /**
     * Performs the screen-state attach that onViewCreated skipped when the audio engine was not
     * ready.
     */
    @Override
    public void onAttached(MainActivity mainActivity) {
        mainActivity.screenState.attach(this, rootView);
    }

    /**
     * A long press flips the scale's sortOrder bit instead of setting it and leaves the primary
     * value alone: sortOrder 4 on an index of 0x13 gives 0x03, and a second press restores 0x13.
     */
    @Override
    public void onItemLongPress(ListViewBase list, ListAdapter adapter, ListItem item, int position) {

        ScaleOption tonalityItem;
        HarmonyStyle model;

        if (list.getId() == R.id.parallels_scale_list) {

            FilterAdapter.FilterItem filterItem = (FilterAdapter.FilterItem) item;

            tonalityItem = harmonyState.scaleList.get(filterItem.index);
            if (tonalityItem == null)
                return;

            model = (HarmonyStyle) harmonyState.library.currentItem();
            if (model == null)
                return;

            int index = model.getIndex();

            int set = 1 << tonalityItem.sortOrder;
            index ^= set;

            model.setIndex(index);

            ((FilterAdapter) adapter).rebuild();

            harmonyView.updateChart(model, true);
        }
    }

    /**
     * Refreshes the scale wheel when requested and releases the scale picker dialog.
     */
    @Override
    public void onDismissed(boolean isUpdate) {
        if (isUpdate) {
            wheelAdapter.registerRefresh();
        }
        // Clearing the reference means onStop does not try to dismiss a picker that has already
        // closed.
        scaleDialog = null;
    }

    /**
     * Opens the details screen of the given scale.
     *
     * @param tonalityItem the scale to show
     */
    @Override
    public void showScaleDetails(ScaleItem tonalityItem) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        Bundle args = new Bundle();
        args.putInt("s_detail_name_id", tonalityItem.id);
        NavigationUtils.navigateTo(mainActivity, R.id.action_action_harmony_modal_to_scaleDetailsFragment, args);
    }

    /**
     * Called for a palette layer change: when the layer is the selected slot, the style's
     * secondary mask becomes the layer's key mask rotated by its step, then the chart is redrawn.
     */
    public void updateChordDegree(FilterSettings layer, int activeLayer) {

        HarmonyStyle selectedScale = (HarmonyStyle) harmonyState.library.currentItem();
        if (selectedScale == null)
            return;

        if (activeLayer == selectedScale.secondary.selectedPosition)
            selectedScale.secondary.value = layer.filterParams.keyMask << layer.filterParams.step;

        harmonyView.updateChart(selectedScale, true);
    }

    /**
     * After the base handling, the current cached chord is pushed to the screen state so it shows
     * the selection just made.
     */
    @Override
    public void onSelectionChanged(ChordInfo value, ChartTStringedView selection) {
        super.onSelectionChanged(value, selection);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        mainActivity.screenState.setChord(ChordCache.current);
    }

    /**
     * Refreshes the tonality label and wheel after a toggle, and rebuilds the cached chord when
     * its voicing is 7 or 8, as onConfirm does.
     */
    @Override
    public void onToggle(boolean isSelection) {
        super.onToggle(isSelection);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], true, true);

        wheelAdapter.registerRefresh();

        Chord temp = ChordCache.current;

        if (temp.voicingId == 8 || temp.voicingId == 7) {

            ChordCache.refreshVoicing(temp);
            mainActivity.refreshChordState(false, false);
        }
    }

    /**
     * Draws the current style once the base is ready, passing false where the other chart
     * refreshes pass true.
     */
    @Override
    public void onReady() {
        super.onReady();

        HarmonyStyle selected = (HarmonyStyle) harmonyState.library.currentItem();
        if (selected == null)
            return;

        harmonyView.updateChart(selected, false);
    }

    /**
     * A new scale opens the scale screen with job 1; an existing one opens an editor dialog kept
     * in scaleDialog until onDismissed clears it.
     */
    @Override
    public void showScaleEditor(boolean isNew, ScaleItem current) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        if (isNew) {

            Bundle args = new Bundle();
            args.putInt("s_l_job", 1);

            NavigationUtils.navigateTo(mainActivity, R.id.action_action_wheel_to_action_scale, args);

        } else {

            scaleDialog = new FenroLinDialog(mainActivity, mainActivity.settings, this);
            scaleDialog.showForScale(current);
        }
    }

    /**
     * Cancels a pending showProgressTask on the bar and hides the bar only if the task had already
     * shown it.
     */
    public void hideProgress() {

        progressBar.removeCallbacks(showProgressTask);

        if (progressShown) {

            progressBar.setVisibility(View.INVISIBLE);
            progressShown = false;
        }
    }

    /**
     * Meant to be posted with a delay on the progress bar, so it can still be cancelled by
     * hideProgress before the bar appears.
     */
    public final Runnable showProgressTask = new Runnable() {

        @Override
        public void run() {

            progressShown = true;

            progressBar.setVisibility(View.VISIBLE);
        }
    };
}
