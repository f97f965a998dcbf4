/*
 * Drives the piano panel by wiring the keyboard view, the range and fit-to lists, the inversion
 * and voicing lists and the octave selector to one shared PianoSettings instance and to the audio
 * engine. A chord change is either passed to the activity's screen state for preview or played as
 * a sequence built from the chosen style and library ids. The style list shows the instrument ids
 * kept in settings or the global ids kept on AudioEngine, depending on settings.menuOption.
 * Loading a library goes through onOpenLibrary, which records the target slot, then handleIntent,
 * which submits loadStyleTask. Preferences read in the constructor are written back by
 * savePreferences under the same keys.
 */
package app.piano;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.MainPanelController;
import com.mivatia.pocketcomposer.activity.main.librarymanager.StyleLibraryAdapter;
import com.mivatia.pocketcomposer.activity.main.librarymanager.StyleManager;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.HorizontalSelector;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.button.SelectorView;
import com.mivatia.pocketcomposer.widget.button.SymbolView;
import com.mivatia.pocketcomposer.widget.instrument.piano.PianoView;
import com.mivatia.pocketcomposer.widget.layout.BottomSectionLayout;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import text.buffer.EllipsisTextBuffer;
import text.buffer.TrackingTextBuffer;

import threads.Task;

import app.audiopanel.PlayerParams;
import app.chart.ChartTStringedView;
import app.chord.Chord;
import app.chord.ChordCache;
import app.bravaro.PackedChordData;
import app.chords.ChordNotes;
import app.io.ProjectDirectories;
import app.main.AppSettings;
import app.main.ChoiceListAdapter;
import app.bribenor.BribeNorController;
import app.project.ExternalFileController;
import style.persist.StyleLibraryInfo;

import data.scale.ScaleTables;

import listmodel.ListAdapter;
import listmodel.ListItem;
import listmodel.ScrollListener;

import app.hint.HintBar;

import keyboard.KeyboardInterface;

import info.ChordInfo;

public class PianoSection extends MainPanelController implements SelectorView.OnSelectedListener {
    /**
     * execute loads the style at the payload path into slot fileIndex of the pattern track chosen
     * by fileRootId and, if that gives a result, also loads the library; any exception sets
     * loadFailed. run does nothing after a failed execute; otherwise it points the instrument ids
     * (root 0) or the global AudioEngine ids (any other root) at the new slot, with style 0, and
     * refreshes the list.
     */
    public final Task loadStyleTask = new Task() {
        // volatile so that run sees the value execute wrote.
        private volatile boolean loadFailed;

        @Override
        public void run()
        {
            if (loadFailed)
                return;
            if (settings.fileRootId == 0) {
                settings.libraryId = settings.fileIndex;
                settings.styleId = 0;
            } else {
                AudioEngine.libraryId = settings.fileIndex;
                AudioEngine.styleId = 0;
            }
            refreshStyleList();
        }

        @Override
        public void execute(Task thread_info)
        {
            loadFailed = false;
            try {
                StyleLibraryInfo[] source = AudioEngine.trackManager.patternTracks[settings.fileRootId].styles;
                // payload must be a String path, and handleIntent sets it before submitting. A
                // null result leaves the slot null and skips the library load.
                source[settings.fileIndex] = StyleManager.loadStyle((String) payload);
                if (source[settings.fileIndex] != null) {
                    StyleManager.nLoadLibrary((String) payload, 0, settings.fileRootId, settings.fileIndex);
                }

            } catch (Exception e) {
                loadFailed = true;
                e.printStackTrace();
            }
        }
    };
    /**
     * Shared singleton; the constructor creates it if absent and then overwrites three of its
     * fields from preferences.
     */
    public PianoSettings settings;

    public final PianoView pianoView;

    public ListViewBase voicingList;
    public final ListViewBase inversionList;

    public final HorizontalSelector octaveSelector;

    /**
     * These defaults are replaced in the constructor by integer resources; applyFitOption copies
     * them onto the piano view for fit options 1 and 3.
     */
    public int rangeMinOctave = 2;
    public int rangeMinOctaveAlt = 3;

    public ChoiceListAdapter voicingAdapter;
    public final InversionListAdapter inversionAdapter;

    public ScrollListener inversionSelector;

    /**
     * Position in the fit-to list, stored under p_FitOption with a default of 1.
     */
    public int fitOption;

