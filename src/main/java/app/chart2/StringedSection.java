/*
 * Runs the stringed-instrument bottom panel. It inflates one of two layouts, wires its buttons,
 * lists, fret slider and chart recycler back to itself, and keeps its settings in the shared
 * ChartSettings object. The constructor queues a Task whose execute reads saved preferences into
 * stringedState and applies a tuning, and whose run pushes those values into the views;
 * savePreferences writes the same keys back. A chosen or snapped chart is encoded, loaded into
 * ChordCache.current, drawn on stringedView and, depending on the hint flags, played through
 * AudioEngine. The style library in use is chosen by fretOffset: 0 uses this section's strumStyle
 * and strumSpeed, and 1 uses AudioEngine's libraryId and styleId.
 */
package app.chart2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.StringedPosition.StringedPositionActivity;
import com.mivatia.pocketcomposer.activity.capo.CapoActivity;
import com.mivatia.pocketcomposer.activity.chartFilter.ChartFilterParamSettingsActivity;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.MainPanelController;
import com.mivatia.pocketcomposer.activity.main.librarymanager.StyleManager;
import com.mivatia.pocketcomposer.activity.tuning.TuningActivity;
import com.mivatia.pocketcomposer.audio.AbsTrack;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.preference.RangeSliderPreference;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.instrument.stringed.StringedView;
import com.mivatia.pocketcomposer.widget.layout.BottomSectionLayout;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;
import com.mivatia.pocketcomposer.widget.layout.PanelCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.recycler.HorizontalSnapRecyclerView;
import com.mivatia.pocketcomposer.widget.slider.RangeSliderView;

import app.chart.ChartT;
import app.chart.ChartTCodec;
import app.chart.ChartTStringedView;
import app.chart.ChordVoicer;
import app.chart.VoicingOptions;

import app.io.ProjectDirectories;

import app.dialog.ActionDialog;
import app.dialog.YesNoDialog;

import app.main.AppSettings;

import app.audiopanel.PlayerParams;

import app.chord.Chord;
import app.chord.ChordCache;

import app.model.IntTriple;

import app.composer.db.ComposerDatabase;
import app.composer.db.TuningLoader;

import app.project.ExternalFileController;

import app.tuning.TuningModel;

import data.scale.ScaleTables;

import style.persist.StyleLibraryInfo;

import text.buffer.TrackingTextBuffer;

import threads.Task;

import tables.BitTables;

import info.ChordInfo;

import listmodel.ListAdapter;
import listmodel.ListItem;

import app.hint.HintBar;

import app.notes.NoteNames;

import keyboard.KeyboardInterface;

/**
 * Registered in the constructor as the chart recycler's snap listener, the chart adapter's
 * listener and the fret slider's change listener.
 */
public class StringedSection extends MainPanelController implements HorizontalSnapRecyclerView.OnSnapListener, ChartSnapAdapter.ChartSnapListener, RangeSliderView.RangeSliderChangeListener {

    /**
     * Set to indeterminate and hidden in the constructor; playSong hides it again on both of its
     * paths.
     */
    public ProgressBar progressBar;
    /**
     * The drawn instrument, also returned as this panel's KeyboardInterface by getPanelController.
     */
    public final StringedView stringedView;
    public final LabelButton editTuningButton;
    public final IconButton4 strummingIcon;
    public final ButtonLinearLayout strummingButton;
    /**
     * Its final knob values become the voicing fret bounds in onRangeChangeFinished and are saved
     * as the packed "fretRange" preference.
     */
    public final RangeSliderView fretRangeSlider;
    public final IconButton4 inversionIcon;
    public final ButtonLinearLayout inversionButton;
    public final LabelButton capoButton;
    public final ListViewBase rangeVerticalList;
    /**
     * Feeds the chart recycler and reports picks and snaps back here; most state changes end with
     * adapter.setActive(state.hintPending).
     */
    public final ChartSnapAdapter adapter;
    public final ListViewBase fitToList;
    public final ListViewBase chartAlgorithmList;
    /**
     * Points at the static ChartSettings.instance, so a newly built section reuses the existing
     * settings instead of starting from defaults.
     */
    public ChartSettings stringedState;
    /**
     * Position in the fit-to list, restored from "s_FitOption" (default 0) and passed to
     * stringedView.setRange.
     */
    public int fitOption;

