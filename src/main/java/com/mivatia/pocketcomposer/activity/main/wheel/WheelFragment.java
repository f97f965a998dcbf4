/*
 * Drives the chord wheel screen: it binds the wheel view, the horizontal chord selector, the scale
 * list and the full chord list, and routes their events into the shared ChordCache and ScaleTables
 * state. Setup runs in three steps: onCreateView only looks up views, onViewCreated gets the
 * shared OuterWheelModel and wires the selector, and loadCallback then loads preferences, binds
 * listeners and builds the dialogs and the scale adapter. Wheel item and timeline chord selections
 * write into ChordCache.current, play its notes and ask the activity to refresh chord state.
 * Collapse and expand callbacks keep the button states and showGrid in step, and handleBack closes
 * the full list first, then the scale list, then the panel.
 */
package com.mivatia.pocketcomposer.activity.main.wheel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.BaseMainFragment;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.ChordFullListView;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LayeredTextButton;
import com.mivatia.pocketcomposer.widget.button.SymbolView;
import com.mivatia.pocketcomposer.widget.cynenor.ChordWView;
import com.mivatia.pocketcomposer.widget.cynenor.CyneNorModel;
import com.mivatia.pocketcomposer.widget.cynenor.LiveChordModel;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;
import com.mivatia.pocketcomposer.widget.layout.CollapsingSectionToolbarLayout;
import com.mivatia.pocketcomposer.widget.layout.SimpleLinearLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.recycler.LinearLayoutManager2;

import app.chord.Chord;
import app.chord.ChordCache;
import app.chord.ChordBuilder;
import app.chords.ChordNotes;
import app.bravaro.OnChordActionListener;
import app.bravaro.TimelineChord;
import app.main.AppSettings;
import app.main.NavigationUtils;
import app.music.IntervalTable;
import app.sheet.CollapsibleLayout;
import app.sheet.SheetStateListener;
import app.fenrolin.FenroLinDialog;
import app.dialog.ListDialog;
import app.chart.ChartTStringedView;
import app.audiopanel.PlayerParams;
import bravaro.BravaRoGenerator;
import chord.ChordCodec;
import data.scale.ScaleState;
import data.scale.ScaleTables;
import app.hint.HintBar;
import listmodel.ListAdapter;
import listmodel.ListItem;
import info.ChordInfo;
import text.buffer.LittleEndianBuffer;
import threads.Task;
import app.ui.ViewUtils;
import wheelconfig.InnerFunctionPopup;
import app.scale.ScaleItem;
import wheelconfig.SettingsDialog;

import java.util.List;

/**
 * Chord wheel screen with the chord list, the scale list and the full chord list.
 */
