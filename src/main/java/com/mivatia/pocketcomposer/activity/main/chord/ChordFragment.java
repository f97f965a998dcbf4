/*
 * Drives the chord editing screen. It inflates the layout, and loadListener restores the builder's
 * 32 saved variant ids and the harmony list positions. As pickers, builder taps and timeline
 * selections change the chord, the fragment keeps ChordCache.current, the tonality and bass labels
 * and the builder view in step. Most of these handlers end by submitting refreshListener, which
 * asks the shared BravaRoGenerator to rebuild the preview progression in bribeNor from the four
 * settings fields chosen in the harmony lists. The add-chords button copies that preview into the
 * progression line after an anchor chord, and onStop saves the variant ids as a comma list that
 * the loader reads back. ChordState.instance is static, so the picker mode, playing flag and
 * edited shape outlive a recreated view.
 */
package com.mivatia.pocketcomposer.activity.main.chord;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.BaseMainFragment;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.MainPanelController;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.button.LayeredTextButton;
import com.mivatia.pocketcomposer.widget.chordbuilder.ChordBView;
import com.mivatia.pocketcomposer.widget.chordbuilder.ChordSelection;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorViewLite;
import com.mivatia.pocketcomposer.widget.layout.CollapsingSectionToolbarLayout;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableScrollContainer;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import app.bribenor.BribeNorController;
import app.chart.ChartTStringedView;
import app.chord.Chord;
import app.chord.ChordCache;
import bravaro.BravaRoGenerator;
import chord.SymbolT;
import chord.ChordCodec;
import app.cyrorio.ItemList;
import app.dialog.PitchWheelDialog;
import app.harmony.SubFunctionAdapter;
import app.hint.HintBar;
import info.ChordInfo;
import app.notes.NoteNames;
import listmodel.ListAdapter;
import listmodel.ListItem;
import app.music.IntervalTable;
import app.chords.ChordNotes;
import app.bravaro.ChordList;
import app.bravaro.NoteText;
import app.bravaro.OnChordActionListener;
import app.bravaro.TimelineChord;
import data.scale.ScaleState;
import data.scale.ScaleTables;
import app.main.AppSettings;
import app.main.NavigationUtils;
import app.sheet.SheetStateListener;
import threads.Task;

import java.lang.ref.WeakReference;

/**
 * Chord screen: edits the current chord with the builder view and the tonality, bass and scale
 * pickers, generates a progression from the harmony function lists into bribeNor, and
 * can copy that progression into the progression line.
 */
public class ChordFragment extends BaseMainFragment implements ChordBView.OnElementTapListener, ListViewBase.ListViewListener, OnChordActionListener, SheetStateListener, AudioSyncNotifier.NotifyListener {
    /**
     * A field for {@link ChordState} object
     * */
    public ChordState chordState;
    /**
     * A field for {@link ChordBView} object
     * */
    public ChordBView chordBuilderView;
    /**
     * A field for chord bass button
     * */
    public LabelButton bassButton;
    /**
     * A field for chord bass label
     * */
    public LabelButton bassLabel;
    /**
     * A field for tonality button
     * */
    public LabelButton tonalityButton;
    /**
     * Scroll container whose extra scroll space follows the instrument section's height, set in
     * onStateChanged.
     */
    public ExpandableScrollContainer scrollView;
    /**
     * A field for {@link IconButton4}
     * */
    public IconButton4 playerButton;
    /**
     * A field for {@link IconButton} object
     * */
    public IconButton harmonySettingButton;
    /**
     * A field for {@link IconButton} object
     * */
    public IconButton addChordsButton;
    /**
     * Progression line toggle; it shows icon 1 and is selected while the progression panel is
     * open, icon 0 otherwise.
     */
    public IconButton4 progressionLineButton;
    /**
     * A field for {@link ListViewBase} object
     * */
    public ListViewBase chainDistanceList;
    /**
     * A field for {@link ListViewBase} object
     * */
    public ListViewBase functionList;
    /**
     * A field for {@link ListViewBase} object
     * */
    public ListViewBase subFunctionList;
    /**
     * A field for {@link ListViewBase} object
     * */
    public ListViewBase chordsTypeList;
    /**
     * A field for {@link BribeNorViewLite} object
     * */
    public BribeNorViewLite bribeNor;
    /**
     * A field for {@link CollapsingSectionToolbarLayout} object
     * */
    public CollapsingSectionToolbarLayout collapsingLayout;

    /**
     * A field for {@link View} object
     * */
    public View rootView;