    public PianoSection(final MainActivity activity, LayoutInflater inflater, SharedPreferences preferences)
    {
        super(activity, (BottomSectionLayout) inflater.inflate(R.layout.section_piano, activity.sectionContainer, false));

        if (PianoSettings.instance == null)
            PianoSettings.instance = new PianoSettings();

        settings = PianoSettings.instance;

        // Each missing preference falls back to the value the shared settings already hold, so
        // building the panel again keeps the in-memory values.
        settings.figureMultiplier = preferences.getInt("k_fig_mul", settings.figureMultiplier);
        settings.libraryId = preferences.getInt("k_lib_id", settings.libraryId);
        settings.styleId = preferences.getInt("k_sty_id", settings.styleId);

        flagX = preferences.getBoolean("i_loop", false);

        // Vertical range position; it is restored before the range list scrolls to it and the view
        // uses it.
        selectedIndex = preferences.getInt("p_rangeV", 1);

        Resources resources = activity.getResources();

        rangeMinOctave = resources.getInteger(R.integer.piano_range_min_octave);
        rangeMinOctaveAlt = resources.getInteger(R.integer.piano_range_min_octave_2);

        fitOption = preferences.getInt("p_FitOption", 1);

        IconButton iconButton = (IconButton) bottomSection.findViewById(R.id.fit_icon);

        iconButton.setOnClickListener(this);
        iconButton.setOnLongClickListener(this);

        iconButton = (IconButton) bottomSection.findViewById(R.id.change_to_guitar);

        // A click on the guitar switch goes to the activity, while a long click shows a hint
        // through this class.
        iconButton.setOnClickListener(activity);
        iconButton.setOnLongClickListener(this);

        // vertical range selector

        ownerList = activity.sectionContainer.findViewById(R.id.piano_range_vertical);

        ownerList.scrollTo2(selectedIndex, 1);
        ownerList.setListViewListener(this);

        // fit to

        ListViewBase listView = activity.sectionContainer.findViewById(R.id.piano_fit_to_list);
        listView.scrollTo2(fitOption, 1);
        listView.setListViewListener(this);

        pianoView = (PianoView) bottomSection.findViewById(R.id.pianoView);

        pianoView.setOnInstrumentChangeListener(this);

        pianoView.setChordInfoDisplay(activity.settings.chordInfoDisplay);
        pianoView.setChordVisibility(activity.settings.showChord);

        pianoView.setScaleInfoDisplay(activity.settings.scaleInfoDisplay);
        pianoView.setScaleVisibility(activity.settings.showScale);

        pianoView.setInteraction(activity.settings.interaction);

        pianoView.setRangeVertical(selectedIndex);

        // Must come after the range resources are read, because fit options 1 and 3 copy
        // rangeMinOctave and rangeMinOctaveAlt onto the view.
        applyFitOption(activity.settings.octave, fitOption, false);

        pianoView.setInstrumentSound(AppSettings.instance.hapticFeedback, ScaleTables.state.step, ScaleTables.state.keyMask, activity.settings.octave);

        pianoView.showChord(activity.settings.octave, ChordCache.current.octaveOffset, false);

        // inversion list

        inversionAdapter = new InversionListAdapter(activity, 0);

        inversionList = (ListViewBase) bottomSection.findViewById(R.id.inversion_list);
        inversionList.setAdapter(inversionAdapter);
        inversionList.setListViewListener(this);

        // One ScrollListener is attached to both the inversion list and the voicing list below.
        inversionSelector = new ScrollListener(2);
        inversionSelector.attach(inversionList);

        // voicing list

        voicingAdapter = new ChoiceListAdapter(activity, R.array.voicing_entries, 7);

        voicingList = (ListViewBase) bottomSection.findViewById(R.id.voicing_list);
        voicingList.setAdapter(voicingAdapter);
        voicingList.setListViewListener(this);

        inversionSelector.attach(voicingList);

        // octave selector

        octaveSelector = (HorizontalSelector) bottomSection.findViewById(R.id.octave_selector);

        // Selector index is octave minus 3, e.g. 5 selects index 2; onSelected adds the 3
        // back and onPanelSwitched subtracts it.
        int previousOctave = AppSettings.instance.octave - 3;
        octaveSelector.previousSelected = previousOctave;
        octaveSelector.selectedIndex = previousOctave;
        octaveSelector.setOnSelectedListener(this);

        // label button

        LabelButton button = (LabelButton) bottomSection.findViewById(R.id.label);

        // The style list is filled now only if the audio engine is ready; otherwise it waits for a
        // later refreshStyleList call, such as from refreshLayout.
        if (AudioEngine.isReady)
            refreshStyleList();

        // Restores the menu choice that refreshStyleList and the style-list branch of
        // onItemSelected depend on.
        menuOptionList.setSelectedPosition(settings.menuOption, true);
    }