    public StringedSection(MainActivity activity, LayoutInflater inflater, SharedPreferences preferences, ExternalFileController audioBridge) {
        // sectionsSwapped true inflates section_stringed, false inflates section_stringed_2; the
        // swap button flips this flag and rebuilds the instrument.
        super(activity, (BottomSectionLayout) inflater.inflate(activity.settings.sectionsSwapped ? R.layout.section_stringed : R.layout.section_stringed_2, activity.sectionContainer, false));
        strummingIcon = bottomSection.findViewById(R.id.for_strumming_icon);
        strummingButton = bottomSection.findViewById(R.id.for_strumming_button);
        strummingButton.setOnClickListener(this);
        fretRangeSlider = bottomSection.findViewById(R.id.fret_range);
        fretRangeSlider.setRangeSliderChangeListener(this);
        inversionIcon = bottomSection.findViewById(R.id.include_inversion_icon);
        inversionButton = bottomSection.findViewById(R.id.include_inversion_button);
        inversionButton.setOnClickListener(this);
        IconButton filterChartButton = bottomSection.findViewById(R.id.filter_chart);
        filterChartButton.setOnClickListener(this);
        filterChartButton.setOnLongClickListener(this);
        IconButton fitIconButton = bottomSection.findViewById(R.id.fit_icon);
        fitIconButton.setOnClickListener(this);
        fitIconButton.setOnLongClickListener(this);
        // Looked up through activity.sectionContainer rather than bottomSection, as are the range,
        // fit and ordering lists and the capo and edit-tuning buttons below.
        LabelButton moreSettingButton = activity.sectionContainer.findViewById(R.id.more_stringed_setting);
        moreSettingButton.setOnLongClickListener(this);
        moreSettingButton.setOnClickListener(this);
        IconButton changeToPianoButton = bottomSection.findViewById(R.id.change_to_piano);
        changeToPianoButton.setOnLongClickListener(this);
        // Clicks on this button go to the activity; only its long-click hint is handled here.
        changeToPianoButton.setOnClickListener(activity);
        IconButton stringedTuningIcon = bottomSection.findViewById(R.id.stringed_tuning_icon);
        stringedTuningIcon.setOnClickListener(this);
        stringedTuningIcon.setOnLongClickListener(this);
        IconButton swapOrderButton = bottomSection.findViewById(R.id.swap_order_of_sections);
        swapOrderButton.setOnClickListener(this);
        swapOrderButton.setOnLongClickListener(this);
        rangeVerticalList = activity.sectionContainer.findViewById(R.id.stringed_range_vertical);
        rangeVerticalList.setListViewListener(this);
        fitToList = activity.sectionContainer.findViewById(R.id.stringed_fit_to_list);
        chartAlgorithmList = activity.sectionContainer.findViewById(R.id.chart_algorithm_order_by_list);
        chartAlgorithmList.setListViewListener(this);
        fitToList.setListViewListener(this);
        capoButton = activity.sectionContainer.findViewById(R.id.capo);
        capoButton.setOnClickListener(this);
        editTuningButton = activity.sectionContainer.findViewById(R.id.edit_tuning);
        editTuningButton.setOnClickListener(this);
        stringedView = this.bottomSection.findViewById(R.id.stringedView);
        stringedView.setOnInstrumentChangeListener(this);
        progressBar = this.bottomSection.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);

        // selectedIndex falls back to 2 when "s_rangeV" was never saved; savePreferences writes it
        // back under the same key.
        selectedIndex = preferences.getInt("s_rangeV", 2);
        stringedView.setRangeVertical(selectedIndex);

        stringedView.setChordInfoDisplay(activity.settings.chordInfoDisplay);
        stringedView.setChordVisibility(activity.settings.showChord);
        stringedView.setScaleInfoDisplay(activity.settings.scaleInfoDisplay);
        stringedView.setScaleVisibility(activity.settings.showScale);
        stringedView.setInteraction(activity.settings.interaction);
        HorizontalSnapRecyclerView chartRecycler = this.bottomSection.findViewById(R.id.stringed_recycler);
        // Created only once; later constructions keep the existing instance and its settings.
        if (ChartSettings.instance == null) {
            ChartSettings.instance = new ChartSettings();
        }
        stringedState = ChartSettings.instance;
        // The adapter gets the same ChartSettings object, so changes made here are visible to it
        // without copying.
        adapter = new ChartSnapAdapter(activity, chartRecycler, stringedState);
        chartRecycler.setClipToPadding(false);
        chartRecycler.setListener(this);
        chartRecycler.setAdapter(adapter);
        adapter.listener = this;