public class WheelFragment extends BaseMainFragment
        implements ChordWView.ChordWEventListener,
                WheelAdapter.WheelListener,
                ScaleListAdapter.ScaleActionListener, FenroLinDialog.FenroLinListener,
                SheetStateListener, OnChordActionListener, ListViewBase.ListViewListener, SymbolView.OnSymbolClickListener {
    /**
     * Collapsing panel whose starting section follows the screen's sheetState; its offset
     * callbacks in onStateChanged set the toggleProgButton icon.
     */
    public CollapsingSectionToolbarLayout panelLayout;
    public ChordWView cyneNor;
    public SimpleLinearLayout fullListContainer;
    /**
     * Shows icon 1 and is selected while the panel offset is above zero or a section is open;
     * otherwise it shows icon 0 and is not selected.
     */
    public IconButton4 toggleProgButton;
    public IconButton collapseToolBtn, expandToolBtn;
    public View rootView;
    public IconButton4 scaleListBtn;
    /**
     * Selector adapter whose fields are filled by onChordPicked and onRefreshRequested before its
     * refreshTask is submitted.
     */
    public WheelAdapter chordListAdapter;

    public CollapsibleLayout scaleListLayout;
    public ScaleListAdapter scaleListAdapter;
    public IconButton settingsIcon;
    public HorizontalListView chordSelector;
    public ChordFullListView chordListView;
    public ButtonLinearLayout allChordsBtn;
    public IconButton4 allChordsIcon;
    public ListDialog helpDialog;
    public IconButton functionQuickSelector;
    /**
     * Holds the scale edit dialog only while it is open; onDismissed sets it back to null.
     */
    public FenroLinDialog scaleEditDialog;
    public ChordListFullLayout chordListFullLayout;
    /**
     * Shared OuterWheelModel.instance, also assigned to settings in onViewCreated. Its
     * scaleListExpanded flag records whether the scale list was open before the full list
     * expanded, so closing the full list can reopen it.
     */
    public OuterWheelModel wheelState;
    public RecyclerView scaleListRecycler;

    /**
     * Always returns false.
     */
    @Override
    public boolean handleBackConsumed() {
        return false;
    }

    /**
     * Registers this fragment and its root view with the activity's screen state; onViewCreated
     * does the same right away when AudioEngine.isReady is true.
     */
    @Override
    public void onAttached(MainActivity activity) {
        activity.screenState.attach(this, rootView);
    }

    public SettingsDialog settingsDialog;

    /**
     * Only inflates and looks up views. Listeners, adapters and data are attached later, in
     * onViewCreated and loadCallback, because wheelState is not set yet. Returns null when there
     * is no activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_wheel, container, false);
        labelButton = rootView.findViewById(R.id.scale_tonality);
        cyneNor = rootView.findViewById(R.id.chordWView);
        scaleListRecycler = rootView.findViewById(R.id.scale_list_recycler_view);
        scaleListLayout = rootView.findViewById(R.id.chord_scale_list_layout);
        chordListFullLayout = rootView.findViewById(R.id.chord_List_full_layout);
        fullListContainer = rootView.findViewById(R.id.content_view);
        chordSelector = rootView.findViewById(R.id.chord_list_view);
        chordListView = rootView.findViewById(R.id.chord_full_list_view);
        panelLayout = rootView.findViewById(R.id.collapsing_panel_layout);
        toggleProgButton = rootView.findViewById(R.id.show_progression_line_icon);
        allChordsBtn = rootView.findViewById(R.id.full_list_all_chord);
        allChordsIcon =  rootView.findViewById(R.id.full_list_all_chord_icon);
        // The starting section and toggle icon follow whether a progression section is open.
        // onStateChanged later sets the same icon pair from the panel offset.
        if (mainActivity.screenState.state.sheetState > 0) {
            // For example, a sheetState of 2 starts the panel at section 3 with icon 1 selected,
            // and a sheetState of 0 starts it at section 0 with icon 0.
            panelLayout.setSection(3);
            toggleProgButton.setActiveIcon(1);
            toggleProgButton.setSelected(true);
        } else {
            panelLayout.setSection(0);
            toggleProgButton.setActiveIcon(0);
            toggleProgButton.setSelected(false);
        }
        // Created here, unlike the other dialogs that are built in loadCallback.run, so onStop can
        // always check and dismiss it.
        helpDialog = new ListDialog(mainActivity);
        settingsIcon = rootView.findViewById(R.id.wheel_setting_icon);
        functionQuickSelector = rootView.findViewById(R.id.wheel_inner_function_icon);
        scaleListBtn = rootView.findViewById(R.id.chord_scale_list_icon);
        expandToolBtn = rootView.findViewById(R.id.expand_full_chord_list);
        collapseToolBtn = rootView.findViewById(R.id.collapse_full_chord_list);
        navigatorButton = rootView.findViewById(R.id.navigator_menu);
        return rootView;
    }

    /**
     * Closes one layer per back press and returns true, or returns false when nothing is open so
     * the caller handles back. When the full list is closed, the scale list is reopened only if
     * scaleListExpanded recorded it as open.
     */
    @Override
    public boolean handleBack() {
        if (chordListFullLayout.isFullyExpanded()) {
            chordListFullLayout.collapse();
            if (wheelState.scaleListExpanded) {
                scaleListLayout.expand();
            }
            return true;
        } else if (scaleListLayout.isFullyExpanded()) {
            scaleListLayout.collapse();
            return true;
        } else if (panelLayout.isBeyondSection(0)) {
            // The panel counts as open while it is past section 0; updateCurrentSection moves it
            // back.
            panelLayout.updateCurrentSection();
            return true;
        }
        return false;
    }

    /**
     * Built in loadCallback.run and null until then; onStop checks for null before dismissing it.
     */
    public InnerFunctionPopup innerFunctionPopup;

    // Scheduled from onViewCreated: creates the dialogs and the scale list
    // adapter, and binds the wheel, lists and buttons to this fragment.
    public final Task loadCallback = new Task() {
        // Both this method and run return early when the fragment has no activity, so a task that
        // runs after detaching does nothing.
        @Override
        public void execute(Task task) {
            MainActivity ctx = (MainActivity) getActivity();
            if (ctx == null) {
                return;
            }
            // Layout of the section container is held off here and released by
            // requestLayoutUnlocked in run, after onViewCreated marked the first layout as
            // pending.
            ctx.sectionContainer.layoutDisabled = true;
            // Preferences load first because the cyneNor setters below read order, interactive,
            // innerFunction and animated from wheelState.
            wheelState.loadPreferences(ctx.preferences);
            BravaRoGenerator  inst = BravaRoGenerator .getInstance();
            inst.loadSettings(ctx.preferences);
            // Selections from the instrument controller arrive in onSelectionChanged.
            ctx.instrumentController.setSelectionListener(WheelFragment.this);
            ctx.setRegister(0);
            cyneNor.setOnChordWEventListener(WheelFragment.this);
            cyneNor.setOrder(wheelState.order);
            cyneNor.setInteractive(wheelState.interactive, false);
            cyneNor.setInnerFunction(wheelState.innerFunction);
            cyneNor.setAnimated(wheelState.animated);
            ScaleState ss = ScaleTables.state;
            // The wheel starts at the current scale step from ScaleTables.state.
            cyneNor.setTonalityIndex(ss.step);
            ChordCache.refresh();
            scaleListLayout.setOffsetListener(WheelFragment.this);
            chordListFullLayout.setOffsetListener(WheelFragment.this);
            chordListView.allChords = wheelState.allChords;
            // The saved showGrid setting decides whether the scale list opens expanded.
            // scaleListExpanded copies it so closing the full list restores the same state.
            if (ctx.settings.showGrid) {
                scaleListLayout.setOffsetSettled(1f, true);
            }
            wheelState.scaleListExpanded = ctx.settings.showGrid;
            // The full chord list always starts collapsed at offset 0.
            chordListFullLayout.setOffsetSettled(0f, false);
            toggleProgButton.setOnClickListener(WheelFragment.this);
            toggleProgButton.setOnLongClickListener(WheelFragment.this);
            settingsIcon.setOnClickListener(WheelFragment.this);
            settingsIcon.setOnLongClickListener(WheelFragment.this);
            functionQuickSelector.setOnClickListener(WheelFragment.this);
            functionQuickSelector.setOnLongClickListener(WheelFragment.this);
            scaleListBtn.setOnClickListener(WheelFragment.this);
            scaleListBtn.setOnLongClickListener(WheelFragment.this);
            expandToolBtn.setOnClickListener(WheelFragment.this);
            expandToolBtn.setOnLongClickListener(WheelFragment.this);
            collapseToolBtn.setOnClickListener(WheelFragment.this);
            // collapseToolBtn and navigatorButton get no long-click listener, so long presses
            // reach onLongClick only from the other bound views.
            navigatorButton.setOnClickListener(WheelFragment.this);
            allChordsBtn.setOnClickListener(WheelFragment.this);
            allChordsBtn.setSelected(wheelState.allChords);
            allChordsIcon.setIcon(wheelState.allChords ? 1 : 0, false);
            // The secondary color is reset only while no audio is playing.
            if (!AudioEngine.nIsPlaying()) {
                ctx.settings.colorSecondary.reset();
            }
            // The label shows the note name for the current step, looked up as
            // noteNames[chordTable[rowIndex][step]]. For step 0, for example, that is
            // noteNames[chordTable[rowIndex][0]].
            labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ss.step]], true, false);
            labelButton.setOnClickListener(WheelFragment.this);
            labelButton.setOnLongClickListener(WheelFragment.this);
        }

        // Builds the settings dialog, the inner function popup and the scale list adapter with a
        // horizontal layout manager. It then releases the section layout and registers the panel
        // offset listener.
        @Override // threads.Task
        public void run() {
            MainActivity ctx = (MainActivity) getActivity();
            if (ctx == null) {
                return;
            }
            settingsDialog = new  SettingsDialog(ctx, WheelFragment.this);
            innerFunctionPopup = new InnerFunctionPopup(ctx, WheelFragment.this);
            scaleListAdapter = new ScaleListAdapter(ctx, WheelFragment.this, scaleListRecycler, ctx.settings);
            scaleListRecycler.setAdapter(scaleListAdapter);
            LinearLayoutManager2 scaleListLayoutManager = new LinearLayoutManager2(ctx, RecyclerView.HORIZONTAL, false);
            scaleListRecycler.setLayoutManager(scaleListLayoutManager);
            // A pickerMode of 3 is stored when the tonality label is clicked, so the tonality
            // picker reopens when the view is created again in that mode.
            if (wheelState.pickerMode == 3) {
                ctx.audioHelper.showForMode(WheelFragment.this, R.id.scale_tonality, wheelState.scaleId, ScaleTables.state.step, 0, false, 3);
            }
            ctx.sectionContainer.requestLayoutUnlocked();
            panelLayout.setOnOffsetListener(WheelFragment.this);
            scaleListAdapter.registerRefresh();
        }
    };

    /**
     * The OuterWheelModel is created once and reused by later instances of this fragment, so wheel
     * state outlives the view. The heavier setup is submitted as loadCallback at the end.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.sectionContainer.initialLayoutPending = true;
        if ( OuterWheelModel.instance == null) {
             OuterWheelModel.instance = new  OuterWheelModel(mainActivity);
        }
        // settings and wheelState refer to the same model object.
        settings = wheelState =  OuterWheelModel.instance;
        if (AudioEngine.isReady) {
            mainActivity.screenState.attach(this, rootView);
        }
        chordListAdapter = new WheelAdapter(this);
        chordSelector.setAdapter(chordListAdapter);
        chordSelector.setListViewListener(this);
        chordListView.setChordViewListener(this);
        // The selector adapter and listeners are bound before loadCallback is submitted.
        AppConfig.getInstance().taskRunner.submitOrPost(loadCallback, true);
    }

    /**
     * Audio stops only when the sync notifier is in phase 1. Every dialog that is still showing is
     * dismissed, so none outlives the visible screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioSyncNotifier syncNotifier = AudioSyncNotifier.getInstance();
        if (syncNotifier.phase == 1) {
            AudioEngine.stop();
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
        if (innerFunctionPopup != null && innerFunctionPopup.isShowing()) {
            innerFunctionPopup.dismiss();
        }
        if (scaleEditDialog != null && scaleEditDialog.isShowing()) {
            scaleEditDialog.dismiss();
        }
        if (helpDialog != null && helpDialog.isShowing()) {
            helpDialog.dismiss();
        }
    }

    /**
     * Left empty; the selector's choices arrive in onItemSelected.
     */
    @Override
    public void onItemClick(ListViewBase view, ListAdapter adapter, ListItem item, int position) {

    }

    /**
     * Left empty; long presses on selector items do nothing here.
     */
    @Override
    public void onItemLongPress(ListViewBase view, ListAdapter adapter, ListItem item, int position) {

    }

    /**
     * Reacts only to the tonality picker's id. The wheel takes the picked tonality, and the
     * current chord's voicing is refreshed only when its voicingId is 7 or 8. Chord state is then
     * refreshed with a first argument of true.
     */
    @Override
    public void onConfirm(int id, int value, int action) {
        MainActivity ctx = (MainActivity) getActivity();
        if (ctx == null) {
            return;
        }
        if (id == R.id.scale_tonality) {
            cyneNor.setTonalityIndex(value);
            Chord chord = ChordCache.current;
            byte voicingId = chord.voicingId;
            if (voicingId == 8 || voicingId == 7) {
                ChordCache.refreshVoicing(chord);
                ctx.refreshChordState(true, false);
            }
        }
    }

    /**
     * Called when the scale edit dialog closes.
     */
    @Override
    public void onDismissed(boolean save) {
        // The list refreshes only on save, but the dialog reference is always cleared so onStop does
        // not dismiss it again.
        if (save) {
            scaleListAdapter.registerRefresh();
        }
        scaleEditDialog = null;
    }

    /**
     * Realigns the label, the scale list and the wheel with ScaleTables.state.step. It uses the
     * same voicingId 7 or 8 rule as onConfirm, but refreshes chord state with false.
     */
    @Override
    public void onToggle(boolean selected) {
        super.onToggle(selected);
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        LayeredTextButton button = labelButton;
        String[] strings = ChordNotes.noteNames;
        int[] row = ChordNotes.chordTable[ChordNotes.rowIndex];
        ScaleState instance = ScaleTables.state;
        String name = strings[row[instance.step]];
        button.setTextString(name, true, true);
        scaleListAdapter.registerRefresh();
        cyneNor.setTonalityIndex(instance.step);
        Chord chord = ChordCache.current;
        byte voicingId = chord.voicingId;
        if (voicingId == 8 || voicingId == 7) {
            ChordCache.refreshVoicing(chord);
            mainActivity.refreshChordState(false, false);
        }
    }

    /**
     * Left empty; only the collapse, expand and state callbacks change anything.
     */
    @Override
    public void onOffsetChanged(float offset, View view) {
    }

    /**
     * The view id tells the two collapsible layouts apart. Closing the scale list clears showGrid,
     * so the next load starts with it collapsed. Closing the full list swaps which tool button is
     * enabled and makes the content container fully opaque again.
     */
    @Override
    public void onCollapsed(View view) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        if (view.getId() == R.id.chord_scale_list_layout) {
            scaleListBtn.setSelected(false);
            scaleListBtn.setActiveIcon(1);
            mainActivity.settings.showGrid = false;
        } else if (view.getId() == R.id.chord_List_full_layout) {
            collapseToolBtn.setEnabled(false);
            expandToolBtn.setEnabled(true);
            fullListContainer.setAlpha(1f);
        }
    }

    /**
     * Mirrors onCollapsed. Opening the full list sets the content container's alpha to 0, which
     * hides it but keeps it laid out.
     */
    @Override
    public void onExpanded(View view) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.chord_scale_list_layout) {
            scaleListBtn.setSelected(true);
            scaleListBtn.setActiveIcon(0);
            mainActivity.settings.showGrid = true;
        } else if (id == R.id.chord_List_full_layout) {
            expandToolBtn.setEnabled(false);
            collapseToolBtn.setEnabled(true);
            fullListContainer.setAlpha(0f);
        }
    }

    /**
     * A new scale opens the scale screen with job 1 in its arguments. An existing scale opens an
     * edit dialog that stays in scaleEditDialog until onDismissed clears it.
     */
    @Override
    public void showScaleEditor(boolean newScale, ScaleItem scale) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        if (newScale) {
            Bundle bundle = new Bundle();
            bundle.putInt("s_l_job", 1);
            NavigationUtils.navigateTo(mainActivity, R.id.action_action_wheel_to_action_scale, bundle);
        } else {
            scaleEditDialog = new FenroLinDialog(mainActivity, mainActivity.settings, this);
            scaleEditDialog.showForScale(scale);
        }
    }

    /**
     * The scale's id is the only argument passed to the details screen.
     */
    @Override
    public void showScaleDetails(ScaleItem scale) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("s_detail_name_id", scale.id);
        NavigationUtils.navigateTo(mainActivity, R.id.action_action_wheel_to_scaleDetailsFragment, args);
    }

    /**
     * The LittleEndianBuffer carries three values here: buffer holds an optional name text,
     * writePos indexes romanNumerals, and capacity gives the alterations passed to the adapter as
     * variant.
     */
    @Override
    public void onChordPicked(int rootStep, int value, int selectedPart, LittleEndianBuffer  info, boolean reverse) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        String text = (String) info.buffer;
        // With a text, the text is written with true and the numeral follows with false; without a
        // text, only the numeral is written, with true.
        if (text != null) {
            ChordCache.current.degreeInfo.writeString(text, true);
            ChordCache.current.degreeInfo.writeString(IntervalTable.romanNumerals[info.writePos], false);
        } else {
            ChordCache.current.degreeInfo.writeString(IntervalTable.romanNumerals[info.writePos], true);
        }
        Chord owner = ChordCache.current;
        byte voicingId = owner.voicingId;
        // The theme is always reset. The voicingId is kept only when it is 7 or 8; any other value
        // becomes 0.
        owner.theme = 0;
        if (voicingId != 7 && voicingId != 8) {
            owner.voicingId = 0;
        }
        int innerFunction = cyneNor.getInnerFunction();
        int alterations = info.capacity;
        owner.scaleIntervalCode = value;
        ChordCache.setRoot(rootStep, rootStep, false);
        wheelState.currentChord = value;
        // Every adapter field is set before refreshTask is submitted. listenerActive is true on
        // this path, while onRefreshRequested submits with it set to false.
        WheelAdapter adapter = chordListAdapter;
        adapter.tuningSlot = value;
        adapter.beatIndex = rootStep;
        adapter.reverse = reverse;
        adapter.mode = innerFunction;
        adapter.selectedPart = selectedPart;
        adapter.variant = alterations;
        adapter.listenerActive = true;
        AppConfig.getInstance().taskRunner.submitOrPost(adapter.refreshTask, true);
        // With keepScreenOn the tonality follows the picked root and value and the method returns
        // here. Otherwise it follows the scale's step and keyMask. onChordSelected uses the
        // same rule.
        if (mainActivity.settings.keepScreenOn) {

            mainActivity.instrumentController.setPanelPosition(rootStep, value);
            return;
        }
        ScaleState instance = ScaleTables.state;
        mainActivity.instrumentController.setPanelPosition(instance.step, instance.keyMask);
    }


    /**
     * After the superclass has handled the selection, the current chord is passed to the screen
     * state.
     */
    @Override
    public void onSelectionChanged(ChordInfo info, ChartTStringedView chartView) {
        super.onSelectionChanged(info, chartView);
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.screenState.setChord(ChordCache.current);
    }

    /**
     * Stores the new step, recomputes the note table and relabels the tonality button. For step 5,
     * for example, the label becomes noteNames[chordTable[rowIndex][5]].
     */
    @Override
    public void onWheelRotated(int step) {
        ScaleTables.setStep(step);
        ScaleTables.computeNoteTable(ScaleTables.state);
        labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][step]], true, true);
    }

    /**
     * The item's position is used as the chord type index and its offset as the root.
     */
    @Override
    public void onItemSelected(ListViewBase listView, ListAdapter adapter, ListItem listItem, int position) {
        WheelAdapter.WheelItem item = (WheelAdapter.WheelItem) listItem;
        applyWheelChord(item.position, item.offset, true);
    }

    @Override
    public void onScaleSelected(ScaleItem scale, boolean selected) {
        // A null scale selects an empty key.
        ScaleTables.setKey(scale != null ? scale.intervalCode : 0);
        // The intervals are loaded after setKey so that activeMask reflects the new key.
        ScaleState state = ScaleTables.state;
        ScaleTables.loadIntervals(state);
        ChordWView wheel = cyneNor;
        int innerFunction = wheelState.innerFunction;
        // 2741 is the major scale mask, 4095 the chromatic one
        int scaleMask = state.activeMask;
        boolean standardScale = scaleMask == 2741 || scaleMask == 4095;
        wheel.animated = standardScale;
        // The hub symbol is redrawn only for the two standard masks. onRefreshRequested follows
        // the same rule.
        if (standardScale) {
            wheel.centerHub.renderChord(wheel.hubToggle, wheel.selectedValue);
        }
        // Rotation, drag and touch state are reset so the new scale is drawn from the start
        // position; the angle's snap ends there too, or a snap still running would turn the
        // letters away from their labels.
        wheel.rotationOffset = 0;
        wheel.lastAngle = 0;
        wheel.angleAnimator.setRange(0, 0);
        wheel.pressedIndex = 0;
        LiveChordModel model = wheel.outerWheel;
        // When the key mask matches this value, all twelve codes are overwritten before the
        // layout is applied.
        if (model.chordData.keyMask == 23487897) {
            for (int i = 0; i < 12; i++) {
                model.chordData.notes[i] = 21251345;
            }
        }
        // Applies the layout again using the model's current step size.
        model.setMode(model.stepSize);
        wheel.setInnerFunction(innerFunction);
        // The wheel is notified and the selection animation is reset before a redraw is posted.
        // Finally the note table is recomputed for the new key.
        wheel.notifyWheelChanged(false);
        wheel.selectionAnimator.reset();
        wheel.postInvalidateOnAnimation();
        ScaleTables.computeNoteTable(ScaleTables.state);
    }

    /**
     * Applies a timeline chord. The panel follows the chord's own root and interval when
     * keepScreenOn is set, and the scale's step and keyMask otherwise. The root, theme, scale
     * interval code and normalized flags are then copied into ChordCache.current, which is played
     * and refreshed.
     */
    @Override
    public void onChordSelected(TimelineChord item, int position, boolean selected, boolean longPress) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        int root;
        int interval;
        if (mainActivity.settings.keepScreenOn) {
            Chord chord = item.shape;
            root = chord.tonalityIndex;
            interval = chord.scaleIntervalCode;
        } else {
            ScaleState state = ScaleTables.state;
            root = state.step;
            interval = state.keyMask;
        }
        mainActivity.instrumentController.setPanelPosition(root, interval);
        byte chordRoot = item.shape.tonalityIndex;
        ChordCache.setRoot(chordRoot, chordRoot, false);
        Chord current = ChordCache.current;
        Chord source = item.shape;
        current.theme = source.theme;
        current.scaleIntervalCode = source.scaleIntervalCode;
        ChordCodec.normalizeFlags(source.code, 0, current, true);
        ChordCache.playNotes(current.intervalCode, AppSettings.instance.volume, true);
        mainActivity.refreshChordState(selected, true);
    }

    /**
     * Handles two sources. For the collapsing panel it forwards the change and sets the toggle
     * icon from the offset. For the instrument section it lays out the full chord list again to
     * fit above that section.
     */
    @Override
    public void onStateChanged(int offset, View view, int top, boolean settled) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.collapsing_panel_layout) {
            mainActivity.screenState.onStateChanged(offset, view, top, settled);
            if (offset > 0) {
                toggleProgButton.setActiveIcon(1);
                toggleProgButton.setSelected(true);
            } else {
                toggleProgButton.setActiveIcon(0);
                toggleProgButton.setSelected(false);
            }
        } else if (id == R.id.instrument_section_layout) {
            // Keep the full chord list above the instrument section
            int bottomLimit = mainActivity.sectionContainer.getHeight() - top;
            ChordListFullLayout layout = chordListFullLayout;
            ChordListFullLayout.ChordListLayoutFullBehavior behavior = layout.behavior;
            CoordinatorLayout parent = (CoordinatorLayout) layout.getParent();
            behavior.maxBottomView = bottomLimit;
            // Null and GONE dependencies are skipped, and each bottom includes its translationY.
            // For example, a bottom of 200 with a translationY of -50 counts as 150. With no
            // dependencies, dependencyBottom stays 0 and the list starts at its top margin.
            List<View> dependencies = parent.getDependencies(layout);
            int size = dependencies.size();
            int dependencyBottom = 0;
            for (int i = 0; i < size; i++) {
                View dependency = dependencies.get(i);
                if (dependency != null && dependency.getVisibility() != View.GONE) {
                    int bottom = (int) (dependency.getTranslationY() + dependency.getBottom());
                    if (bottom > dependencyBottom) {
                        dependencyBottom = bottom;
                    }
                }
            }
            ViewGroup.MarginLayoutParams layoutParams = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
            int bottom = Math.min(parent.getHeight(), behavior.maxBottomView);
            // Calling layout places the view directly, without waiting for a coordinator layout
            // pass.
            layout.layout(layoutParams.leftMargin, dependencyBottom + layoutParams.topMargin,
                    parent.getWidth() - layoutParams.rightMargin, bottom);
        }
    }

    /**
     * Stopping ignores the scale. Playing fills the shared player parameters with the scale's
     * code, the current step and the volume, then plays them as a sequence.
     */
    @Override
    public void onScaleToggled(ScaleItem scale, boolean play) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        if (!play) {
            AudioEngine.stop();
        } else {
            PlayerParams playerParams = AudioEngine.getPlayerParams();
            playerParams.set(mainActivity.instrumentController, scale.scaleCode, ScaleTables.state.step, AppSettings.instance.volume);
            AudioEngine.playSequence(playerParams);
        }
    }

    /**
     * typeIndex becomes the chord's code and root its root. When the active wheel is 1 and the
     * inner function is 3, the negative of the outer wheel's voicing first replaces currentChord
     * and the chord's scale interval code. The chord is then normalized, given its intervals,
     * played and refreshed.
     */
    public final void applyWheelChord(int typeIndex, int root, boolean selected) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        if (cyneNor.getActiveWheel() == 1 && cyneNor.getInnerFunction() == 3) {
            LiveChordModel outerWheel = cyneNor.getOuterWheel();
            ChordBuilder.NegativeChord negative = ChordBuilder.getInstance().negativeChord;
            ChordBuilder.computeNegativeChord(negative, outerWheel.voicing.code);
            wheelState.currentChord = ViewUtils.combineFlags(negative.code);
            ChordCache.current.scaleIntervalCode = wheelState.currentChord;
        }
        ChordCache.setRoot(root, root, false);
        Chord chord = ChordCache.current;
        chord.code = typeIndex;
        ChordCodec.normalizeFlags(typeIndex, 0, chord, true);
        // The new intervals bring their own omissions and voicing, not those of the chord before.
        ChordCache.setIntervals(chord.intervalCode, AppSettings.instance.octave, true);
        ChordCache.playNotes(chord.intervalCode, AppSettings.instance.volume, true);
        mainActivity.refreshChordState(selected, true);
    }

    @Override
    public void onClick(View view) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.chord_scale_list_icon) {
            // A scale list at offset 0 or in state 2 expands, and one at offset 1 or in state 1
            // collapses; any other combination is left alone. The full list is closed in either
            // case.
            float offset = scaleListLayout.getOffset();
            int settleState = scaleListLayout.state;
            if (offset == 0f || settleState == 2) {
                scaleListLayout.expand();
            } else if (offset == 1f || settleState == 1) {
                scaleListLayout.collapse();
            }
            if (chordListFullLayout.isFullyExpanded()) {
                chordListFullLayout.collapse();
            }
        } else if (id == R.id.wheel_setting_icon) {
            settingsDialog.show();
        } else if (id == R.id.wheel_inner_function_icon) {
            // The popup is raised by half the icon's height; a height of 96, for example, gives
            // -48.
            innerFunctionPopup.show(view, -(view.getHeight() >> 1));
        } else if (id == R.id.expand_full_chord_list) {
            Chord chord = ChordCache.current;
            // The list is rebuilt from currentChord and the chord's bass and tonality before it is
            // shown.
            chordListView.update(wheelState.currentChord, chord.bass, chord.tonality);
            chordListFullLayout.expand();
            // The scale list state is read before collapsing it, so the collapse button and
            // handleBack can reopen it later.
            wheelState.scaleListExpanded = scaleListLayout.isFullyExpanded();
            scaleListLayout.collapse();
        } else if (id == R.id.collapse_full_chord_list) {
            chordListFullLayout.collapse();
            if (wheelState.scaleListExpanded) {
                scaleListLayout.expand();
            }
        } else if (id == R.id.show_progression_line_icon) {
            // With a section open the panel returns to its current section; otherwise it expands.
            // The icon is set here without waiting for an offset callback.
            if (mainActivity.screenState.state.sheetState > 0) {
                // The icon is set right away here instead of waiting for the offset callback in
                // onStateChanged.
                panelLayout.updateCurrentSection();
                toggleProgButton.setActiveIcon(0);
                toggleProgButton.setSelected(false);
            } else {
                panelLayout.updateLastSection();
                toggleProgButton.setActiveIcon(1);
                toggleProgButton.setSelected(true);
            }
        } else if (id == R.id.scale_tonality) {
            mainActivity.audioHelper.showForMode(this, view.getId(), wheelState.scaleId, ScaleTables.state.step, 0, false, 3);
            // The mode is stored so loadCallback.run reopens the tonality picker after the view is
            // created again.
            wheelState.pickerMode = 3;
        } else if (id == R.id.full_list_all_chord) {
            // Flips the all-chords flag and updates the button, the icon (animated here, unlike
            // the unanimated set in execute) and the list's flag. It then rebuilds the list with
            // the new setting.
            wheelState.allChords = !wheelState.allChords;
            allChordsBtn.setSelected(wheelState.allChords);
            allChordsIcon.setIcon(wheelState.allChords ? 1 : 0, true);
            chordListView.allChords = wheelState.allChords;
            Chord chord = ChordCache.current;
            chordListView.update(wheelState.currentChord, chord.bass, chord.tonality);
        } else {
            super.onClick(view);
        }
    }

    /**
     * A hint is shown only when hints are enabled and the id is one of the four listed; everything
     * else falls through to the superclass.
     */
    @Override
    public boolean onLongClick(View view) {
        MainActivity mainActivity = (MainActivity) getActivity();
        AppConfig config = AppConfig.getInstance();
        if (mainActivity == null) {
            return false;
        }
        int id = view.getId();
        if (config.hintsEnabled) {
            int hintRes = 0;
            if (id == R.id.wheel_setting_icon) {
                hintRes = R.string.hint_summary_wheel_settings;
            } else if (id == R.id.wheel_inner_function_icon) {
                hintRes = R.string.hint_summary_wheel_inner;
            } else if (id == R.id.chord_scale_list_icon) {
                hintRes = R.string.hint_summary_wheel_scale;
            } else if (id == R.id.expand_full_chord_list) {
                hintRes = R.string.hint_summary_full_chord_list;
            }
            if (hintRes != 0) {
                HintBar hintPopup = mainActivity.hintPopup;
                hintPopup.messageView.setText(mainActivity.getResources().getString(hintRes));
                hintPopup.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
                // The hint is raised by a quarter of the view's height; a height of 96, for
                // example, gives -24.
                hintPopup.showAt(view, -(view.getHeight() >> 2));
                hintPopup.hintId = 62;
                return true;
            }
        }
        return super.onLongClick(view);
    }

    /**
     * Recomputes the outer wheel's labels and the inner wheel from it. The hub is redrawn only
     * when animated, which onScaleSelected sets for the two standard masks. The selector and the
     * full list are refreshed only while their layouts are fully expanded.
     */
    @Override
    public void onRefreshRequested() {
        super.onRefreshRequested();
        ChordWView wheel = cyneNor;
        wheel.outerWheel.computeLabels();
        wheel.innerWheel.computeAll(wheel.outerWheel);
        if (wheel.animated) {
            wheel.centerHub.renderChord(wheel.hubToggle, wheel.selectedValue);
        }
        wheel.postInvalidateOnAnimation();
        if (scaleListLayout.isFullyExpanded()) {
            WheelAdapter adapter = chordListAdapter;
            // Unlike in onChordPicked, reverse and listenerActive are both cleared before the
            // refresh task is submitted.
            adapter.reverse = false;
            adapter.listenerActive = false;
            AppConfig.getInstance().taskRunner.submitOrPost(adapter.refreshTask, true);
        }
        if (chordListFullLayout.isFullyExpanded()) {
            Chord chord = ChordCache.current;
            chordListView.update(wheelState.currentChord, chord.bass, chord.tonality);
        }
    }
}