    /**
     * Task that rebuilds the generated progression after the chord or the harmony settings change
     * */
    public final Task refreshListener = new Task() {
        // Left empty: the rebuild happens in execute, which copies the chord into the generator
        // and regenerates bribeNor's list.
        @Override
        public void run() {

        }
        @Override
        public void execute(Task task) {
            // Each handler re-reads the activity and returns early when the fragment is detached,
            // because the settings, controllers and preferences all live on MainActivity.
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }
            // The generator is a singleton; its current chord is overwritten with chordState.shape
            // so the progression is built around the chord being edited, and a null shape leaves
            // whatever chord it already held.
            final BravaRoGenerator chordgen = BravaRoGenerator.getInstance();
            Chord currentShape = chordState.shape;
            if (currentShape != null) {
                ((Chord) chordgen.current).copyFrom(currentShape, false);
            }

            final BribeNorViewLite timeline = bribeNor;
            final AppSettings settings = activity.settings;
            // The four harmony choices are kept in AppSettings fields under other names:
            // onItemSelected writes the function list position to cursorX, the chain distance to
            // cursorY, the sub function to undoDepth and the chord type to redoDepth.
            final int patternType = settings.cursorX;
            final int functionId = settings.undoDepth;
            // The chord type list is zero based but the generator receives it plus one, so list
            // position 0 is passed as row 1 and position 2 as row 3.
            final int currentRow = settings.redoDepth + 1;
            final int functionVector = settings.cursorY;

            // The scratch chord is reset and the preview list cleared, so each run builds the
            // progression from empty instead of appending to the previous result.
            final Chord shape = (Chord) chordgen.scratch;
            shape.reset();
            ChordList list = timeline.beatMapper;
            list.clear();

            // Pattern types 0 to 4 each pick their own builder, and any other value, including 5,
            // falls through to substitutions. Only type 1 uses the chain distance, matching the
            // chain distance list being visible only for position 1. Types 4 and 5 take no chord
            // type row, matching that list being hidden for them.
            if (patternType == 0) {
                chordgen.buildCadence(timeline, functionId, currentRow);
            } else if (patternType == 1) {
                chordgen.buildVoicedProgression(timeline, functionId, currentRow, functionVector);
            } else if (patternType == 2) {
                chordgen.buildChordTrack(timeline, functionId, currentRow);
            } else if (patternType == 3) {
                chordgen.buildPassingChord(timeline, functionId, currentRow);
            } else if (patternType == 4) {
                chordgen.buildTransition(timeline, functionId);
            } else {
                chordgen.buildSubstitutions(timeline, functionId);
            }
            // The beat count follows visibleCount after building, so the view lays out exactly the
            // chords the generator produced; postInvalidateOnAnimation asks for a redraw on the
            // next animation frame.
            timeline.setBeatCount(timeline.beatMapper.visibleCount);
            timeline.postInvalidateOnAnimation();
        }
    };


    /**
     * Task that restores the saved state and wires the views once the fragment is shown
     * */
    public final Task loadListener = new Task() {
        @Override
        public void execute(Task task) {
            // execute restores the generator's settings and the builder's saved variants from
            // preferences and hooks up the player button; run below wires the remaining views and
            // reopens any picker.
            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }
            // Load settings
            MainPanelController helper = activity.instrumentController;
            // Registers this fragment as the instrument panel's selection listener and sets
            // register 0, before the generator loads its saved settings from the same preferences.
            helper.setSelectionListener(ChordFragment.this);
            activity.setRegister(0);
            BravaRoGenerator gen = BravaRoGenerator.getInstance();
            gen.loadSettings(activity.preferences);
            final ChordBView builderView = ChordFragment.this.chordBuilderView;
            final SharedPreferences preferences = activity.preferences;
            // The key is the one onStop writes; when nothing has been saved yet, the builder keeps
            // its current variants.
            String chordText = preferences.getString("ChordVIn_Pref", null);
            if (chordText != null) {
                // onStop writes exactly 32 values, each followed by a comma. split drops the trailing
                // empty string, so a value written by onStop yields the 32 entries the loop below
                // reads.
                String variants[] = chordText.split(",");
                // Exactly 32 entries are read, one per builder variant slot, in the order onStop
                // wrote them.
                for (int i1 = 0; i1 < 32; i1++) {
                    final String entry = variants[i1];
                    // Unparsable entries fall back to 0
                    int variantId = 0;
                    // The labelled blocks parse one decimal int by hand. Breaking out of invalid
                    // leaves variantId at 0, and breaking out of done keeps the parsed value. An
                    // empty entry skips the parse and also yields 0.
                    done: {
                        invalid: {
                            final int length = entry.length();
                            if (length > 0) {
                                int i = 0;
                                int ch = entry.charAt(i);
                                final boolean negative;
                                final int limit;
                                int multMin;
                                final int radix=10;
                                // A leading sign sets the lower limit. '-' allows values down to
                                // Integer.MIN_VALUE. '+' and bare digits allow values down to
                                // -Integer.MAX_VALUE, because the magnitude is negated at the end.
                                // Any other character below '0' rejects the entry.
                                if (ch < '0') {
                                    if (ch == '-') {
                                        negative = true;
                                        limit = -2_147_483_648;
                                    }
                                    else {
                                        if (ch == '+') {
                                            negative = false;
                                            limit = 0 - 2_147_483_647;
                                        }
                                        else {
                                            break invalid;
                                        }
                                    }
                                    if (length == 1) { // Cannot have lone "+" or "-"
                                        break invalid;
                                    }
                                    // multMin is the smallest running value that can still be
                                    // multiplied by ten without overflow; for '-' it is
                                    // -214748364.
                                    multMin = limit / radix;
                                    i = 1;
                                } else {
                                    negative = false;
                                    limit = -2_147_483_647;
                                    multMin = -2_147_483_647 / radix;
                                }
                                int result= 0;
                                // Trace for "12": digit 1 gives result -1, digit 2 gives -10 then
                                // -12, and the unsigned branch stores 12. For "-5", the result -5
                                // is stored as it is.
                                while (i < length) {
                                    // Accumulating negatively avoids surprises near MAX_VALUE
                                    int digit = Character.digit(entry.charAt(i++), radix);
                                    // A non-digit character, or a running value already past
                                    // multMin, rejects the whole entry rather than truncating it.
                                    if (digit < 0 || result < multMin) {
                                        break invalid;
                                    }
                                    result *= radix;
                                    // Checks the subtraction before doing it. For "2147483648",
                                    // the last step has result -2147483640 against limit plus
                                    // digit -2147483639, so the entry is rejected and the slot
                                    // gets 0.
                                    if (result < limit + digit) {
                                        break invalid;
                                    }
                                    result -= digit;
                                }
                                // The magnitude was built as a negative number, so a '-' entry
                                // keeps it and an unsigned or '+' entry flips it back.
                                if (negative) {
                                    variantId = result;
                                    break done;
                                }
                                else {
                                    variantId = -result;
                                    break done;
                                }
                            }
                        }
                    }
                    // Every slot is written, so a bad entry resets that slot to 0 instead of
                    // keeping its old variant.
                    builderView.selectedVariants[i1] = variantId;
                }
            }

            // The player button routes to onClick and onLongClick below, which match it by its
            // view id.
            playerButton.setOnClickListener(ChordFragment.this);
            playerButton.setOnLongClickListener(ChordFragment.this);
        }

        @Override
        public void run() {
            // run wires the lists and buttons, restores their positions from settings and ends by
            // loading the current chord into the builder.
            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }

            functionList.setListViewListener(ChordFragment.this);
            // Each list is scrolled to its stored settings value, so the visible choice matches
            // what refreshListener builds.
            functionList.scrollTo2(activity.settings.cursorX, 1);
            chainDistanceList.setListViewListener(ChordFragment.this);
            chainDistanceList.scrollTo2(activity.settings.cursorY, 1);
            // The visibility rules are the same as in onItemSelected: the chain distance list
            // shows only for pattern 1, and the chord type list hides for patterns 4 and 5.
            if (activity.settings.cursorX == 1) {
                chainDistanceList.setVisibility(View.VISIBLE);
            } else {
                chainDistanceList.setVisibility(View.GONE);
            }
            int x = activity.settings.cursorX;
            if (x == 4 || x == 5) {
                chordsTypeList.setVisibility(View.GONE);
            } else {
                chordsTypeList.setVisibility(View.VISIBLE);
            }
            // A fresh adapter is loaded for the current pattern, because the sub function items
            // depend on cursorX; onItemSelected later reloads this same adapter instead of
            // replacing it.
            final SubFunctionAdapter substitutionAdapter = new SubFunctionAdapter();
            substitutionAdapter.load(activity, activity.settings.cursorX);
            subFunctionList.setAdapter(substitutionAdapter);
            subFunctionList.setListViewListener(ChordFragment.this);
            subFunctionList.scrollTo2(activity.settings.undoDepth, 1);
            chordsTypeList.setListViewListener(ChordFragment.this);
            chordsTypeList.scrollTo2(activity.settings.redoDepth, 1);
            // The scale label shows the note name found by looking up the scale step in the active
            // chordTable row, the same lookup that onConfirm and onToggle use.
            ScaleState scale = ScaleTables.state;
            final LayeredTextButton button = ChordFragment.this.labelButton;
            String[] noteNames = ChordNotes.noteNames;
            int[] chordTable = ChordNotes.chordTable[ChordNotes.rowIndex];
            int scaleStep = scale.step;
            button.setTextString(noteNames[chordTable[scaleStep]], true, false);
            ChordFragment.this.labelButton.setOnClickListener(ChordFragment.this);
            chordBuilderView.setOnElementTapListener(ChordFragment.this);
            // Opening a picker records pickerMode (1 tonality, 2 bass, 3 scale) in the shared
            // ChordState, so run can reopen the same picker after the view is rebuilt.
            tonalityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.audioHelper.showForMode(ChordFragment.this, R.id.chord_tonality_button, chordState.tonalityText, ChordCache.current.tonalityIndex, 0, false, 1);
                    chordState.pickerMode = 1;
                }
            });
            tonalityButton.setOnLongClickListener(ChordFragment.this);
            bassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bass picker starts at the chord's bassIndex and reports back through
                    // onConfirm, passing this button's id as mode.
                    final PitchWheelDialog audioHelper = activity.audioHelper;
                    final ChordFragment listener = ChordFragment.this;
                    final ChordState chordState = listener.chordState;
                    final TextBuffer note = chordState.bassText;
                    final Chord chord = ChordCache.current;
                    int bassIndex = chord.bassIndex;
                    audioHelper.showForMode(listener, R.id.chord_bass_button, note, bassIndex, 0, false, 2);
                    listener.chordState.pickerMode = 2;
                }
            });
            bassButton.setOnLongClickListener(ChordFragment.this);

            // Starts at the root label; updateChordLabels, reached through refreshChordView at the
            // end of run, replaces it with the real inversion.
            ChordFragment.this.bassLabel.setTextString("R", true, true);

            // Reopens the picker that was open before
            ChordState st = ChordFragment.this.chordState;
            // Only modes 1 to 3 reopen a picker; 0 or any other value leaves all pickers closed.
            // The scale picker starts at the scale step, and the other two start at the chord's
            // tonality or bass index.
            int mode = st.pickerMode;

            if (mode == 1) {
                final PitchWheelDialog picker = activity.audioHelper;
                final TextBuffer note = st.tonalityText;
                final Chord chord = ChordCache.current;
                picker.showForMode(ChordFragment.this, R.id.chord_tonality_button, note, chord.tonalityIndex, 0, false, mode);
            }
            else if (mode == 2) {
                final PitchWheelDialog picker = activity.audioHelper;
                final TextBuffer note = st.bassText;
                final Chord chord = ChordCache.current;
                picker.showForMode(ChordFragment.this, R.id.chord_bass_button, note, chord.bassIndex, 0, false, mode);
            }
            else if (mode == 3) {
                final PitchWheelDialog picker = activity.audioHelper;
                final TextBuffer note = st.scaleText;
                picker.showForMode(ChordFragment.this, R.id.scale_tonality, note, scale.step, 0, false, mode);
            }
            // The preview timeline and the buttons below all report to this fragment; onClick and
            // onLongClick tell the buttons apart by view id.
            bribeNor.setTimelineListener(ChordFragment.this);
            harmonySettingButton.setOnClickListener(ChordFragment.this);
            harmonySettingButton.setOnLongClickListener(ChordFragment.this);
            addChordsButton.setOnClickListener(ChordFragment.this);
            addChordsButton.setOnLongClickListener(ChordFragment.this);
            navigatorButton.setOnClickListener(ChordFragment.this);
            progressionLineButton.setOnClickListener(ChordFragment.this);
            progressionLineButton.setOnLongClickListener(ChordFragment.this);
            // onViewCreated marks the section container's initial layout as pending before
            // submitting this task; the layout is requested here, once every view has its
            // listeners.
            activity.sectionContainer.requestLayoutUnlocked();
            collapsingLayout.setOnOffsetListener(ChordFragment.this);

            // A chord with no intervals (intervalCode 0) is seeded with a fixed default interval
            // code at the app's octave before the chord state and builder are refreshed.
            final Chord current = ChordCache.current;
            if (current.intervalCode == 0L) {
                ChordCache.setIntervals(16641L, AppSettings.instance.octave, true);
            }
            // refreshChordView also copies the chord into chordState.shape and submits
            // refreshListener, so the preview progression is built on first show too.
            activity.refreshChordState(false, false);
            ChordFragment.this.refreshChordView(true);
        }
    };

    /**
     * Stops playback and saves the selected chord variants
     * */
    @Override
    public void onStop() {
        super.onStop();

        // AudioEngine.stop is called only when the sync notifier's phase is 1; other phases leave
        // the engine as it is.
        final AudioSyncNotifier engineState = AudioSyncNotifier.getInstance();
        if (engineState.phase == 1) {
            AudioEngine.stop();
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        final SharedPreferences.Editor preferences = activity.preferences.edit();
        ChordBView builderView = ChordFragment.this.chordBuilderView;
        // Each of the 32 variant ids is written followed by a comma, in slot order, under the key
        // the loader reads. apply commits the edit asynchronously.
        TextBuffer note = new TextBuffer(360);
        for(int i=0; i < 32; i++) {
            note.appendInt(builderView.selectedVariants[i], false);
            note.writeChar(',', false);
        }
        preferences.putString("ChordVIn_Pref", note.toString());
        preferences.apply();
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // ChordState lives in a static field, so it outlives the fragment. The first view creation
        // builds it and later ones reuse it, keeping the picker mode, playing flag and edited
        // shape.
        if (ChordState.instance == null) {
            ChordState.instance = new ChordState(activity);
        }
        // The shared state is stored both in the inherited settings field and in chordState.
        settings = chordState = ChordState.instance;
        // The progression controller is attached here only when the audio engine is ready;
        // onAttached also attaches it with the same root view.
        if (AudioEngine.isReady) {
            BribeNorController positions = activity.screenState;
            positions.attach(this, rootView);
        }
        activity.sectionContainer.initialLayoutPending = true;
        // Restoring settings and wiring views is left to loadListener rather than done inline.
        AppConfig.getInstance().taskRunner.submitOrPost(loadListener, true);
    }

    /**
     * Called when a note is picked in the tonality, bass or scale picker
     * @param mode id of the button the picker was opened for
     * @param value picked note index
     * */
    @Override
    public void onConfirm(int mode, int value, int selectedItem) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // mode is the view id passed to showForMode, not the pickerMode number.
        if (mode == R.id.scale_tonality) {
            // A scale change touches the chord only when its voicingId is 7 or 8; those voicings
            // are recomputed and broadcast, and other chords keep their notes.
            ScaleTables.setStep(value);
            labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], true, true);
            final Chord current = ChordCache.current;
            int voicingId = current.voicingId;
            if (voicingId == 8 || voicingId == 7) {
                ChordCache.refreshVoicing(current);
                ChordCache.notifyChanged();
                activity.refreshChordState(true, false);
            }
        } else if (mode == R.id.chord_tonality_button || mode == R.id.chord_bass_button) {
            if (mode == R.id.chord_tonality_button) {
                final Chord chord = ChordCache.current;
                int bassIndex = chord.bassIndex;
                // The bass moves by the same amount as the tonality, so the chord keeps its bass
                // interval. Example: tonality 5, bass 9, new value 2: (2 + 12 - 5) % 12 is 9, plus
                // 9 is 18, and mod 12 gives 6, three steps down like the tonality. The + 12 keeps
                // the left operand non-negative when value is below tonalityIndex.
                final int root = ((value + 12 - chord.tonalityIndex) % 12 + bassIndex) % 12;
                ChordCache.setRoot(value, root, false);
            } else {
                // Picking a bass first clears the inversion with -1, then sets the bass index and
                // its note from noteTable, and recomputes the voicing.
                ChordCache.setInversion(-1, false);
                final Chord chord = ChordCache.current;
                chord.bassIndex = (byte) value;
                chord.bass = (byte) ChordCache.noteTable[value];
                ChordCache.refreshVoicing(chord);
            }
            final Chord current = ChordCache.current;
            LayeredTextButton tonality_label = ChordFragment.this.tonalityButton;
            tonality_label.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][current.tonalityIndex]], true, true);
            updateChordLabels(false);
            // Re-applying the interval code at the chord's own octave rebuilds its notes for the
            // new root or bass before listeners are notified.
            ChordCache.setIntervals(current.intervalCode, current.octave, true);
            ChordCache.notifyChanged();
        }

        // Runs for every mode, including ids that no branch above matches: the chord state is
        // refreshed, the panel gets the inversion, the shape is copied and the preview is rebuilt.
        activity.refreshChordState(true, true);
        MainPanelController helper = activity.instrumentController;
        helper.onPanelOpened(ChordCache.getInversion());
        chordState.shape.copyFrom(ChordCache.current, false);
        AppConfig.getInstance().taskRunner.submit(refreshListener);
    }

    /**
     * Takes over the chord that was selected on the timeline
     * @param timelineChord the selected timeline chord
     * */
    @Override
    public void onChordSelected(TimelineChord timelineChord, int activeIcon, boolean refresh, boolean ui) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        MainPanelController helper = activity.instrumentController;
        // The panel, root and bass all take the timeline chord's tonalityIndex, so a selected
        // chord arrives with its bass on the root before its flags and intervals are applied.
        helper.setPanelPosition(timelineChord.shape.tonalityIndex, timelineChord.shape.scaleIntervalCode);
        ChordCache.setRoot(timelineChord.shape.tonalityIndex, timelineChord.shape.tonalityIndex, false);
        Chord ch = ChordCache.current;
        ch.theme = timelineChord.shape.theme;
        ch.scaleIntervalCode = timelineChord.shape.scaleIntervalCode;
        // Rebuilds the current chord's flags from the timeline chord's code with params 0.
        // Intervals are then re-derived at the app octave, not at the timeline chord's own octave.
        ChordCodec.normalizeFlags(timelineChord.shape.code, 0, ch, true);
        ChordCache.setIntervals(ch.intervalCode, AppSettings.instance.octave, true);
        activity.refreshChordState(refresh, true);
        chordBuilderView.setChord(ch);
        // Indexes noteNames by tonality directly, as refreshChordView and onSymbolSelected do,
        // whereas onConfirm and onRefreshRequested go through chordTable or noteTable.
        tonalityButton.setTextString(ChordNotes.noteNames[ch.tonality], true, true);
        updateChordLabels(true);
    }

    /**
     * Updates the bass button and the inversion label
     * @param startPlayer whether the instrument panel is notified of the inversion
     * */
    public void updateChordLabels(boolean startPlayer) {
        // The bass button is set before the activity check, so it updates even while detached; the
        // inversion label and the panel notification need the activity.
        final Chord current = ChordCache.current;
        this.bassButton.setTextString(ChordNotes.noteNames[current.bass], true, true);
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        int n = ChordCache.getInversion();
        final MainPanelController helper = activity.instrumentController;
        if (startPlayer) {
            helper.onPanelOpened(n);
        }
        LabelButton bass_label = ChordFragment.this.bassLabel;
        // A negative inversion shows "H", 0 shows "R", and a positive value indexes
        // NoteNames.names.
        if (n < 0) {
            bass_label.setTextString("H", true, true);
        } else if (n == 0) {
            bass_label.setTextString("R", true, true);
        } else {
            bass_label.setTextString(NoteNames.names[n], true, true);
        }
    }

    @Override
    public void onClick(View v) {
        int vs = v.getId();
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The button follows the panel. With the sheet open (sheetState > 0), it collapses to the
        // current section and shows icon 0; otherwise it expands to the last section and shows
        // icon 1. onStateChanged later sets the icon again from the panel's entry count.
        if (vs == R.id.show_progression_line_icon) {
            MainActivity host = (MainActivity) getActivity();
            if (host == null) {
                return;
            }
            BribeNorController positions = host.screenState;
            if (positions.state.sheetState > 0) {
                collapsingLayout.updateCurrentSection();
                progressionLineButton.setActiveIcon(0);
                progressionLineButton.setSelected(false);
            } else {
                collapsingLayout.updateLastSection();
                progressionLineButton.setActiveIcon(1);
                progressionLineButton.setSelected(true);
            }
        }
        else if (vs == R.id.harmony_function_setting_icon) {
            // Navigate to harmonic setting panel
            MainActivity host = (MainActivity) getActivity();
            if (host == null) {
                return;
            }
            // Opens the harmony settings screen with an empty bundle.
            NavigationUtils.navigateTo(host, R.id.action_action_chord_to_harmonySettingsFragment, new Bundle());
        }
        else if (vs == R.id.harmony_function_add_chords) {
            // Copies the generated chords into the progression line after the selected chord
            MainActivity host = (MainActivity) getActivity();
            if (host == null) {
                return;
            }
            BribeNorViewLite builderLite = bribeNor;
            if (builderLite != null) {
                BribeNorController screen = host.screenState;
                ChordList temp = builderLite.getList();
                boolean ready = screen.isReady;
                // Chords are added only while the progression line controller is attached.
                if (ready) {
                    WeakReference<BribeNorLayoutView> layoutRef = screen.progressionViewRef;
                    if (layoutRef != null) {
                        BribeNorLayoutView layoutView = layoutRef.get();
                        // The layout's history is pushed before the first change is made to the
                        // line.
                        if (layoutView != null && temp != null) {
                            layoutView.pushHistory();
                            BribeNorView timeline = layoutView.timelineView;
                            ChordList chords = timeline.beatMapper;
                            int capacity = chords.capacity;
                            int count = chords.visibleCount;
                            // Nothing is added when the line already shows capacity chords.
                            if (count < capacity) {
                                int size = chords.size;
                                // Slots past visibleCount and up to size are already allocated and
                                // get reused, so only the shortfall grows the list, capped at
                                // capacity. Example: capacity 64, 10 visible, size 12 and 5 new
                                // chords: missing is 5 - 2 = 3, and capacity is ensured for 15.
                                int missing = temp.visibleCount - (size - count);
                                if (missing > 0) {
                                    int newSize = size + missing;
                                    chords.ensureCapacity(newSize > capacity ? capacity : newSize);
                                }
                                ItemList selection = timeline.beatMapper;
                                // The insertion anchor is the chord at the cursor; failing that,
                                // the one at anchorIndex; failing that, the last touched chord
                                // when exactly one chord is selected.
                                TimelineChord anchor = (TimelineChord) selection.get(selection.cursor);
                                if (anchor == null) {
                                    ItemList fallback = timeline.beatMapper;
                                    anchor = (TimelineChord) fallback.get(fallback.anchorIndex);
                                }
                                if (anchor == null && timeline.beatMapper.selectedCount == 1) {
                                    TimelineChord lastTouched = timeline.touchedChord;
                                    if (lastTouched != null) {
                                        anchor = lastTouched;
                                    }
                                }
                                int start;
                                // With no anchor, the new chords are placed at position
                                // visibleCount, after the existing ones.
                                if (anchor != null) {
                                    start = anchor.position;
                                } else {
                                    start = timeline.beatMapper.visibleCount;
                                }
                                // Scale degree of the current chord
                                Chord current = ChordCache.current;
                                int tonalityIndex = current.tonalityIndex;
                                ScaleState scale = ScaleTables.state;
                                int step = scale.step;
                                // degree is the distance from the scale step up to the chord
                                // tonality, folded into 1 to 12. Example: step 0 and tonality 2
                                // give 2; equal indexes give 12, not 0.
                                int degree = (tonalityIndex <= step ? tonalityIndex + 12 : tonalityIndex) - step;
                                int scaleOctave = scale.pitch / 5;
                                int chordOctave = current.tonality / 5;
                                int octaves;
                                // Octave span of the chord over the scale. A higher chord octave
                                // gives the difference plus one; otherwise eight is added first.
                                // Example: chord octave 3 over scale octave 1 gives 3; both at 1
                                // gives 8.
                                if (chordOctave > scaleOctave) {
                                    octaves = chordOctave - scaleOctave + 1;
                                } else {
                                    chordOctave += 8;
                                    octaves = chordOctave - scaleOctave;
                                }
                                // The degree name is worked out once and reused in every added
                                // chord's function label.
                                int degreeIndex = IntervalTable.pickDegree(degree, octaves);
                                String degreeName = IntervalTable.names[degreeIndex];
                                TimelineChord added = null;
                                // Only the first temp.visibleCount entries are copied, and null
                                // ones are skipped. Each copy takes the slot at the target's
                                // visibleCount, reusing the TimelineChord already there or
                                // appending a new one at size.
                                for (int i = 0; i < temp.visibleCount; i++) {
                                    TimelineChord source = (TimelineChord) temp.elements[i];
                                    if (source != null) {
                                        ChordList target = timeline.beatMapper;
                                        added = (TimelineChord) target.elements[target.visibleCount++];
                                        if (added == null) {
                                            added = new TimelineChord();
                                            GrowableList storage = timeline.beatMapper;
                                            storage.elements[storage.size++] = added;
                                        }
                                        Chord root = ChordCache.current;
                                        byte rootIndex = root.tonalityIndex;
                                        Chord shape = source.shape;
                                        int shapeIndex = shape.tonalityIndex;
                                        // A chord on another root gets a secondary label: the
                                        // interval from the current root, folded into 1 to 12 like
                                        // degree, then a slash and the degree. A chord on the
                                        // current root gets only the degree. Both labels then gain
                                        // the chord symbol and omission text.
                                        if (rootIndex != shapeIndex) {
                                            // Secondary function, written as "interval/degree"
                                            if (shapeIndex <= rootIndex) {
                                                shapeIndex += 12;
                                            }
                                            int interval = shapeIndex - rootIndex;
                                            int rootOctave = root.tonality / 5;
                                            int shapeOctave = shape.tonality / 5;
                                            int span;
                                            if (shapeOctave > rootOctave) {
                                                span = shapeOctave - rootOctave + 1;
                                            } else {
                                                shapeOctave += 8;
                                                span = shapeOctave - rootOctave;
                                            }
                                            int intervalIndex = IntervalTable.pickDegree(interval, span);
                                            String intervalName = IntervalTable.names[intervalIndex];
                                            timeline.secondaryLabel.writeStrings(true, intervalName, "/");
                                            timeline.secondaryLabel.writeString(degreeName, false);
                                        } else {
                                            timeline.secondaryLabel.writeString(degreeName, true);
                                        }
                                        timeline.secondaryLabel.writeBuffer(source.shape.symbol, false);
                                        timeline.secondaryLabel.writeBuffer(source.shape.omission, false);
                                        NoteText functionText = timeline.secondaryLabel;
                                        // Each label's measured pixel width is kept in its index
                                        // field before the texts are copied into the chord.
                                        functionText.index = (int) timeline.chordTextPaint.measureText(functionText.chars, 0, functionText.length);
                                        Chord.writeSymbol(source.shape, timeline.primaryLabel);
                                        NoteText nameText = timeline.primaryLabel;
                                        nameText.index = (int) timeline.chordTextPaint.measureText(nameText.chars, 0, nameText.length);
                                        // The new chord copies the source shape, the timeline's
                                        // last label, color, style and degree values and the
                                        // gesture channel, and gets flags 10.
                                        timeline.touchActive = true;
                                        added.shape.copyFrom(source.shape, false);
                                        added.spanCount = timeline.lastLabelIndex;
                                        added.rootNote = timeline.lastColorIndex;
                                        added.octave = timeline.lastStyle;
                                        added.activeIndex = timeline.lastDegree;
                                        added.shape.channel.copyFrom(timeline.gestureDetector.channel);
                                        added.flags = 10;
                                        added.setTexts(timeline.primaryLabel, timeline.secondaryLabel);
                                        // Every added chord starts and ends at the anchor's
                                        // position; sortChords below puts them in order.
                                        added.position = start;
                                        added.endPosition = start;
                                        // When an added chord has the same intervals, code,
                                        // tonality and bass as the anchor, the anchor's flags
                                        // become 1; once set, the check is skipped for later
                                        // chords.
                                        if (anchor != null && anchor.flags != 1) {
                                            Chord addedShape = added.shape;
                                            long intervalCode = addedShape.intervalCode;
                                            Chord anchorShape = anchor.shape;
                                            if (intervalCode == anchorShape.intervalCode && addedShape.code == anchorShape.code
                                                    && addedShape.tonalityIndex == anchorShape.tonalityIndex
                                                    && addedShape.bassIndex == anchorShape.bassIndex) {
                                                anchor.flags = 1;
                                            }
                                        }
                                        // Copying stops once the list's size reaches capacity,
                                        // even if temp holds more chords.
                                        if (timeline.beatMapper.size >= capacity) {
                                            break;
                                        }
                                    }
                                }
                                // Layout and scroll are refreshed before the last added chord is
                                // selected, and then listeners are told of the change; as with the
                                // wheel's add, the added chords are left unselected.
                                timeline.sortChords();
                                // added is the last copied chord, or null when temp held none;
                                // only a non-null chord is selected.
                                timeline.scrollToChord(added);
                                if (added != null) {
                                    timeline.selectChord(added, added.position, false, false);
                                }
                                // Tells the layout that the line was edited, once all chords are
                                // in place and sorted.
                                layoutView.notifyEdited(0);
                                return;
                            }
                        }
                    }
                }
            }
        }
        else if (vs == R.id.player_icon) {
            final MainActivity activityRef = (MainActivity) getActivity();
            if (activityRef == null) {
                return;
            }
            // The flag in the shared ChordState decides the toggle: while playing, the engine is
            // stopped and icon 0 shown; otherwise the current chord is played and icon 1 shown.
            if (chordState.playing) {
                playerButton.setSelected(false);
                AudioEngine.stop();
                // Stop current chord
                chordState.playing = false;
                playerButton.setIcon(0, true);
            } else {
                final AudioSyncNotifier engineState = AudioSyncNotifier.getInstance();
                // The fragment registers itself with the sync notifier for this button;
                // onStateChanged(int, int) below resets the flag and icon.
                engineState.setTarget(this, v.getId(), -1);
                final MainPanelController helper = activityRef.instrumentController;
                // Builder sync is cleared first so onChordChanged plays the current chord.
                helper.state.hintDismissed = false;
                final Chord current = ChordCache.current;
                helper.onChordChanged(current);
                chordState.playing = true;
                playerButton.setSelected(true);
                playerButton.setIcon(1, true);
            }
        }
        else if (vs == R.id.scale_tonality) {
            final PitchWheelDialog audioHelper = activity.audioHelper;
            final int mode = 3;
            audioHelper.showForMode(ChordFragment.this, v.getId(), chordState.scaleText, ScaleTables.state.step, 0, false, mode);
            chordState.pickerMode = mode;
        }
        else {
            // Other ids, such as the navigator button wired in run, go to the base fragment.
            super.onClick(v);
        }
    }

    /**
     * Shows a hint for the pressed button when hints are enabled
     * */
    @Override
    public boolean onLongClick(View view) {
        // Each handled button shows its own hint string only when hints are enabled; with hints
        // off, or for any other id, the press falls through to super.onLongClick.
        int vs;
        MainActivity activity = (MainActivity) getActivity();
        AppConfig config = AppConfig.getInstance();
        if (activity == null) {
            return false;
        }
        int id = view.getId();
        if (id == R.id.chord_tonality_button) {
            if (config.hintsEnabled) {
                HintBar hint_bar = activity.hintPopup;
                String venText = activity.getResources().getString(R.string.hint_summary_chord_tonality);
                // Push up
                int ypos = -(view.getHeight() >> 2);
                // Inside this branch hintsEnabled is already true, so the icon is 1; each hint in
                // this method uses hintId 62.
                vs = config.hintsEnabled ? 1 : 0;
                hint_bar.messageView.setText(venText);
                hint_bar.iconView.setActiveIcon(vs);
                hint_bar.showAt(view, ypos);
                hint_bar.hintId = 62;
                return true;
            }
        }
        else if (id == R.id.chord_bass_button) {
            if (config.hintsEnabled) {
                HintBar hint_bar = activity.hintPopup;
                String venText = activity.getResources().getString(R.string.hint_summary_chord_bass);
                // Push up
                int ypos = -(view.getHeight() >> 2);
                vs = config.hintsEnabled ? 1 : 0;
                hint_bar.messageView.setText(venText);
                hint_bar.iconView.setActiveIcon(vs);
                hint_bar.showAt(view, ypos);
                hint_bar.hintId = 62;
                return true;
            }
        }
        else if (id == R.id.player_icon) {
            if (config.hintsEnabled) {
                HintBar hint_bar = activity.hintPopup;
                String venText = activity.getResources().getString(R.string.hint_summary_chord_player);
                // Push up
                int ypos = -(view.getHeight() >> 2);
                vs = config.hintsEnabled ? 1 : 0;
                hint_bar.messageView.setText(venText);
                hint_bar.iconView.setActiveIcon(vs);
                hint_bar.showAt(view, ypos);
                hint_bar.hintId = 62;
                return true;
            }
        }
        else if (id == R.id.harmony_function_add_chords) {
            if (config.hintsEnabled) {
                HintBar hint_bar = activity.hintPopup;
                String venText = activity.getResources().getString(R.string.hint_summary_function_add_chord_to_progression_line);
                // Push up
                int ypos = -(view.getHeight() >> 2);
                vs = config.hintsEnabled ? 1 : 0;
                hint_bar.messageView.setText(venText);
                hint_bar.iconView.setActiveIcon(vs);
                hint_bar.showAt(view, ypos);
                hint_bar.hintId = 62;
                return true;
            }
        }
        else if (id == R.id.harmony_function_setting_icon) {
            if (config.hintsEnabled) {
                HintBar hint_bar = activity.hintPopup;
                String venText = activity.getResources().getString(R.string.hint_summary_function_harmonic_settings);
                // Push up
                int ypos = -(view.getHeight() >> 2);
                vs = config.hintsEnabled ? 1 : 0;
                hint_bar.messageView.setText(venText);
                hint_bar.iconView.setActiveIcon(vs);
                hint_bar.showAt(view, ypos);
                hint_bar.hintId = 62;
                return true;
            }
        }
        return super.onLongClick(view);
    }

    @Override
    public void onRefreshRequested() {
        // Updates gui when selection is reset
        final Chord current = ChordCache.current;
        // Tonality and bass labels are redrawn through the chordTable and noteTable lookups before
        // the builder's editor is reset.
        LabelButton tonalityB = tonalityButton;
        tonalityB.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][current.tonalityIndex]], true, true);
        LabelButton bassB = bassButton;
        bassB.setTextString(ChordNotes.noteNames[ChordCache.noteTable[current.bassIndex]], true, true);
        // Reset the chord editor
        ChordBView builderView = chordBuilderView;
        ChordSelection treeData = builderView.selection;
        // Only the builder's own editing chord is reset here; ChordCache.current is not changed.
        Chord editingChord = treeData.chord;
        // The editor chord goes back to params 0 and code 145 with no flags.
        editingChord.params = 0;
        final int bits = 145;
        editingChord.code = bits;
        // Selected and pressed interval bitmasks are cleared, and resetTouch below leaves no touched
        // element.
        treeData.selectedMask = 0L;
        treeData.previousMask = 0L;
        treeData.symbols[0] = "";
        final int flags = 0;

        // normalizeFlags rebuilds the editing chord's derived fields from code 145 and flags 0,
        // after which modified is cleared.
        ChordCodec.normalizeFlags(bits, flags, editingChord, true);
        treeData.modified = false;
        builderView.resetTouch();
        ChordBView.OnElementTapListener tap = builderView.tapListener;
        builderView.invalidate();
        // Refresh
        final AppConfig config = AppConfig.getInstance();
        // The preview is rebuilt from chordState.shape, which this reset does not touch.
        config.taskRunner.submit(ChordFragment.this.refreshListener);
    }

    @Override
    public void onOffsetChanged(float offset, View view) {
    }

    /**
     * Returns false
     * */
    @Override
    public boolean handleBackConsumed() {
        return false;
    }

    /**
     * Stores the selected harmony setting and rebuilds the progression
     * */
    @Override
    public void onItemSelected(ListViewBase view, ListAdapter adapter, ListItem item, int position) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        int viewId = view.getId();
        SubFunctionAdapter subFunctionAdapter;
        // The lists write to the same settings fields that refreshListener reads. A new function
        // resets the sub function to 0 and reloads the sub function adapter, whose items are
        // loaded per function.
        if (viewId == R.id.harmony_function_list) {
            activity.settings.cursorX = position;
            activity.settings.undoDepth = 0;
            if (position == 1) {
                chainDistanceList.setVisibility(View.VISIBLE);
            } else {
                chainDistanceList.setVisibility(View.GONE);
            }
            int cursorX = activity.settings.cursorX;
            if (cursorX == 4 || cursorX == 5) {
                chordsTypeList.setVisibility(View.GONE);
            } else {
                chordsTypeList.setVisibility(View.VISIBLE);
            }
            subFunctionAdapter = (SubFunctionAdapter) subFunctionList.getAdapter();
            if (subFunctionAdapter != null) {
                subFunctionAdapter.load(activity, activity.settings.cursorX);
            }
        } else if (viewId == R.id.II_V_I_chain_distance) {
            activity.settings.cursorY = position;
            subFunctionAdapter = (SubFunctionAdapter) subFunctionList.getAdapter();
            if (subFunctionAdapter != null) {
                subFunctionAdapter.load(activity, activity.settings.cursorX);
            }
        } else if (viewId == R.id.harmony_sub_function_list) {
            activity.settings.undoDepth = position;
        } else {
            // Ids other than the four lists return without a rebuild.
            if (viewId != R.id.chords_type_list) {
                return;
            }
            activity.settings.redoDepth = position;
        }
        // Every handled selection rebuilds the preview progression.
        AppConfig config = AppConfig.getInstance();
        config.taskRunner.submit(ChordFragment.this.refreshListener);
    }

    @Override
    public void onAttached(MainActivity activity) {
        // Attaches the progression controller to this fragment's root view each time the fragment
        // is attached to the activity.
        BribeNorController manager = activity.screenState;
        View v = rootView;
        manager.attach(this, v);
    }

    @Override
    public void onItemLongPress(ListViewBase listView, ListAdapter adapter, ListItem item, int position) {
    }

    @Override
    public void onInversionChanged() {
        updateChordLabels(false);
    }

    @Override
    public void onItemClick(ListViewBase listView, ListAdapter adapter, ListItem item, int position) {
    }

    @Override
    public void onStateChanged(int entryCount, View view, int currentHeight, boolean endSnap) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        int id = view.getId();
        // The scroll view gets extra space equal to the instrument section's height; in instrument
        // mode 1, negative heights are clamped to 0, otherwise they are passed through.
        if (id == R.id.instrument_section_layout) {
            AppConfig config = AppConfig.getInstance();
            if(config.instrumentMode == 1) {
                scrollView.setExtraScrollSpace(Math.max(0, currentHeight));
            } else {
                scrollView.setExtraScrollSpace(currentHeight);
            }
        } else if(id == R.id.collapsing_panel_layout) {
            // Panel changes are forwarded to the controller, and the progression line button shows
            // icon 1 and is selected while the panel reports any entries.
            BribeNorController manager = activity.screenState;
            manager.onStateChanged(entryCount, view, currentHeight, endSnap);
            if (entryCount > 0) {
                progressionLineButton.setActiveIcon(1);
                progressionLineButton.setSelected(true);
            } else {
                progressionLineButton.setActiveIcon(0);
                progressionLineButton.setSelected(false);
            }
        }
    }

    /**
     * Resets the player button when playback ends
     * */
    @Override
    public void onStateChanged(int state, int active) {
        // Acts only while playing, so a notification that arrives after playback was already
        // stopped changes nothing.
        if (chordState.playing) {
            playerButton.setIcon(0, false);
            chordState.playing = false;
            playerButton.setSelected(false);
        }
    }

    /**
     * Refreshes chord view
     * @param startPlayer whether the instrument panel is notified of the inversion
     * */
    public void refreshChordView(boolean startPlayer) {
        // The builder and labels update even when detached; the shape copy and preview rebuild
        // need the activity.
        ChordBView builderView = ChordFragment.this.chordBuilderView;
        final Chord current = ChordCache.current;
        builderView.setChord(current);
        final LabelButton button = ChordFragment.this.tonalityButton;
        final String[] noteNames = ChordNotes.noteNames;
        final int tonalityId = current.tonality;
        button.setTextString(noteNames[tonalityId], true, true);
        updateChordLabels(startPlayer);
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        chordState.shape.copyFrom(current, false);
        final AppConfig config = AppConfig.getInstance();
        config.taskRunner.submit(ChordFragment.this.refreshListener);
    }

    /**
     * When chord changed refreshes view
     * */
    @Override
    public void onSymbolSelected(SymbolT change) {
        // Unlike refreshChordView, chordState.shape is not updated here, so the preview is rebuilt
        // around the shape copied last.
        final Chord current = ChordCache.current;
        LabelButton button = ChordFragment.this.tonalityButton;
        String[] noteNames = ChordNotes.noteNames;
        int tonalityId = current.tonality;
        button.setTextString(noteNames[tonalityId], true, true);
        updateChordLabels(false);
        ChordBView builderView = ChordFragment.this.chordBuilderView;
        builderView.setChord(current);
        final AppConfig config = AppConfig.getInstance();
        config.taskRunner.submit(ChordFragment.this.refreshListener);
    }

    /**
     * When selection changed refreshes view and updates chord
     * */
    @Override
    public void onSelectionChanged(ChordInfo info, ChartTStringedView chart) {
        super.onSelectionChanged(info, chart);
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The base class handles the selection first; the progression controller then gets the
        // current chord, and refreshChordView reloads the builder and rebuilds the preview.
        final BribeNorController helper = activity.screenState;
        final Chord current = ChordCache.current;
        helper.setChord(current);
        ChordFragment.this.refreshChordView(true);
    }

    /**
     * When an element is tapped in the chord builder, applies it and refreshes view
     * @param chord the tapped chord
     * */
    @Override
    public void onElementTap(Chord chord) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The tapped chord's code and params are decoded into ChordCache.current, its intervals
        // are applied at the activity's octave, and the scale interval code is cleared.
        Chord current = ChordCache.current;
        ChordCodec.normalizeFlags(chord.code, chord.params, current, true);
        ChordCache.setIntervals(chord.intervalCode, activity.settings.octave, true);
        current.scaleIntervalCode = 0;
        activity.refreshChordState(true, true);
        // Labels are refreshed here only when the bass differs from the tonality.
        if (current.tonalityIndex != current.bassIndex) {
            updateChordLabels(true);
        }
        chordState.shape.copyFrom(current, false);
        final AppConfig config = AppConfig.getInstance();
        config.taskRunner.submit(ChordFragment.this.refreshListener);
    }

    @Override
    public void onCollapsed(View view) {
    }

    @Override
    public void onExpanded(View view) {
    }

    @Override
    public void onVoicingChanged() {
        updateChordLabels(false);
    }

    /**
     * Updates the scale label and re-applies voicings that depend on the scale
     * */
    @Override
    public void onToggle(boolean enabled) {
        super.onToggle(enabled);
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Re-reads the scale step into the scale label. Voicings 7 and 8 are recomputed, as in
        // onConfirm's scale branch, and the panel is closed before the chord state refresh.
        final LayeredTextButton tonalityB = labelButton;
        String[] noteNames = ChordNotes.noteNames;
        int[] chordTable = ChordNotes.chordTable[ChordNotes.rowIndex];
        ScaleState scaleState = ScaleTables.state;
        String selectedNote = noteNames[chordTable[scaleState.step]];
        tonalityB.setTextString(selectedNote, true, true);
        final Chord current = ChordCache.current;
        byte voicingId = current.voicingId;
        if (voicingId == 8 || voicingId == 7) {
            ChordCache.refreshVoicing(current);
            ChordCache.notifyChanged();
            final MainPanelController helper = activity.instrumentController;
            helper.onPanelClosed();
            activity.refreshChordState(false, false);
        }
    }

    /**
     * Collapses the progression panel on back
     * @return whether back was consumed
     * */
    @Override
    public boolean handleBack() {
        boolean z=false;
        // Back is consumed only while the panel is past section 0; it then returns to the current
        // section, the same call the progression line button uses to collapse.
        if (collapsingLayout.isBeyondSection(0)) {
            collapsingLayout.updateCurrentSection();
            z=true;
        }
        return z;
    }

    @Override
    public void onReady() {
        super.onReady();
        // Label text comes from ChordCache.noteTable indexed by tonality and bass index, as for
        // the bass label in onRefreshRequested.
        final LabelButton tonalityB = tonalityButton;
        String[] noteNames = ChordNotes.noteNames;
        int[] e = ChordCache.noteTable;
        final Chord current = ChordCache.current;
        String selectedNote = noteNames[e[current.tonalityIndex]];
        tonalityB.setTextString(selectedNote, true, true);
        final LabelButton bassB = ChordFragment.this.bassButton;
        final String[] noteNames2 = ChordNotes.noteNames;
        int[] e2 = ChordCache.noteTable;
        final int selectedNote2 = e2[current.bassIndex];
        bassB.setTextString(noteNames2[selectedNote2], true, true);
    }

    @Override
    public View onCreateView(LayoutInflater in, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            // Returns no view when the fragment has no activity, because the initial panel section
            // depends on the activity's controller.
            return null;
        }
        View v = rootView = in.inflate(R.layout.fragment_chord, container, false);
        // The scale tonality view goes into the inherited labelButton field, which run, onConfirm
        // and onToggle use as the scale label.
        labelButton = (LabelButton) v.findViewById(R.id.scale_tonality);
        chordBuilderView = (ChordBView) v.findViewById(R.id.chordBView);
        bassButton = v.findViewById(R.id.chord_bass_button);
        bassLabel = v.findViewById(R.id.chord_bass_label);
        tonalityButton = v.findViewById(R.id.chord_tonality_button);
        scrollView = (ExpandableScrollContainer) v.findViewById(R.id.nestedScrollingView);
        playerButton = (IconButton4) v.findViewById(R.id.player_icon);
        navigatorButton = (IconButton) v.findViewById(R.id.navigator_menu);
        harmonySettingButton = (IconButton) v.findViewById(R.id.harmony_function_setting_icon);
        addChordsButton = (IconButton) v.findViewById(R.id.harmony_function_add_chords);
        collapsingLayout = (CollapsingSectionToolbarLayout) v.findViewById(R.id.collapsing_panel_layout);
        progressionLineButton = (IconButton4) v.findViewById(R.id.show_progression_line_icon);
        BribeNorController controller = activity.screenState;
        // The panel opens at section 3 when the sheet is already open and at section 0 otherwise,
        // with the progression line button set to match, as its toggle in onClick does.
        if (controller.state.sheetState > 0) {
            collapsingLayout.setSection(3);
            progressionLineButton.setActiveIcon(1);
            progressionLineButton.setSelected(true);
        } else {
            collapsingLayout.setSection(0);
            progressionLineButton.setActiveIcon(0);
            progressionLineButton.setSelected(false);
        }
        collapsingLayout = (CollapsingSectionToolbarLayout) v.findViewById(R.id.collapsing_panel_layout);
        chainDistanceList = v.findViewById(R.id.II_V_I_chain_distance);
        functionList = v.findViewById(R.id.harmony_function_list);
        subFunctionList = v.findViewById(R.id.harmony_sub_function_list);
        chordsTypeList = v.findViewById(R.id.chords_type_list);
        // bribeNor is the preview timeline that refreshListener fills and the add-chords button
        // copies from.
        bribeNor = v.findViewById(R.id.harmony_timeline_view);
        return v;
    }
}