    // Public interface

    @Override
    public void refreshSettings()
    {
        pianoView.setChordState(AppSettings.instance.hapticFeedback, activityRef.get().settings.octave);
    }

    @Override
    public void setPanelPosition(int step, int activeMask)
    {
        pianoView.setInstrumentSound(AppSettings.instance.hapticFeedback, step, activeMask, activityRef.get().settings.octave);
    }

    /**
     * Fit options 1 and 3 set the view's range mode and both octave spans from resources, and
     * every other option goes through setRange. In both cases the view is then redrawn for
     * chordIndex, which callers pass as the current octave.
     */
    public void applyFitOption(int chordIndex, int fitOption, boolean animate)
    {
        if (fitOption == 1 || fitOption == 3) {
            pianoView.rangeMode = fitOption;
            pianoView.instrumentRangeOctaves = rangeMinOctave;
            pianoView.defaultRangeOctaves = rangeMinOctaveAlt;
        } else {
            pianoView.setRange(fitOption);
        }

        pianoView.updateDisplay(chordIndex, animate);
    }

    // Listener Callbacks

    @Override
    public void onItemSelected(ListViewBase parent, ListAdapter adapter, ListItem selection, int position)
    {
        int id = parent.getId();

        // Lists are told apart by view id, and each position is stored directly as the matching
        // index.
        if (id == R.id.piano_range_vertical) {
            selectedIndex = position;
            pianoView.setRangeVertical(selectedIndex);

        } else if (id == R.id.piano_fit_to_list) {
            fitOption = position;
            applyFitOption(activityRef.get().settings.octave, fitOption, true);

        } else if (id == R.id.voicing_list) {
            activityRef.get().onItemSelected(parent, adapter, selection, position);

        } else if (id == R.id.style_list) {
            // In menu 0 the style is stored and previewed through onChordChanged with
            // hintDismissed cleared, so it plays directly and is not handed to the screen state.
            // In menu 1 the global style plays at once with the current scale mask, step and
            // octave.
            if (settings.menuOption == 0) {
                settings.styleId = position;

                state.hintDismissed = false;
                onChordChanged(ChordCache.current);
            } else {
                AudioEngine.styleId = position;

                PlayerParams playerParams = AudioEngine.getPlayerParams();

                playerParams.configure(this, ScaleTables.state.activeMask, ScaleTables.state.step, AppSettings.instance.octave);

                AudioEngine.playSequence(playerParams);
            }
        } else {
            // A library pick (0 instrument, 1 global) switches which ids the style list shows;
            // every menu change then still reaches the base handler like every other list.
            if (id == R.id.menu_option_list && position < 2) {
                settings.menuOption = position;

                refreshStyleList();
            }

            super.onItemSelected(parent, adapter, selection, position);
        }
    }

    @Override
    public void updateViews()
    {
        // After this, any method that calls activityRef.get() without a null check cannot be used;
        // onOpenLibrary and onLongClick check for null first.
        activityRef.get().sectionContainer.removeView(bottomSection);

        activityRef = null;
    }

    @Override
    public void onOpenLibrary(int library_location_id, int position)
    {
        if (activityRef == null)
            return;
        MainActivity activity = activityRef.get();

        if (activity == null)
            return;

        // remember the target slot

        settings.fileRootId = library_location_id;
        settings.fileIndex = position;

        // navigate to file explorer

        Intent intent = new Intent(activity, FileExplorerActivity.class);

        // Library location 2 opens file root 5, and other locations are passed through unchanged.
        // The slot was saved in settings above so that handleIntent and loadStyleTask know where
        // to put the result.
        intent.putExtra("file_r_id", library_location_id == 2 ? 5 : library_location_id);
        intent.putExtra("file_e_m", 1);

        intent.putExtra("exp_title", activity.getResources().getString(R.string.file_explorer_open_library));
        intent.putExtra("flags", FileExplorerActivity.packFlags(false, false, false));

        activity.drumStyleLauncher.launch(intent, null);
    }