        // Clears the voicing id of the cached chord before settings are loaded.
        ChordCache.current.voicingId = 0;
        // execute fills stringedState, fitOption and flagX from preferences and applies a tuning;
        // run then reads those fields to set up the views, including the restored list positions
        // and button selections.
        AppConfig.getInstance().taskRunner.submitOrPost(new Task() {

            @Override
            public void run() {
                // minFret holds the value saved as s_hand_configuration and fretsUsed the one
                // saved as s_bass_location.
                stringedView.setHandConfiguration(stringedState.minFret);
                stringedView.setBassLocation(stringedState.fretsUsed);
                rangeVerticalList.scrollByDelta(selectedIndex, 1);
                fitToList.scrollByDelta(fitOption, 1);
                stringedView.setRange(fitOption);
                stringedView.updateViewport(false);
                strummingButton.setSelected(stringedState.enabled);
                inversionButton.setSelected(stringedState.locked);
                chartAlgorithmList.scrollByDelta(stringedState.fretboardState.orderBy, 1);

                // Starts with both hint flags cleared, so the adapter is activated purely from
                // hintPending.
                StringedSection.this.state.hintShown = false;
                StringedSection.this.state.hintDismissed = false;
                stringedView.applyTuning(ScaleTables.state.step, ScaleTables.state.keyMask);
                adapter.setActive(StringedSection.this.state.hintPending);

                // Styles are refreshed only once the audio engine is ready, because refreshStyles
                // may read AudioEngine.libraryId and styleId.
                if (AudioEngine.isReady) {
                    refreshStyles();
                }

                // A loaded project passed in at construction overrides the stored tuning. refresh
                // is true so the view re-applies the scale, and the button and view are laid out
                // again because their text and geometry changed.
                if (audioBridge != null && audioBridge.store.loaded) {
                    applyTuning(audioBridge.project, audioBridge.audioBridge, true);
                    editTuningButton.requestLayout();
                    stringedView.requestLayout();
                }
            }

            @Override
            public void execute(Task owner) {
                // Restore the options last used in the tuning query panel.
                stringedState.chordFilter.first = preferences.getInt("tq_tuning_capo", stringedState.chordFilter.first);
                stringedState.chordFilter.second = preferences.getInt("tq_p_c", stringedState.chordFilter.second);
                stringedState.chordFilter.third = preferences.getInt("tq_p_c_b", stringedState.chordFilter.third);

                // Each int read falls back to the field's current value, so a missing key keeps
                // the ChartSettings default. The strumming and inversion flags instead default to
                // false.
                stringedState.chordRange.selectedId = preferences.getInt("tq_instrument", stringedState.chordRange.selectedId);
                stringedState.noteRange.selectedId = preferences.getInt("tq_tuning", stringedState.noteRange.selectedId);
                stringedState.enabled = preferences.getBoolean("tq_strumming", false);
                stringedState.locked = preferences.getBoolean("tq_inversions", false);
                // These keys must match the ones in savePreferences; the key names differ from the
                // field names, so go by the keys when changing either side.
                stringedState.fretsUsed = preferences.getInt("s_bass_location", stringedState.fretsUsed);
                stringedState.minFret = preferences.getInt("s_hand_configuration", stringedState.minFret);
                stringedState.stringCount = preferences.getInt("s_fig_mul", stringedState.stringCount);
                stringedState.tuningIndex = preferences.getInt("s_gate_mul", stringedState.tuningIndex);
                stringedState.strumStyle = preferences.getInt("s_lib_id", stringedState.strumStyle);
                stringedState.strumSpeed = preferences.getInt("s_sty_id", stringedState.strumSpeed);

                // The voicer is rebuilt from the whole preferences object, and its enabled flag
                // mirrors the inversion setting, as the inversion button does later.
                stringedState.fretboardState = new ChordVoicer(preferences);
                stringedState.fretboardState.enabled = stringedState.locked;
                AppConfig appConfig = AppConfig.getInstance();
                appConfig.taskRunner.submitOrPost(new PreferenceLoadTask(StringedSection.this, true), true);

                // flagX is stored as "i_loop" and written back in savePreferences.
                flagX = preferences.getBoolean("i_loop", false);
                fitOption = preferences.getInt("s_FitOption", 0);

                // Icon index 1 shows the option on and 0 off.
                strummingIcon.setIcon(stringedState.enabled ? 1 : 0, false);
                inversionIcon.setIcon(stringedState.locked ? 1 : 0, false);

                // Loads the tuning whose id was saved as "tq_tuning" from the composer database
                // into chordBuilder.
                TuningLoader symbolLibrary = AppSettings.instance.symbolLibrary;
                ComposerDatabase composerDB = ComposerDatabase.getInstance(activity);
                symbolLibrary.load(composerDB, stringedState.chordBuilder, stringedState.noteRange.selectedId);
                // When a project is loaded, its tuning wins and the return skips the stored one;
                // refresh is false because run applies the scale to the view afterwards.
                if (activity.playbackController.store.loaded && activity.playbackController.project != null) {
                    applyTuning(activity.playbackController.project, activity.playbackController.audioBridge, false);
                    return;
                }

                // Otherwise the stored tuning is applied, with chordFilter as the capo triple
                // whose first value is saved as "tq_tuning_capo".
                applyTuning(stringedState.chordBuilder, stringedState.chordFilter, false);
            }
        }, true);