    @Override
    public void onSelected(SelectorView selectorView, int i, EllipsisTextBuffer selectionBuffer)
    {
        MainActivity activity = activityRef.get();

        if (selectorView.getId() == R.id.octave_selector) {
            // Selector index 0 means octave 3. Any scroll, scale gesture or animation in progress
            // is stopped before the chord or scale is rebuilt for the new octave.
            int octave = i + 3;

            pianoView.isScrolling = false;
            pianoView.isScaling = false;
            pianoView.animator.running = false;
            pianoView.scroller.forceFinished(true);

            if (pianoView.chordVisible)
                pianoView.chordTransposer.buildChord(octave, 0);

            if (pianoView.scaleVisible)
                pianoView.chordTransposer.setChord(pianoView.plainChordMode, octave);

            pianoView.updateDisplay(octave, true);

            activity.onSelected(selectorView, i, selectionBuffer);
        }
    }

    @Override
    public void setPanelMode(int mode)
    {
        SymbolView view = symbolView;
        if (view != null) {
            // applySymbol copies the chord without resetting its omission, writes root, bass and
            // symbol, measures, lays out, scrolls to 0 and invalidates.
            view.applySymbol(ChordCache.current, true, true);
        }

        pianoView.postInvalidateOnAnimation();
    }

    @Override
    public void onChordSelected(ExternalFileController fileController)
    {
    }

    @Override
    public void handleIntent(MainActivity activity, Intent intent)
    {
        // Falls back to the stored root when the intent has no file_r_id. The directory is copied
        // into a String for the task before undo is called on the buffer.
        int root_id = intent.getIntExtra("file_r_id", settings.fileRootId);

        TrackingTextBuffer directory = ProjectDirectories.getInstance(activity).getDirectory(root_id);

        String file_path = directory.toString();

        loadStyleTask.payload = file_path;

        AppConfig.getInstance().taskRunner.submitOrPost(loadStyleTask, true);

        directory.undo();
    }