        // fretOffset picks the style library refreshStyles shows: 0 for the instrument library, 1
        // for the global one.
        menuOptionList.setSelectedPosition(stringedState.fretOffset, true);
    }

    /**
     * A null chart clears the drawn notes and stops there. Otherwise the chart is encoded, cached,
     * played when state.hintPending is set, drawn, and handed to the screen unless state.hintShown
     * is set.
     */
    public void playSong(ChartT chord, boolean focus) {
        if(chord == null) {
            stringedView.isScrolling = false;
            stringedView.stringedState.noteMask.reset(BitTables.EMPTY);
            stringedView.updateViewport(false);
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // encodeFrets leaves its result in the static ChartTCodec.encodedResult, which
        // ChordCache.load reads at once, so nothing may encode between these two calls.
        ChartTCodec.encodeFrets(chord.tab);
        ChordCache.load(chord, ChartTCodec.encodedResult);

        // Playing only happens when hintPending is set; onItemSelected sets it just before calling
        // here. If screenState.previewChord returns true it has handled the chord, and AudioEngine
        // is skipped.
        if (state.hintPending) {
            boolean playbackReady = false;
            MainActivity ref = activityRef.get();
            if (ref != null && ref.screenState != null) {
                playbackReady = ref.screenState.previewChord(ChordCache.current);
            }

            if (!playbackReady) {
                PlayerParams playerParams = AudioEngine.getPlayerParams();
                playerParams.configure(stringedState, ChordCache.current);
                AudioEngine.playSequence(playerParams);
            }
        }

        // Draws the chart against the current BitTables state and passes focus on to the view.
        stringedView.setChordState(chord, BitTables.currentState, focus);

        progressBar.setVisibility(View.INVISIBLE);

        // With hintShown set, the chart is drawn here but the screen keeps its previous chord.
        if(activityRef != null && activityRef.get() != null && !state.hintShown) {
            activityRef.get().screenState.setChord(ChordCache.current);
        }
    }

    /**
     * Applies a tuning and capo triple to the shared tables and the view, then updates both button
     * labels and the voicer's geometry.
     */
    public void applyTuning(TuningModel tuning, IntTriple arpeggioMode, boolean refresh) {
        // Drone argument 5 for a tuning with a short string, -1 for none.
        stringedView.setBanjoDrone(tuning.shortString ? 5 : -1);
        // setTuning runs before resetNoteArrays, and the capo offsets from arpeggioMode are
        // applied after the reset.
        BitTables.setTuning(tuning);
        stringedView.resetNoteArrays();
        BitTables.setOffsets(arpeggioMode);

        // Only callers that will not otherwise re-apply the scale pass refresh as true.
        if (refresh) {
            stringedView.applyTuning(ScaleTables.state.step, ScaleTables.state.keyMask);
        }

        editTuningButton.setText(tuning.tuning, true, false);
        LabelButton tuningButton = editTuningButton;
        // The second label line is written only when the button's label paint exists; its layout
        // is then recomputed and a redraw posted.
        if (tuningButton.labelPaint != null) {
            tuningButton.label2.writeBuffer(tuning.name, true);
            tuningButton.updateLabelLayout();
            tuningButton.postInvalidate();
        }
        // arpeggioMode.first indexes the note-name table for the capo label, so a value of 2 shows
        // NoteNames.names[2].
        capoButton.setTextString(NoteNames.names[arpeggioMode.first], true, false);
        // The voicer's geometry comes from the tuning's string length and its first and last
        // string spacing.
        stringedState.fretboardState.computeGeometry(tuning.stringLength, tuning.stringSpaceFirst, tuning.stringSpaceLast);
    }

    @Override
    public void handleIntent(MainActivity activity, Intent intent) {
        // With no "file_r_id" extra, the directory index falls back to barreMode, which
        // onOpenLibrary set to the chosen track.
        int trackIndex = intent.getIntExtra("file_r_id", stringedState.barreMode);

        ProjectDirectories instance = ProjectDirectories.getInstance(activity);
        TrackingTextBuffer sBuf = instance.getDirectory(trackIndex);
        // The path is copied into a String before undo rolls the buffer back, so the payload keeps
        // it.
        String absoluteFilePath = sBuf.toString();
        loadStyleTask.payload = absoluteFilePath;
        AppConfig appConfig = AppConfig.getInstance();
        // loadStyleTask reads barreMode and capoFret, which onOpenLibrary stored before the file
        // explorer opened.
        appConfig.taskRunner.submitOrPost(loadStyleTask, true);
        sBuf.undo();
    }

    @Override
    public void onItemSelected(ListViewBase parent, ListAdapter listAdapter, ListItem item, int position) {
        int id = parent.getId();
        if(id == R.id.stringed_range_vertical) {
            selectedIndex = position;
            stringedView.setRangeVertical(position);
        } else if(id == R.id.stringed_fit_to_list) {
            // The fit list also updates the viewport at once, with true where the constructor's
            // run passes false.
            fitOption = position;
            stringedView.setRange(position);
            stringedView.updateViewport(true);
        } else if(id == R.id.chart_algorithm_order_by_list) {
            // A new ordering clears hintShown and sets hintDismissed before the adapter is
            // reactivated.
            stringedState.fretboardState.setOrderBy(position);
            state.hintShown = false;
            state.hintDismissed = true;
            adapter.setActive(state.hintPending);
        } else if (id == R.id.style_list) {
            // For the instrument library, the style is stored as strumSpeed. Clearing
            // hintDismissed makes onChordChanged skip the preview check, so the current chord
            // always replays through AudioEngine with the new style.
            if (stringedState.fretOffset == 0) {
                stringedState.strumSpeed = position;
                state.hintDismissed = false;
                onChordChanged(ChordCache.current);
            } else {
                // For the global library, the style goes to AudioEngine and a sequence is played
                // from the active scale mask, step and octave.
                AudioEngine.styleId = position;
                PlayerParams playerParams = AudioEngine.getPlayerParams();
                playerParams.configure(this, ScaleTables.state.activeMask, ScaleTables.state.step, AppSettings.instance.octave);
                AudioEngine.playSequence(playerParams);
            }
        } else {
            // Picking a library (0 instrument, 1 global) switches which style library refreshStyles
            // shows. This id, and any other unmatched id, still goes through the base handler.
            if(id == R.id.menu_option_list && position < 2) {
                stringedState.fretOffset = position;
                refreshStyles();
            }

            super.onItemSelected(parent, listAdapter, item, position);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        PanelCoordinatorLayout panelLayout;
        MainActivity activity = activityRef.get();

        if(id == R.id.fit_icon) {
            panelLayout = activity.panelLayout;
            // Opens panel child 3 next to the pressed view; the tuning icon below opens child 4.
            panelLayout.selectChildAt(3, v);
        } else if(id == R.id.more_stringed_setting) {
            activity.panelLayout.resetPanels();

            Intent posIntent = new Intent(activity, StringedPositionActivity.class);
            posIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 48 identifies this result to the activity.
            activity.launchForResult(posIntent, 48);
            return;
        } else if(id == R.id.stringed_tuning_icon) {
            panelLayout = activity.panelLayout;
            panelLayout.selectChildAt(4, v);
        } else if(id == R.id.swap_order_of_sections) {
            // Flips which layout the constructor inflates. Current settings are saved and
            // committed, which writes synchronously, before the instrument is rebuilt with the
            // other layout.
            activity.settings.sectionsSwapped ^= true;
            SharedPreferences.Editor editor = activity.preferences.edit();
            activity.instrumentController.savePreferences(editor);
            editor.commit();
            activity.rebuildInstrument(null);
            return;
        } else if(id == R.id.edit_tuning) {
            activity.panelLayout.resetPanels();

            // With a project stopped or pending, a dialog is shown first. Accepting does nothing;
            // rejecting resets the playback controller and then opens the tuning screen with
            // request 36, as the direct path does.
            if (activity.playbackController.store.stopped || activity.playbackController.store.pending) {
                String title = activity.getResources().getString(R.string.app_name);
                String text = activity.getResources().getString(R.string.stringed_capo_project_opened);
                ActionDialog.Listener confirmationTask = new ActionDialog.Listener() {
                    @Override
                    public void onAccept() {

                    }

                    @Override
                    public void onReject() {
                        activity.playbackController.reset();

                        Intent intent = new Intent(activity, TuningActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.launchForResult(intent, 36);
                    }
                };
                YesNoDialog.create(activity, confirmationTask).showWithSummary(title, text);
            } else {
                Intent intent = new Intent(activity, TuningActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.launchForResult(intent, 36);
            }
            return;
        } else if(id == R.id.capo) {
            activity.panelLayout.resetPanels();

            // Same flow as edit_tuning, but it opens the capo screen with request 50.
            if (activity.playbackController.store.stopped || activity.playbackController.store.pending) {
                String title = activity.getResources().getString(R.string.app_name);
                String text = activity.getResources().getString(R.string.stringed_capo_project_opened);
                ActionDialog.Listener confirmationTask = new ActionDialog.Listener() {
                    @Override
                    public void onAccept() {

                    }

                    @Override
                    public void onReject() {
                        activity.playbackController.reset();

                        Intent intent = new Intent(activity, CapoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.launchForResult(intent, 50);
                    }
                };
                YesNoDialog.create(activity, confirmationTask).showWithSummary(title, text);
            } else {
                Intent intent = new Intent(activity, CapoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.launchForResult(intent, 50);
            }
            return;
        } else if (id == R.id.for_strumming_button) {
            // With strumming on, voicings may not mute strings below or between played ones; with
            // it off, both are allowed. For example, turning strumming on sets both allowMute
            // flags to false.
            stringedState.enabled = !stringedState.enabled;
            strummingButton.setSelected(stringedState.enabled);
            strummingIcon.setIcon(stringedState.enabled ? 1 : 0, true);
            ChordVoicer voicer = stringedState.fretboardState;
            VoicingOptions voicingOptions = voicer.options;
            voicingOptions.allowMuteBelow = !stringedState.enabled;
            voicingOptions.allowMuteBetween  = !stringedState.enabled;
        } else if (id == R.id.include_inversion_button) {
            stringedState.locked = !stringedState.locked;
            inversionButton.setSelected(stringedState.locked);
            inversionIcon.setIcon(stringedState.locked ? 1 : 0, true);
            // The voicer's enabled flag always mirrors the inversion setting, as in the
            // constructor's execute.
            stringedState.fretboardState.enabled = stringedState.locked;
        } else if (id == R.id.filter_chart) {
            AppConfig appConfig = AppConfig.getInstance();
            // The filter screen is launched from the task's execute with request 37; its run does
            // nothing.
            appConfig.taskRunner.submit(new Task() {

                @Override
                public void run() {

                }

                @Override
                public void execute(Task owner) {
                    Intent intent = new Intent(activity, ChartFilterParamSettingsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.launchForResult(intent, 37);
                }
            });
            return;
        } else {
            // Other ids go to the shared icon handler and skip the hint reset below.
            handleIconClick(activity, v, id);
            return;
        }

        // Reached only from the fit, tuning-icon, strumming and inversion branches.
        state.hintShown = false;
        state.hintDismissed = true;
        adapter.setActive(state.hintPending);
    }

    @Override
    public boolean onLongClick(View v) {
        MainActivity activity;
        HintBar hintPopup;
        int arrowPosition = 0x3E;
        String message;
        int yOffset;
        int state;

        if(activityRef == null) {
            return false;
        }

        activity = activityRef.get();
        AppConfig appConfig = AppConfig.getInstance();

        if(activity == null) {
            return false;
        }

        int id = v.getId();

        if(id == R.id.change_to_piano) {
            if(appConfig.hintsEnabled) {
                hintPopup = activity.hintPopup;
                message = activity.getResources().getString(R.string.hint_summary_change_to_piano);
                // The popup is raised by a quarter of the view height, so an 80-pixel button gives
                // yOffset -20.
                yOffset = -(v.getHeight() >> 2);
                // Always 1 here, since each branch is entered only when hintsEnabled is true.
                state = appConfig.hintsEnabled ? 1 : 0;

                hintPopup.messageView.setText(message);
                hintPopup.iconView.setActiveIcon(state);
                hintPopup.showAt(v, yOffset);
                // All five hints are shown with the same hint id, arrowPosition.
                hintPopup.hintId = arrowPosition;
                return true;
            }
        } else if(id == R.id.fit_icon) {
            if(appConfig.hintsEnabled) {
                hintPopup = activity.hintPopup;
                message = activity.getResources().getString(R.string.hint_summary_fit_icon);
                yOffset = -(v.getHeight() >> 2);
                state = appConfig.hintsEnabled ? 1 : 0;

                hintPopup.messageView.setText(message);
                hintPopup.iconView.setActiveIcon(state);
                hintPopup.showAt(v, yOffset);
                hintPopup.hintId = arrowPosition;
                return true;
            }
        } else if(id == R.id.stringed_tuning_icon) {
            if(appConfig.hintsEnabled) {
                hintPopup = activity.hintPopup;
                message = activity.getResources().getString(R.string.hint_summary_stringed_tuning_icon);
                yOffset = -(v.getHeight() >> 2);
                state = appConfig.hintsEnabled ? 1 : 0;

                hintPopup.messageView.setText(message);
                hintPopup.iconView.setActiveIcon(state);
                hintPopup.showAt(v, yOffset);
                hintPopup.hintId = arrowPosition;
                return true;
            }
        } else if(id == R.id.filter_chart) {
            if(appConfig.hintsEnabled) {
                hintPopup = activity.hintPopup;
                message = activity.getResources().getString(R.string.hint_summary_stringed_filter_chart);
                yOffset = -(v.getHeight() >> 2);
                state = appConfig.hintsEnabled ? 1 : 0;

                hintPopup.messageView.setText(message);
                hintPopup.iconView.setActiveIcon(state);
                hintPopup.showAt(v, yOffset);
                hintPopup.hintId = arrowPosition;
                return true;
            }
        } else if (id == R.id.swap_order_of_sections) {
            if(appConfig.hintsEnabled) {
                hintPopup = activity.hintPopup;
                message = activity.getResources().getString(R.string.hint_summary_stringed_swap);
                yOffset = -(v.getHeight() >> 2);
                state = appConfig.hintsEnabled ? 1 : 0;

                hintPopup.messageView.setText(message);
                hintPopup.iconView.setActiveIcon(state);
                hintPopup.showAt(v, yOffset);
                hintPopup.hintId = arrowPosition;
                return true;
            }
        }

        return super.onLongClick(v);
    }

    @Override
    public void setLayoutEnabled(boolean enabled) {
        Chord chord = ChordCache.current;
        ChartTStringedView chart = chord.chart;
        if(chart.tab == 0 && !enabled) {
            state.hintShown = true;
            state.hintDismissed = false;
            adapter.setActive(state.hintPending);
        } else {
            stringedView.isScrolling = false;
            // The comparison is made before lastState is overwritten; doing it after would never
            // trigger refreshNotes.
            boolean reset = stringedView.stringedState.lastState != BitTables.currentState;
            stringedView.stringedState.lastState = BitTables.currentState;

            // When the chord is hidden, the note mask is cleared rather than filled from the
            // chart.
            if (stringedView.chordVisible && chart != null) {
                stringedView.stringedState.snapshot.copyFrom(chart);
                stringedView.stringedState.noteMask.setFrom(stringedView.stringedState.lastState, chart.tab);
            } else {
                stringedView.stringedState.noteMask.reset(BitTables.EMPTY);
            }

            if(reset) {
                stringedView.refreshNotes();
            }
            stringedView.updateViewport(false);
        }
        // The symbol view is updated on both paths.
        symbolView.set(chord);
    }

    @Override
    public void setPanelMode(int state) {
        stringedView.postInvalidateOnAnimation();
    }

    @Override
    public void onChordChanged(Chord chord) {
        boolean startPlayback = true;
        if (state.hintDismissed) {
            MainActivity ref = activityRef.get();
            if (ref != null && ref.screenState != null) {
                startPlayback = !ref.screenState.previewChord(chord);
            }
        }

        if (startPlayback) {
            PlayerParams playerParams = AudioEngine.getPlayerParams();
            playerParams.configure(stringedState, chord);
            AudioEngine.playSequence(playerParams);
        }
    }

    @Override
    public void resetPanels() {
        stringedView.isScrolling = false;
        stringedView.stringedState.selectMask.reset(BitTables.EMPTY);
        stringedView.stringedState.noteMask.reset(BitTables.EMPTY);
        stringedView.stringedState.fingerMask.reset(BitTables.EMPTY);
        stringedView.postInvalidateOnAnimation();
    }

    @Override
    public void onChordSelected(ExternalFileController audioBridge) {
        applyTuning(stringedState.chordBuilder, stringedState.chordFilter, true);

        editTuningButton.requestLayout();
        stringedView.requestLayout();

        state.hintShown = false;
        state.hintDismissed = false;
        state.hintPending = false;
        adapter.setActive(false);
    }

    /**
     * Loads a style file into a track slot and then points the matching library selection at that
     * slot.
     */
    public final Task loadStyleTask = new Task() {
        // Set by execute when loading throws, and checked by run so a failed load leaves the
        // selection unchanged.
        private volatile boolean loadFailed;

        @Override
        public void run() {
            if (loadFailed)
                return;
            // barreMode 1 targets this section's own library fields, with style 0 as strumSpeed.
            // Any other track sets AudioEngine's library and style 0. Both paths end with
            // refreshStyles.
            if (stringedState.barreMode == 1) {
                stringedState.strumStyle = stringedState.capoFret;
                stringedState.strumSpeed = 0;
            } else {
                AudioEngine.libraryId = stringedState.capoFret;
                AudioEngine.styleId = 0;
            }

            refreshStyles();
        }

        @Override
        public void execute(Task owner) {
            loadFailed = false;
            try {
                // barreMode picks the track and capoFret picks the style slot. The native library
                // is loaded only when loadStyle returns a style. Any exception is printed, the
                // slot keeps whatever loadStyle stored, and run then leaves the selection as it was.
                AbsTrack track = AudioEngine.trackManager.patternTracks[stringedState.barreMode];
                // The result is stored even when loadStyle returns null, so a failed parse clears
                // that slot.
                track.styles[stringedState.capoFret] = StyleManager.loadStyle((String) payload);

                if(track.styles[stringedState.capoFret] != null) {
                    StyleManager.nLoadLibrary((String) payload, 0, stringedState.barreMode, stringedState.capoFret);
                }
            } catch(Exception e) {
                loadFailed = true;
                e.printStackTrace();
            }
        }
    };

    @Override
    public void refreshLayout() {
        refreshStyles();
    }

    @Override
    public void onItemSelected(StyleLibraryInfo item, int libraryType, int libraryId, int styleId, boolean playback) {
        if (libraryType == 1) {
            stringedState.strumStyle = libraryId;
            stringedState.strumSpeed = styleId;
        } else {
            AudioEngine.libraryId = libraryId;
            AudioEngine.styleId = styleId;
        }

        styleListAdapter.populate(item, styleId);
    }

    /**
     * fretOffset 0 selects entry type 1 with this section's library and style, 1 selects type 2
     * with AudioEngine's; any other value changes nothing.
     */
    public final void refreshStyles() {
        if (stringedState.fretOffset == 0) {
            styleLibraryAdapter.setSelection(styleLibraryView, 1, stringedState.strumStyle, stringedState.strumSpeed, true);
        } else if (stringedState.fretOffset == 1) {
            styleLibraryAdapter.setSelection(styleLibraryView, 2, AudioEngine.libraryId, AudioEngine.styleId, true);
        }
    }

    @Override
    public void onOpenLibrary(int trackIndex, int libraryId) {
        if (activityRef == null) {
            return;
        }

        MainActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        stringedState.barreMode = trackIndex;
        stringedState.capoFret = libraryId;
        Intent explorerIntent = new Intent(activity, FileExplorerActivity.class);
        explorerIntent.putExtra("file_r_id", trackIndex == 2 ? 5 : trackIndex);
        explorerIntent.putExtra("file_e_m", 1);
        explorerIntent.putExtra("exp_title", activity.getResources().getString(R.string.file_explorer_open_library));
        explorerIntent.putExtra("flags", FileExplorerActivity.packFlags(false, false, false));
        activity.drumStyleLauncher.launch(explorerIntent, null);
    }

    @Override
    public KeyboardInterface getPanelController() {
        return stringedView;
    }

    /**
     * Forwards the chord info and chart to the selection listener, and does nothing when no
     * listener is set.
     */
    public void notifyChordChanged(ChordInfo info, ChartTStringedView chart) {
        MainPanelController.SelectionListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }
        listener.onSelectionChanged(info, chart);
    }

    @Override
    public void savePreferences(SharedPreferences.Editor preferences) {
        preferences.putBoolean("i_loop", flagX);

        preferences.putInt("tq_tuning_capo", stringedState.chordFilter.first);
        preferences.putInt("tq_p_c", stringedState.chordFilter.second);
        preferences.putInt("tq_p_c_b", stringedState.chordFilter.third);

        preferences.putInt("tq_instrument", stringedState.chordRange.selectedId);
        preferences.putInt("tq_tuning", stringedState.noteRange.selectedId);

        preferences.putBoolean("tq_strumming", stringedState.enabled);
        preferences.putBoolean("tq_inversions", stringedState.locked);

        preferences.putInt("chart_order_by", stringedState.fretboardState.orderBy);

        preferences.putInt("s_bass_location", stringedState.fretsUsed);
        preferences.putInt("s_hand_configuration", stringedState.minFret);
        preferences.putInt("s_fig_mul", stringedState.stringCount);
        preferences.putInt("s_gate_mul", stringedState.tuningIndex);
        preferences.putInt("s_lib_id", stringedState.strumStyle);
        preferences.putInt("s_sty_id", stringedState.strumSpeed);
        preferences.putInt("s_FitOption", fitOption);
        preferences.putInt("s_rangeV", selectedIndex);
    }

    @Override
    public void updateViews() {
        activityRef.get().sectionContainer.removeView(this.bottomSection);
        activityRef = null;
    }

    @Override
    public void setCurrentPage(int interactionMode) {
        stringedView.setInteraction(interactionMode);
    }

    @Override
    public void onPanelClosed() {

    }

    @Override
    public void refreshSettings() {
        stringedView.refreshNotes();
    }

    @Override
    public void setPanelPosition(int step, int keyMask) {
        stringedView.applyTuning(step, keyMask);
    }

    @Override
    public void setOptionVisibility(boolean hasVisibleOptions, boolean forced) {
        state.hintShown = false;
        state.hintDismissed = true;
        state.hintPending = hasVisibleOptions;
        adapter.setActive(hasVisibleOptions);
        Chord currentChord = ChordCache.current;
        symbolView.set(currentChord);
    }

    @Override
    public int getPanelIndex() {
        return 8;
    }

    @Override
    public void onItemLongPress(ListViewBase listView, ListAdapter layout, ListItem view, int position) {

    }

    @Override
    public void onItemClick(ListViewBase listView, ListAdapter layout, ListItem view, int position) {

    }

    @Override
    public void onValueChanged(int position, int left, int right) {}

    @Override
    public void onRangeChangeFinished(RangeSliderView view, int min, int max) {
        VoicingOptions pianoQuery = stringedState.fretboardState.options;
        pianoQuery.minFret = min;
        pianoQuery.maxFret = max;
        state.hintShown = false;
        state.hintDismissed = true;
        adapter.setActive(state.hintPending);

        AppConfig appConfig = AppConfig.getInstance();
        appConfig.taskRunner.submit(saveFretRangeTask);
    }

    @Override
    public void onRangeChanged(RangeSliderView view, int min, int max) {

    }

    @Override
    public void onItemSelected(View view, int position, boolean playback) {
        // Setting hintPending before playSong makes a user pick audible.
        ChartT chord = adapter.chordAt(position);
        state.hintShown = false;
        state.hintPending = true;
        if (chord != null) {
            // Listeners are reset only when the adapter returns a chart at that position.
            AudioSyncNotifier.getInstance().resetListeners();
            playSong(chord, true);
        }
    }

    @Override
    public void onItemSnapped(View v, int position, boolean changed) {
        if (!changed) {
            ChartT chord = adapter.chordAt(position);
            if (chord != null) {
                ChartTCodec.encodeFrets(chord.tab);
                ChordCache.load(chord, ChartTCodec.encodedResult);
                stringedView.setChordState(chord, BitTables.currentState, true);

                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().screenState.setChord(ChordCache.current);
                }
            }
        }
    }

    /**
     * Saves the fret range; execute does nothing and run writes the preference.
     */
    public final Task saveFretRangeTask = new Task() {

        @Override
        public void execute(Task owner) {

        }

        @Override
        public void run() {
            SharedPreferences preferences = activityRef.get().preferences;
            SharedPreferences.Editor editor = preferences.edit();
            // The knob values are read when run executes, not taken from onRangeChangeFinished,
            // and are packed together with the bounds 0 and 24. apply writes the preference in the
            // background.
            editor.putLong("fretRange", RangeSliderPreference.packRange(fretRangeSlider.getLeftKnobValue(), fretRangeSlider.getRightKnobValue(), 0, 24));
            editor.apply();
        }
    };
}