    @Override
    public void onChordChanged(Chord chord)
    {
        // get the container to sync with
        BribeNorController bribeNor;
        // Stays false unless hints were dismissed, the activity is still alive and the screen
        // state accepts the chord; in that case nothing is played here.
        boolean dataMoved = false;
        if (state.hintDismissed) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                bribeNor = activity.screenState;
                if (bribeNor != null) {
                    dataMoved = bribeNor.previewChord(chord);
                }
            }
        }

        if (!dataMoved) {
            // Otherwise the chord plays through the shared player params: mode 7 matches
            // getPanelIndex, and the sequence handle is octave plus offset (octave 4 with offset 1
            // gives 5). The style cell packs the instrument style and library ids together with
            // the figure multiplier.
            PlayerParams playerParams = AudioEngine.getPlayerParams();

            playerParams.songHandle = chord.voicingCode;
            playerParams.repeatCount = 0;
            playerParams.startBar = 0;
            playerParams.mode = 7;

            playerParams.sequenceHandle = chord.octave + chord.octaveOffset;

            long param = PackedChordData.packCell(settings.styleId, settings.libraryId, 4, 0, 0, settings.figureMultiplier, 4, 0, 100, 1);

            playerParams.styleHandle = param;

            AudioEngine.playSequence(playerParams);
        }
    }

    @Override
    public boolean onLongClick(View longClickView)
    {
        if (activityRef == null)
            return false;

        MainActivity activity = activityRef.get();
        AppConfig config = AppConfig.getInstance();

        if (activity == null)
            return false;

        int id = longClickView.getId();

        // Each button shows its hint only when hints are enabled; otherwise the long click falls
        // through to the base handler.
        if (id == R.id.change_to_guitar) {
            if (config.hintsEnabled) {
                HintBar hintBar = activity.hintPopup;
                String text = activity.getResources().getString(R.string.hint_summary_change_to_guitar);
                // The hint is raised by a quarter of the button height, and the icon state is
                // always 1 here because this branch requires hints to be enabled.
                int offset = -(longClickView.getHeight() >> 2);
                hintBar.messageView.setText(text);
                hintBar.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
                hintBar.showAt(longClickView, offset);
                hintBar.hintId = 62;
                return true;
            }
        } else if (id == R.id.fit_icon && config.hintsEnabled) {
            HintBar hintBar = activity.hintPopup;
            String text = activity.getResources().getString(R.string.hint_summary_fit_icon);
            int offset = -(longClickView.getHeight() >> 2);
            hintBar.messageView.setText(text);
            hintBar.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
            hintBar.showAt(longClickView, offset);
            hintBar.hintId = 62;
            return true;
        }

        return super.onLongClick(longClickView);
    }

    @Override
    public void resetPanels()
    {
        pianoView.isScrolling = false;
        // Clears the scale, chord and selected note sets so the next draw shows a bare keyboard.
        pianoView.chordTransposer.scaleNotes.clear();
        pianoView.chordTransposer.chordNotes.clear();
        pianoView.chordTransposer.selectedNotes.clear();
        pianoView.postInvalidateOnAnimation();
    }

    @Override
    public void savePreferences(SharedPreferences.Editor editor)
    {
        // These keys match the ones read in the constructor.
        editor.putBoolean("i_loop", flagX);
        editor.putInt("k_fig_mul", settings.figureMultiplier);
        editor.putInt("k_lib_id", settings.libraryId);
        editor.putInt("k_sty_id", settings.styleId);
        editor.putInt("p_FitOption", fitOption);
        editor.putInt("p_rangeV", selectedIndex);
    }

    @Override
    public void onValueChanged(int v_offset, int v_range, int selection_index)
    {
        pianoView.animator.running = false;
        pianoView.scroller.forceFinished(true);

        // A selection index of 0 or less only clears the marked note. Otherwise v_offset is scaled
        // to pixels and checked against the visible span from scrollX to scrollX + viewWidth -
        // scale. For example, with scale 2, v_offset 20 and scrollX 100, the offset 40 lies left
        // of the span, so the animator scrolls to 38.
        if (selection_index > 0) {
            pianoView.chordTransposer.selectedNotes.clear();
            pianoView.chordTransposer.selectedNotes.add(selection_index);

            float scale = pianoView.scale;
            int offset = (int) (v_offset * scale);
            int position = pianoView.scrollX;

            // scroll the keyboard when the marked key lies outside the visible part
            if (offset <= position) {
                pianoView.animator.startValue = position;
                pianoView.animator.startFraction = scale;
                pianoView.animator.endValue = (int) (offset - scale);
                pianoView.animator.endFraction = scale;
                pianoView.animator.reset();

            } else if (offset >= pianoView.viewWidth + position - scale) {
                pianoView.animator.startValue = position;
                pianoView.animator.startFraction = scale;
                pianoView.animator.endValue = (int) (offset - scale);
                pianoView.animator.endFraction = scale;
                pianoView.animator.reset();
            }
        } else {
            pianoView.chordTransposer.selectedNotes.clear();
        }

        pianoView.postInvalidateOnAnimation();
    }

    @Override
    public void onPanelOpened(int screen_position)
    {
        // A value of -1 scrolls the inversion list by one step; any other value passes that row
        // and 1 to the adapter's updateItem and redraws the list.
        if (screen_position == -1) {
            inversionList.scrollByDelta(0, 1);
        } else {
            ListViewBase listView = inversionList;

            if (listView.adapter != null) {
                listView.adapter.updateItem(screen_position, 1);
                listView.postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public void onPanelClosed()
    {
        // inversion list

        InversionListAdapter adapter = inversionAdapter;

        int count = adapter.getCount();

        // Rows at or past the chord's interval count get state 4, though row 0 never does; the row
        // equal to voicingId gets 1 and the rest 0. With 3 intervals and voicingId 1, rows 0 to 2
        // get 0, 1, 0 and rows 3 to 6 get 4. select, which in mode 0 calls resetIdleStates, then
        // runs on those states.
        for (int i = 0; i < count; ++i) {
            ListItem item = (ListItem) adapter.items.get(i);
            if (item != null) {
                if (i > 0 && i >= ChordCache.current.intervalCount) {
                    item.state = 4;
                } else {
                    if (i == ChordCache.current.voicingId)
                        item.state = 1;
                    else
                        item.state = 0;
                }
            }
        }

        adapter.select(ChordCache.current.voicingId);

        // voicing list

        int group_id = 0;

        // Grouped voicing marks every voicing row and leaves position 0 as the current one.
        if (ChordCache.groupedVoicing)
            group_id = 2;

        int selected = 0;

        if (group_id == 0) {
            int voicingCount = voicingAdapter.count;
            for (int i = 0; i < voicingCount; ++i) {
                ListItem item = (ListItem) voicingAdapter.items.get(i);
                if (item != null) {
                    // Voicing rows are shifted by defaultIndex: with voicingId 9 and defaultIndex 7, row 2
                    // is marked. If no row matches, position 0 is highlighted.
                    if (i == ChordCache.current.voicingId - voicingAdapter.defaultIndex) {
                        item.state = 1;
                        selected = i;
                    } else {
                        item.state = 0;
                    }
                }
            }
        } else if (group_id == 2) {
            int voicingCount = voicingAdapter.count;
            for (int i = 0; i < voicingCount; ++i) {
                ListItem item = (ListItem) voicingAdapter.items.get(i);
                if (item != null) {
                    item.state = 1;
                }
            }
        }

        voicingList.setCurrentPosition(selected);
    }

    @Override
    public void onPanelSwitched(int octave)
    {
        // Keeps the old index before setting the new one and restarting the selection animator;
        // octave 5 selects index 2.
        octaveSelector.previousSelected = octaveSelector.selectedIndex;
        octaveSelector.selectedIndex = octave - 3;
        octaveSelector.selectionAnimator.reset();

        octaveSelector.invalidate();
    }

    @Override
    public void onItemLongPress(ListViewBase parent, ListAdapter adapter, ListItem selection, int position)
    {

    }

    @Override
    public void onItemSelected(StyleLibraryInfo library, int selected_library_index, int library_id, int selected_item_index, boolean startPlayer)
    {
        // Index 0 updates the instrument ids in settings and any other index updates the global
        // ids on AudioEngine, matching menus 0 and 1 in refreshStyleList.
        if (selected_library_index == 0) {
            settings.libraryId = library_id;
            settings.styleId = selected_item_index;
        } else {
            AudioEngine.libraryId = library_id;
            AudioEngine.styleId = selected_item_index;
        }
        styleListAdapter.populate(library, selected_item_index);
    }

    @Override
    public KeyboardInterface getPanelController()
    {
        return pianoView;
    }

    public void notifyChordChanged(ChordInfo chord, ChartTStringedView tab)
    {
        // Does nothing once the listener reference has been cleared.
        SelectionListener stateListener = listenerRef.get();
        if (stateListener == null)
            return;
        stateListener.onSelectionChanged(chord, tab);
    }

    @Override
    public int getPanelIndex()
    {
        // Same panel number written to playerParams.mode in onChordChanged.
        return 7;
    }

    @Override
    public void refreshLayout()
    {
        refreshStyleList();
    }

    @Override
    public void onClick(View clickView)
    {
        int viewId = clickView.getId();
        MainActivity activity = activityRef.get();
        if (viewId == R.id.fit_icon) {
            // The fit icon selects child 2 of the panel layout, and every other click goes to the
            // shared icon handler.
            activity.panelLayout.selectChildAt(2, clickView);
        } else {
            handleIconClick(activity, clickView, viewId);
        }
    }

    @Override
    public void setCurrentPage(int page)
    {
        pianoView.setInteraction(page);
    }

    @Override
    public void setOptionVisibility(boolean visible, boolean showCircleOfFourths)
    {
        // Showing the options sets hintDismissed, so onChordChanged first offers the chord to the
        // screen state before playing it.
        if (visible) {
            state.hintDismissed = true;

            onChordChanged(ChordCache.current);
        }
        pianoView.showChord(ChordCache.current.octave, ChordCache.current.octaveOffset, showCircleOfFourths);
        symbolView.set(ChordCache.current);
    }

    @Override
    public void setLayoutEnabled(boolean enabled)
    {
        pianoView.showChord(ChordCache.current.octave, ChordCache.current.octaveOffset, false);
        symbolView.set(ChordCache.current);
    }

    public final void refreshStyleList()
    {
        StyleLibraryAdapter adapter = styleLibraryAdapter;
        RecyclerView library = styleLibraryView;
        // Menu 0 shows library slot 0 with the instrument ids and menu 1 shows slot 2 with the
        // global ids; any other value leaves the list unchanged.
        if (settings.menuOption == 0) {
            adapter.setSelection(library, 0, settings.libraryId, settings.styleId, true);
        } else if (settings.menuOption == 1) {
            adapter.setSelection(library, 2, AudioEngine.libraryId, AudioEngine.styleId, true);
        }
    }

}
