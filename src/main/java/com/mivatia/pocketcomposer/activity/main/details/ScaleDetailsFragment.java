/*
 * Shows one scale record and lets the user edit it: its name, favorite and main-name flags, its
 * intervals, the order of its modes, its alternative names, a staff of its notes, and a list of
 * chords that fit it. onCreateView binds the views, and onViewCreated attaches the shared
 * ScaleSettings singleton and queues initTask. Each Task splits its work into execute, which loads
 * or writes data, and run, which updates views; initTask queues reloadTask, and reloadTask queues
 * alternativeNamesTask. Clicks, list selections and dialog callbacks change the model held in
 * scaleModel.noteSelector and submit save tasks that update scale_name rows and then queue a
 * reload. The static ScaleTables.state, ChordCache.current and NoteNames buffers are shared with
 * the rest of the app.
 */
package com.mivatia.pocketcomposer.activity.main.details;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.ChartTStringedView;
import app.chord.Chord;
import app.chord.ChordCache;
import app.chord.ChordFitter;
import chord.ChordCodec;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.BaseMainFragment;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.scale.ChordSlotList;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.BraceletView;
import com.mivatia.pocketcomposer.widget.ScaleDetailView;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;
import com.mivatia.pocketcomposer.widget.layout.OptionCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableScrollContainer;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.staff.StaffScaleView;
import com.mivatia.pocketcomposer.widget.staff.StaffViewBase;
import app.composer.db.ComposerDatabase;
import app.composer.db.ComposerModels;
import app.dialog.ScaleEditDialog;
import app.dialog.TextInputDialog;
import app.drawing.DrawableCache;
import app.notes.NoteNames;
import app.music.IntervalTable;
import listmodel.ListAdapter;
import listmodel.ListItem;
import app.chords.ChordNotes;
import scale.ui.NameList;
import app.audiopanel.PlayerParams;
import app.scale.ScaleModel;
import app.scale.ScaleModelDetail;
import app.scale.ScaleSettings;
import app.scale.StaffOptionList;
import app.main.AppSettings;
import ui.staff.StaffConstants;
import ui.staff.StaffSymbol;
import text.buffer.TextBuffer;
import data.scale.ScaleState;
import data.scale.ScaleTables;
import threads.Task;
import info.ChordInfo;

import java.util.Objects;

/**
 * Fragment that serves as the target for several listener interfaces at once: view clicks, list
 * rows, staff presses, mode links, the interval and rename dialogs, and the audio sync notifier.
 * It keeps no scale data of its own and reads and writes everything through scaleModel.
 */
public class ScaleDetailsFragment  extends BaseMainFragment
        implements
                ScaleModeLinkSpan.ModeClickListener,
                ScaleEditDialog.ScaleEditListener,
                ListViewBase.ListViewListener,
                StaffViewBase.OnStaffViewPressListener,
                ScaleModesAdapter.ScaleModesListener,
                TextInputDialog.OnTextEnteredListener,
                AudioSyncNotifier.NotifyListener {

    /**
     * The process-wide ScaleSettings.instance, also assigned to the inherited settings field. It
     * holds the saved staff options, the chord type and slot, the dialog-reopen flags, and
     * noteSelector, which carries the scale record being shown.
     */
    public ScaleSettings scaleModel;
    public BraceletView braceletView;
    public TextView scaleNameView;
    public LabelButton cardinalityButton;
    public LabelButton maxLeapButton;
    public ButtonLinearLayout favoriteButton;
    public IconButton4 favoriteIcon;
    public ButtonLinearLayout mainNameButton;
    public IconButton4 mainNameIcon;
    public ScaleDetailView scaleDetailView;
    public ExpandableScrollContainer scrollContainer;
    public ExpandableCoordinatorLayout expandableLayout;
    public TextView alternativeNamesView;
    public IconButton editIntervalButton;
    public ListViewBase staffOptionList;
    public OptionCoordinatorLayout staffOptionLayout;
    public ListViewBase staffClefTypeList;
    public ListViewBase staffClefOctaveList;
    public ListViewBase staffOtherOptionsList;
    public StaffScaleView staffView;
    public ListViewBase optionChordsList;
    /**
     * Built in initTask.execute from the options_chord_entries2 string array. Its row index
     * becomes scaleModel.chordTypeIndex.
     */
    public NameList optionChordsAdapter;
    public ListViewBase chordListView;
    /**
     * Refilled by ChordFitter each time refreshChords runs. The selected row index is kept in
     * scaleModel.position rather than in the adapter.
     */
    public ChordSlotList chordListAdapter;
    public LabelButton setAsFirstModeButton;
    public RecyclerView modesList;
    public ScaleModesAdapter modesAdapter;
    public LabelButton modeOrderButton;
    public IconButton backButton;
    public IconButton optionMenuButton;
    /**
     * Popup built in onViewCreated and anchored to optionMenuButton. Its clicks arrive in
     * onMenuItemClick.
     */
    public PopupMenu optionMenu;
    public IconButton4 playerIcon;

    /**
     * Non-null while a rename dialog opened by this fragment may still be on screen. onTextEntered
     * clears it, and onDestroy dismisses and clears it when it is showing.
     */
    public TextInputDialog renameDialog;
    /**
     * Created on first use in showIntervalsDialog and reused afterwards. Unlike renameDialog, it
     * is not cleared in onDestroy.
     */
    public ScaleEditDialog intervalsDialog;

    /**
     * Inflates the layout and caches each view in a field. No listeners or data are attached here;
     * initTask sets them up later, so the fields may be read only after this method has run.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(com.mivatia.pcomposer.R.layout.fragment_scale_details, container, false);
        labelButton = root.findViewById(com.mivatia.pcomposer.R.id.scale_tonality);
        braceletView = root.findViewById(com.mivatia.pcomposer.R.id.braceletView);
        scaleNameView = root.findViewById(com.mivatia.pcomposer.R.id.scale_name_detail);
        cardinalityButton = root.findViewById(com.mivatia.pcomposer.R.id.scale_cardinality);
        maxLeapButton = root.findViewById(com.mivatia.pcomposer.R.id.max_semitone_leap);
        favoriteButton = root.findViewById(com.mivatia.pcomposer.R.id.scale_favorite);
        favoriteIcon = root.findViewById(com.mivatia.pcomposer.R.id.favorite_icon);
        mainNameButton = root.findViewById(com.mivatia.pcomposer.R.id.scale_main_name);
        mainNameIcon = root.findViewById(com.mivatia.pcomposer.R.id.main_name_icon);
        scaleDetailView = root.findViewById(com.mivatia.pcomposer.R.id.scale_detail_view);
        scrollContainer = root.findViewById(com.mivatia.pcomposer.R.id.expandable_scroll_container);
        expandableLayout = root.findViewById(com.mivatia.pcomposer.R.id.expandable_coordinator_layout);
        alternativeNamesView = root.findViewById(com.mivatia.pcomposer.R.id.alternative_names);
        editIntervalButton = root.findViewById(com.mivatia.pcomposer.R.id.edit_interval);
        staffOptionList = root.findViewById(com.mivatia.pcomposer.R.id.staff_option_list);
        staffOptionLayout = root.findViewById(com.mivatia.pcomposer.R.id.staff_option_coordinator_layout);
        staffClefTypeList = root.findViewById(com.mivatia.pcomposer.R.id.staff_clef_type);
        staffClefOctaveList = root.findViewById(com.mivatia.pcomposer.R.id.staff_clef_octave);
        staffOtherOptionsList = root.findViewById(com.mivatia.pcomposer.R.id.staff_other_options);
        staffView = root.findViewById(com.mivatia.pcomposer.R.id.staffView);
        optionChordsList = root.findViewById(com.mivatia.pcomposer.R.id.option_chords_list);
        chordListView = root.findViewById(com.mivatia.pcomposer.R.id.chord_list);
        setAsFirstModeButton = root.findViewById(com.mivatia.pcomposer.R.id.set_as_first_mode);
        modesList = root.findViewById(com.mivatia.pcomposer.R.id.modes_list);
        modeOrderButton = root.findViewById(com.mivatia.pcomposer.R.id.mode_order);
        backButton = root.findViewById(com.mivatia.pcomposer.R.id.back);
        optionMenuButton = root.findViewById(com.mivatia.pcomposer.R.id.option_menu);
        playerIcon = root.findViewById(com.mivatia.pcomposer.R.id.player_icon);
        return root;
    }

    /**
     * Returns early when the fragment has no activity. Otherwise it marks the section layout as
     * pending, creates the shared ScaleSettings only if no instance exists yet, so saved values
     * carry over to a new fragment instance, and builds the option popup with its icons shown.
     * Then it hands the rest of the setup to initTask.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.sectionContainer.initialLayoutPending = true;
        activity.screenState.detach();
        if (ScaleSettings.instance == null) {
            ScaleSettings.instance = new ScaleSettings(activity);
        }
        scaleModel = (ScaleSettings.instance);
        settings = scaleModel;
        optionMenu = new PopupMenu(activity, optionMenuButton);
        optionMenu.inflate(com.mivatia.pcomposer.R.menu.fragment_scale_detail);
        ((androidx.appcompat.view.menu.MenuBuilder) optionMenu.getMenu()).setOptionalIconsVisible(true);
        optionMenu.setOnMenuItemClickListener(this);
        // All remaining setup, including the first database read, happens through this task chain
        // instead of in this method.
        AppConfig.getInstance().taskRunner.submitOrPost(initTask, true);
    }

    /**
     * Performs the first setup pass. execute loads the staff symbol bitmaps, builds the
     * ledger-line symbol, loads the preferences, and restores each option list to its saved entry.
     * run reads the fragment arguments, wires the header controls and the modes list, reopens any
     * dialog that was open when the previous view was destroyed, and queues reloadTask.
     */
    public final Task initTask = new Task() {
        @Override
        public void execute(Task task) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }
            // Layout of the section container stays off until run calls requestLayoutUnlocked,
            // after the lists and adapters are in place.
            activity.sectionContainer.layoutDisabled = true;
            // Defaults to the middle of the five octave entries. Only the offsets handled in the
            // switch below pick a different entry.
            int index = 2;
            try {
                // Slots 0 to 10 receive bitmaps loaded from files, and slot 11 is then replaced
                // with a generated symbol. The slot numbers must match what the staff drawing code
                // expects.
                StaffSymbol[] symbols = StaffConstants.accidentalStyles;
                symbols[0].setBitmap(DrawableCache.loadCachedBitmap("treble_clef.png", activity));
                symbols[1].setBitmap(DrawableCache.loadCachedBitmap("c_clef.png", activity));
                symbols[2].setBitmap(DrawableCache.loadCachedBitmap("bass_clef.png", activity));
                symbols[4].setBitmap(DrawableCache.loadCachedBitmap("flat.png", activity));
                symbols[3].setBitmap(DrawableCache.loadCachedBitmap("double_flat.png", activity));
                symbols[5].setBitmap(DrawableCache.loadCachedBitmap("natural.png", activity));
                symbols[6].setBitmap(DrawableCache.loadCachedBitmap("sharp.png", activity));
                symbols[7].setBitmap(DrawableCache.loadCachedBitmap("double_sharp.png", activity));
                symbols[8].setBitmap(DrawableCache.loadCachedBitmap("octave_offset_8.png", activity));
                symbols[9].setBitmap(DrawableCache.loadCachedBitmap("octave_offset_15.png", activity));
                symbols[10].setBitmap(DrawableCache.loadCachedBitmap("whole_note.png", activity));
                // Both staff metrics come from the height of the symbol in slot 1. For example, a
                // height of 80 pixels gives a spacingUnit of 20 and a lineSpacing of 10.
                StaffConstants.spacingUnit = symbols[1].height / 4.0F;
                StaffConstants.lineSpacing = symbols[1].height / 8.0F;
                Paint paint = new Paint();
                paint.setColor(0xFF000000);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(activity.getResources()
                        .getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.staff_lines_stroke_width));
                // ledger line symbol, as wide as the whole note image
                Bitmap bitmap = Bitmap.createBitmap(symbols[10].width, (int) (StaffConstants.spacingUnit + 0.5F),
                        Bitmap.Config.ARGB_8888);
                // The canvas draws straight into the new bitmap, so the ledger line is baked into
                // the symbol once, here.
                Canvas canvas = new Canvas(bitmap);
                // The bitmap height rounds spacingUnit to the nearest pixel (20.5 gives 21). The
                // line is drawn at half spacing, near the vertical middle.
                float lineY = StaffConstants.lineSpacing;
                canvas.drawLine(0.0F, lineY, symbols[10].width, lineY, paint);
                // Slot 10 must already hold its bitmap at this point, because the new symbol takes
                // its width from it.
                symbols[11] = new StaffSymbol(bitmap, 0.5F);
            } catch (Exception e) {
                // The message is only built into a buffer here. Bitmaps loaded before the failing
                // call stay in place, and the listener and list setup below still runs.
                new TextBuffer(new StringBuilder("Staff can't init ").append(e.getMessage()).toString());
            }
            // Preferences must be loaded before the steps below read staffClef, the other staff
            // options, chordTypeIndex and expandedChildren.
            scaleModel.loadPreferences(activity.preferences);
            mainNameButton.setOnClickListener(ScaleDetailsFragment.this);
            favoriteButton.setOnClickListener(ScaleDetailsFragment.this);
            editIntervalButton.setOnClickListener(ScaleDetailsFragment.this);
            setAsFirstModeButton.setOnClickListener(ScaleDetailsFragment.this);
            optionMenuButton.setOnClickListener(ScaleDetailsFragment.this);
            // Restores the section expansion that onStop saved into scaleModel.
            expandableLayout.setExpandedChildren(scaleModel.expandedChildren);
            staffClefTypeList.setListViewListener(ScaleDetailsFragment.this);
            // Moves the clef list to the saved clef. Passing the same value to setScrollPosition
            // below keeps the list and the staff in step.
            staffClefTypeList.scrollTo2(scaleModel.staffClef, 1);
            staffClefOctaveList.setListViewListener(ScaleDetailsFragment.this);
            staffOtherOptionsList.setListViewListener(ScaleDetailsFragment.this);
            staffView.setScrollPosition(scaleModel.staffClef, scaleModel.staffClefOffset, true);
            staffView.setOnStaffViewPressed(ScaleDetailsFragment.this);
            staffView.setKeySignatureVisible(scaleModel.staffKeySignature);
            staffView.setFitToContent(scaleModel.fitToContent);
            staffView.setEnableForTouch(scaleModel.touchEnabled);
            // Rows 0, 1 and 2 of the other-options list stand for key signature, fit to content
            // and touch, the same row mapping that onItemSelected and onItemClick use. Only the
            // options that are on get their row selected.
            if (scaleModel.staffKeySignature) {
                staffOtherOptionsList.scrollTo2(0, 1);
            }
            if (scaleModel.fitToContent) {
                staffOtherOptionsList.scrollTo2(1, 1);
            }
            if (scaleModel.touchEnabled) {
                staffOtherOptionsList.scrollTo2(2, 1);
            }
            // clef octave offset to list position; any other offset selects the middle entry
            switch (scaleModel.staffClefOffset) {
                case -14:
                    index = 0;
                    break;
                case -7:
                    index = 1;
                    break;
                case 7:
                    index = 3;
                    break;
                case 14:
                    index = 4;
                    break;
                default:
                    break;
            }
            // For example, a saved offset of 7 selects entry 3, and onItemSelected turns the entry
            // back into an offset through StaffConstants.keyOffsets.
            staffClefOctaveList.scrollTo2(index, 1);
            staffClefOctaveList.setListViewListener(ScaleDetailsFragment.this);
            CharSequence[] array = getResources().getTextArray(com.mivatia.pcomposer.R.array.options_chord_entries2);
            optionChordsAdapter = new NameList(array);
            optionChordsList.setAdapter(optionChordsAdapter);
            // refreshChords turns this index into the number passed to the chord fitter.
            optionChordsList.scrollTo2(scaleModel.chordTypeIndex, 1);
            optionChordsList.setListViewListener(ScaleDetailsFragment.this);
            chordListAdapter = new ChordSlotList();
            chordListView.setAdapter(chordListAdapter);
            // Shows the top row at first; refreshChords later highlights the stored slot in
            // scaleModel.position.
            chordListView.scrollTo2(0, 1);
            chordListView.setListViewListener(ScaleDetailsFragment.this);
        }


        @Override
        public void run() {
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }
            AppConfig config = AppConfig.getInstance();
            Bundle arguments = getArguments();
            if (arguments != null) {
                // Without arguments, the previous nameId stays in the model. reloadTask queries
                // the database by this id, so it has to be set before that task runs.
                scaleModel.noteSelector.scaleModel.nameId = arguments.getInt("s_detail_name_id");
            }
            backButton.setOnClickListener(ScaleDetailsFragment.this);
            playerIcon.setOnClickListener(ScaleDetailsFragment.this);
            // A long press on the title opens the same rename dialog as the menu entry, prefilled
            // with the current name.
            scaleNameView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    renameDialog = new TextInputDialog(activity, ScaleDetailsFragment.this);
                    renameDialog.openWithText(getResources().getText(com.mivatia.pcomposer.R.string.timeline_menu_item_rename), scaleModel.noteSelector.scaleModel.name, 2);
                    return true;
                }
            });
            ScaleState state = ScaleTables.state;
            // The tonic label is found in two steps: state.step picks a column in the chordTable
            // row for ChordNotes.rowIndex, and that value indexes noteNames.
            labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][state.step]], true, false);
            labelButton.setOnClickListener(ScaleDetailsFragment.this);
            // 3 is the value a tonality click stores in pendingAction, so the tonic chooser opens
            // again when the view is rebuilt while that value stands.
            if (scaleModel.pendingAction == 3) {
                activity.audioHelper.showForMode(ScaleDetailsFragment.this, com.mivatia.pcomposer.R.id.scale_tonality, scaleModel.tonality, state.step, 0, false, 3);
            }
            // The adapter receives scaleModel and lists the modes horizontally.
            // alternativeNamesTask.run asks it to refresh after each name load.
            modesAdapter = new ScaleModesAdapter(activity, ScaleDetailsFragment.this, modesList, scaleModel);
            modesList.setAdapter(modesAdapter);
            modesList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            modesList.requestFocus();
            StaffOptionList staffOptionListAdapter = new StaffOptionList(activity);
            staffOptionList.setAdapter(staffOptionListAdapter);
            staffOptionList.setListViewListener(ScaleDetailsFragment.this);
            // Lets the section container lay out again now that the lists and adapters are set.
            activity.sectionContainer.requestLayoutUnlocked();
            // onDestroy sets these flags when a dialog was showing at teardown. The intervals
            // dialog takes priority, so at most one dialog reopens.
            if (scaleModel.keyChanged) {
                showIntervalsDialog();
            } else if (scaleModel.modeChanged) {
                renameDialog = new TextInputDialog(activity, ScaleDetailsFragment.this);
                renameDialog.openWithText(getResources().getText(com.mivatia.pcomposer.R.string.timeline_menu_item_rename), scaleModel.noteSelector.scaleModel.name, 2);
            }
            // The data load comes last, after every view that reloadTask fills has been wired.
            config.taskRunner.submitOrPost(reloadTask, true);
        }
    };
    /**
     * Loads the current scale record and redraws everything that depends on it. execute reads the
     * scale_name row for nameId, joined with its scale row, into
     * scaleModel.noteSelector.scaleModel and fills the bracelet and count labels. run recomputes
     * ScaleTables.state from the interval code and refreshes the name, flags, chords, staff and
     * detail view. The save tasks queue it again after each write.
     */
    public final Task reloadTask = new Task() {

        @Override
        public void execute(Task task) {
            MainActivity activity = (MainActivity) getActivity();

            if (activity == null) {
                return;
            }
            ComposerModels composerSettings = scaleModel.noteSelector;
            ComposerDatabase database = ComposerDatabase.getInstance(activity);
            Objects.requireNonNull(composerSettings);
            // The writable database is opened the first time it is needed and kept on the database
            // singleton. Every task in this class repeats this check before it issues SQL.
            if (database.database == null) {
                database.database = database.getWritableDatabase();
            }
            TextBuffer command = new TextBuffer(250);
            // A language of 0 reads nameEN and any other value reads nameES. The same switch
            // appears in the other name queries and updates.
            if (AppSettings.instance.language == 0) {
                command.writeStrings(true,
                        " SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameEN,  scale_name.favorite, scale_name.mode_code, scale_name.mode_order, scale.note_count, scale.max_interval_distance,  main_name  FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code",
                        " WHERE id = '");
            } else {
                command.writeStrings(true,
                        " SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameES,  scale_name.favorite, scale_name.mode_code, scale_name.mode_order, scale.note_count, scale.max_interval_distance,  main_name  FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code",
                        " WHERE id = '");
            }
            // writeId fills NoteNames.chars and digitCount, which the next call copies, so the
            // two calls must stay together.
            NoteNames.format(composerSettings.scaleModel.nameId, true);
            // The id's digits go between the quotes written above. The closing quote and semicolon
            // follow.
            command.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            command.writeString("';", false);
            // Plain SQL text with no bind arguments, so the id must already be inside the command
            // string.
            Cursor cursor = database.database.rawQueryWithFactory(null, command.toString(), null, null, null);
            if (cursor != null) {
                // Column positions follow the select list: 1 interval code, 2 scale code, 3 the
                // name in the active language, 4 favorite, 5 mode code, 6 mode order, 7 note
                // count, 8 largest interval, 9 main name.
                cursor.moveToFirst();
                composerSettings.scaleModel.intervalCode = cursor.getInt(1);
                composerSettings.scaleModel.code = cursor.getInt(2);
                // Overwrites the model's name buffer, which the title and the rename dialog both
                // read.
                composerSettings.scaleModel.name.writeString(cursor.getString(3), true);
                // Only a stored 1 counts as favorite; any other value reads as false. The
                // main_name column below follows the same rule.
                composerSettings.scaleModel.isFavorite = cursor.getShort(4) == 1;
                composerSettings.scaleModel.modeCode = cursor.getInt(5);
                composerSettings.scaleModel.modeOrder = cursor.getInt(6);
                composerSettings.scaleModel.noteCount = cursor.getInt(7);
                composerSettings.scaleModel.semitonesMaxLeap = cursor.getInt(8);
                composerSettings.scaleModel.isMainName = cursor.getInt(9) == 1;
                cursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            // Views that depend only on the columns just read are refreshed here. The rest wait
            // for run, where the key tables are recomputed.
            braceletView.set(scaleModel.noteSelector.scaleModel.code);
            cardinalityButton.setTextString(String.valueOf(scaleModel.noteSelector.scaleModel.noteCount), true, false);
            maxLeapButton.setTextString(String.valueOf(scaleModel.noteSelector.scaleModel.semitonesMaxLeap), true, false);
        }

        @Override
        public void run() {
            MainActivity activity = (MainActivity) getActivity();

            if (activity == null) {
                return;
            }

            // Queued first because it only needs the scale code, which execute has already loaded.
            AppConfig.getInstance().taskRunner.submitOrPost(alternativeNamesTask, true);
            // The three ScaleTables calls must run in this order, set the key, load the intervals,
            // then build the note table, because each reads state that the previous one writes.
            // previewStep repeats the same sequence.
            ScaleTables.setKey(scaleModel.noteSelector.scaleModel.intervalCode);
            ScaleState state = ScaleTables.state;
            ScaleTables.loadIntervals(state);
            ScaleTables.computeNoteTable(state);
            activity.instrumentController.setPanelPosition(state.step, state.keyMask);
            scaleNameView.setText(scaleModel.noteSelector.scaleModel.name);
            refreshFavoriteState();
            refreshMainNameState();
            // Runs after the tables are rebuilt, because the chord fitter reads
            // ScaleTables.state.step.
            refreshChords(false);
            staffView.setNotes(state, scaleModel.noteSelector.scaleModel.intervalCode, activity.settings.octave);
            scaleDetailView.setIntervalCode(scaleModel.noteSelector.scaleModel.intervalCode);
        }
    };

    /**
     * Copies the model's favorite flag to the button's selected state and to the icon, using icon
     * 1 for on and 0 for off.
     */
    public final void refreshFavoriteState() {
        boolean selected = scaleModel.noteSelector.scaleModel.isFavorite;
        favoriteButton.setSelected(selected);
        favoriteIcon.setActiveIcon(selected ? 1 : 0);
    }

    /**
     * Same mirroring as refreshFavoriteState, applied to the main-name flag.
     */
    public final void refreshMainNameState() {
        boolean selected = scaleModel.noteSelector.scaleModel.isMainName;
        mainNameButton.setSelected(selected);
        mainNameIcon.setActiveIcon(selected ? 1 : 0);
    }

    /**
     * Refits the chord list to the current tonic step, scale code and interval code, then selects
     * and applies one slot. For example, chordTypeIndex 2 gives a count of 3, while index 0 or 5
     * gives 1. updateBeat is passed unchanged to applyChord.
     */
    public final void refreshChords(boolean updateBeat) {
        ChordFitter chordFitter = ChordFitter.getInstance();
        ScaleModelDetail scale = scaleModel.noteSelector.scaleModel;
        // option index 1..4 gives 2..5, every other index gives 1
        int count = scaleModel.chordTypeIndex + 1;
        if (count < 2 || count > 5) {
            count = 1;
        }
        chordFitter.fit(scaleModel.diagram, ScaleTables.state.step, scale.code, scale.intervalCode, chordListAdapter, count);
        // The stored slot is highlighted and applied; it falls back to row 0 when the refitted
        // list no longer has it.
        if (scaleModel.position >= chordListAdapter.getCount()) {
            scaleModel.position = 0;
        }
        chordListAdapter.select(scaleModel.position);
        // The list measures the new names (the fit refills it on its own).
        chordListAdapter.notifyItemChanged(-1);
        // The stored position was clamped just above, so it is within the list when getItem runs,
        // provided the fit produced at least one row.
        applyChord(chordListAdapter.getItem(scaleModel.position), updateBeat);
    }

    /**
     * Makes one chord slot the active chord. The slot root goes into state.keyMask and
     * ChordCache.current.code, the slot notes become the cached root and the instrument panel
     * position, and the chord type flags are applied to the current chord. setIntervals then reads
     * current.intervalCode after normalizeFlags has worked on current, at the global octave.
     * Finally the activity refreshes its chord state.
     */
    public void applyChord(ChordSlotList.ChordSlot slot, boolean updateBeat) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        ScaleState state = ScaleTables.state;
        state.keyMask = slot.root;
        Chord current = ChordCache.current;
        current.code = slot.root;
        ChordCache.setRoot(slot.notes, slot.notes, false);
        activity.instrumentController.setPanelPosition(slot.notes, state.keyMask);
        ChordCodec.normalizeFlags(slot.chordType, 0, current, true);
        ChordCache.setIntervals(current.intervalCode, AppSettings.instance.octave, true);
        activity.refreshChordState(updateBeat, true);
    }

    /**
     * Fills the alternative-names line. execute lists every name that shares the current scale
     * code, main name first, then by usage, then alphabetically, and appends each one except the
     * current name as a clickable span separated by dashes. run shows the text with link movement
     * so the spans react to taps, and refreshes the modes adapter.
     */
    public final Task alternativeNamesTask = new Task() {
        @Override
        public void execute(Task task) {
            MainActivity activity = (MainActivity) getActivity();

            if (activity == null) {
                return;
            }

            ComposerModels composerSettings = scaleModel.noteSelector;
            ComposerDatabase database = ComposerDatabase.getInstance(activity);
            // A single builder kept on the settings is reused for each load. It is emptied of both
            // text and spans below before it is rebuilt.
            SpannableStringBuilder sequence = scaleModel.detailsText;
            String none = scaleModel.noOtherName;
            Objects.requireNonNull(composerSettings);
            if (database.database == null) {
                database.database = database.getWritableDatabase();
            }
            TextBuffer command = new TextBuffer(100);
            int offset = AppSettings.instance.language;
            if (offset == 0) {
                command.writeString(" SELECT id, nameEN,  main_name  FROM scale_name WHERE scale_name.scale_code = ", true);
            } else {
                command.writeString(" SELECT id, nameES,  main_name  FROM scale_name WHERE scale_name.scale_code = ", true);
            }
            // scale_code is compared as an unquoted number, unlike the quoted ids elsewhere in
            // this class.
            NoteNames.format(composerSettings.scaleModel.code, true);
            command.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            if (offset == 0) {
                command.writeString(" order by main_name DESC, usage DESC, nameEN;", false);
            } else {
                command.writeString(" order by main_name DESC, usage DESC, nameES;", false);
            }

            Cursor cursor = database.database.rawQueryWithFactory(null, command.toString(), null, null, null);
            sequence.clear();
            sequence.clearSpans();

            // More than one row means at least one other name exists. With zero or one row, the
            // noOtherName text is shown instead.
            if (cursor != null && cursor.getCount() > 1) {
                int position = 0;
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    boolean main = cursor.getInt(2) == 1;

                    if (composerSettings.scaleModel.nameId == id) {
                        continue;
                    }
                    ScaleModeLinkSpan spanner = new ScaleModeLinkSpan(id, main, ScaleDetailsFragment.this);

                    // position tracks the text length so far, so each span starts where its name
                    // was appended. For example, with names A and B, A spans 0 to 1, the separator
                    // moves position to 6, and B spans 6 to 7.
                    if (position > 0) {
                        String separator = "  -  ";
                        sequence.append(separator);
                        position += separator.length();
                    }
                    String name = cursor.getString(1);
                    // Each span carries the row id and its main flag, and reports back to this
                    // fragment as its ModeClickListener.
                    sequence.append(name).setSpan(spanner, position, position + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    position += name.length();
                }
            } else {
                sequence.append(none);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        public void run() {
            MainActivity activity = (MainActivity) getActivity();

            if (activity == null) {
                return;
            }
            // Without LinkMovementMethod, the spans would draw but ignore taps.
            alternativeNamesView.setText(scaleModel.detailsText);
            alternativeNamesView.setMovementMethod(LinkMovementMethod.getInstance());
            modesAdapter.registerRefresh();
        }
    };
    /**
     * Makes the current rotation the first mode. The task walks the 12 bits of the scale code; for
     * each set bit i, it takes the rotation starting at that note and writes it a rising
     * mode_order, with mode_code set to code times 10000. Doubling the pattern into 24 bits (code
     * << 12 | code) lets a right shift by i plus a 12-bit mask produce the rotation. For example,
     * code 145 (bits 0, 4, 7) gives rotations 145, 265 and 545 with orders 1, 2 and 3. The task
     * then queues reloadTask.
     */
    public final Task modeOrderSaveTask = new Task() {
        @Override
        public void execute(Task task) {
            MainActivity activity = (MainActivity) getActivity();

            if (activity == null) {
                return;
            }

            ComposerModels models = scaleModel.noteSelector;
            ComposerDatabase database = ComposerDatabase.getInstance(activity);
            Objects.requireNonNull(models);
            if (database.database == null) {
                database.database = database.getWritableDatabase();
            }
            int code = models.scaleModel.code;
            int key = code << 12 | code;
            int code2 = code * 10000;
            int order = 0;

            for (int i = 0; i < 12; i++) {
                if ((scaleModel.noteSelector.scaleModel.code & (1 << i)) != 0) {
                    order++;
                    // each mode's scale code is the scale code rotated by i semitones
                    database.database.execSQL("UPDATE scale_name SET 'mode_order' = '" + order + "', 'mode_code' = '"
                            + code2 + "' WHERE scale_code = " + (key >> i & 0xFFF) + ";");
                }
            }
            AppConfig.getInstance().taskRunner.submitOrPost(reloadTask, true);
        }

        @Override
        public void run() {

        }
    };

    /**
     * Handles clicks by view id. Each handled id returns early, and any other id falls through to
     * the base fragment.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        if (id == com.mivatia.pcomposer.R.id.scale_main_name) {
            ScaleModelDetail scale = scaleModel.noteSelector.scaleModel;
            // A click can only set the main-name flag; clearing it on the other names is left to
            // mainNameSaveTask. Clicking a name that is already main does nothing.
            if (!scale.isMainName) {
                scale.isMainName = true;
                AppConfig.getInstance().taskRunner.submit(mainNameSaveTask);
                refreshMainNameState();
            }
            return;
        }
        if (id == com.mivatia.pcomposer.R.id.option_menu) {
            optionMenu.show();
            return;
        }
        if (id == com.mivatia.pcomposer.R.id.player_icon) {
            MainActivity activity1 = (MainActivity) getActivity();
            if (activity1 == null) {
                return;
            }
            // locked records whether this button started playback. A second click stops the audio.
            // Starting playback registers this fragment with the notifier, and onStateChanged(int,
            // int) later clears locked and the icon.
            if (scaleModel.locked) {
                playerIcon.setSelected(false);
                AudioEngine.stop();
                scaleModel.locked = false;
                playerIcon.setIcon(0, true);
            } else {
                AudioSyncNotifier.getInstance().setTarget(this, v.getId(), -1);
                PlayerParams params = AudioEngine.getPlayerParams();
                ScaleState state = ScaleTables.state;
                // Plays the notes in state.activeMask from the tonic step at the global octave,
                // through the current instrument.
                params.configure(activity1.instrumentController, state.activeMask, state.step, AppSettings.instance.octave);
                AudioEngine.playSequence(params);
                playerIcon.setSelected(true);
                scaleModel.locked = true;
                playerIcon.setIcon(1, true);
            }
            return;
        }
        if (id == com.mivatia.pcomposer.R.id.scale_favorite) {
            ScaleModelDetail scale = scaleModel.noteSelector.scaleModel;
            // The button and icon update at once, and the database write runs afterwards in
            // favoriteSaveTask.
            scale.isFavorite = !scale.isFavorite;
            AppConfig.getInstance().taskRunner.submit(favoriteSaveTask);
            refreshFavoriteState();
            return;
        }
        if (id == com.mivatia.pcomposer.R.id.edit_interval) {
            ComposerModels models = scaleModel.noteSelector;
            ScaleModel tuning = models.tuningModel;
            ScaleModelDetail detail = models.scaleModel;
            // The interval code as it was before editing goes into chordCount, and the name id
            // into rootCount. intervalsSaveTask uses them to pick which rows to update; the menu
            // entry does the same.
            tuning.chordCount = detail.intervalCode;
            tuning.rootCount = detail.nameId;
            showIntervalsDialog();
            return;
        }
        if (id == com.mivatia.pcomposer.R.id.set_as_first_mode) {
            modesList.smoothScrollToPosition(0);
            // The list scrolls to the first item right away, while the new order takes effect once
            // modeOrderSaveTask has written it and reloaded.
            AppConfig.getInstance().taskRunner.submit(modeOrderSaveTask);
            return;
        }
        if (id == com.mivatia.pcomposer.R.id.scale_tonality) {
            // pendingAction remembers that the chooser is open, so initTask.run can reopen it
            // after the view is recreated.
            activity.audioHelper.showForMode(this, v.getId(), scaleModel.tonality, ScaleTables.state.step, 0, false, 3);
            scaleModel.pendingAction = 3;
            return;
        }
        if (id == com.mivatia.pcomposer.R.id.back) {
            activity.navController.navigateUp();
            return;
        }
        super.onClick(v);
    }

    /**
     * Marks the current name as the main one for its scale. The task first sets main_name to 0 on
     * every row with the same scale code, then sets it to 1 on the nameId row; in that order,
     * exactly that row ends up marked. It then queues alternativeNamesTask, whose list is sorted
     * by main_name. run does nothing.
     */
    public final Task mainNameSaveTask = new Task() {
        @Override
        public void execute(Task task) {
            ComposerModels models = scaleModel.noteSelector;
            ComposerDatabase database = ComposerDatabase.getInstance(getActivity());
            ScaleModelDetail scale = scaleModel.noteSelector.scaleModel;
            Objects.requireNonNull(models);
            if (database.database == null) {
                database.database = database.getWritableDatabase();
            }
            TextBuffer stringBuffer = new TextBuffer(100);
            stringBuffer.writeString("update scale_name set main_name = 0  WHERE scale_code = ", true);
            NoteNames.format(scale.code, true);
            stringBuffer.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            stringBuffer.writeString(";", false);
            database.database.execSQL(stringBuffer.toString());
            stringBuffer.writeString("UPDATE scale_name SET main_name = '1' WHERE id = '", true);
            NoteNames.format(scale.nameId, true);
            stringBuffer.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            stringBuffer.writeString("';", false);
            database.database.execSQL(stringBuffer.toString());
            // The activity is checked only after both statements have run, so the database write
            // happens even when the fragment has lost its activity; only the refresh is skipped.
            MainActivity activity = (MainActivity) getActivity();

            if (activity == null) {
                return;
            }

            AppConfig.getInstance().taskRunner.submitOrPost(alternativeNamesTask, true);
        }

        @Override
        public void run() {

        }
    };
    /**
     * Writes the edited intervals that onScaleConfirmed prepared in tuningModel: the new code from
     * scaleCount and three text forms. When filtered is set, every row whose interval_code equals
     * the old code in chordCount is updated. Otherwise only the row whose id is in rootCount
     * changes. reloadTask then reads the result back.
     */
    public final Task intervalsSaveTask = new Task() {
        @Override
        public void execute(Task task) {
            MainActivity activity = (MainActivity) getActivity();

            if (activity == null) {
                return;
            }

            ComposerModels models = scaleModel.noteSelector;
            ComposerDatabase database = ComposerDatabase.getInstance(activity);
            Objects.requireNonNull(models);
            if (database.database == null) {
                database.database = database.getWritableDatabase();
            }
            String command2 = String.valueOf(models.tuningModel.chordCount);
            String command3 = String.valueOf(models.tuningModel.scaleCount);
            TextBuffer command = new TextBuffer(100);
            command.writeStrings(true, "UPDATE scale_name SET interval_code = '", command3, "', intervalsEN = '"
                    , models.tuningModel.notes.toString(), "', intervalsES = '"
                    , models.tuningModel.modes.toString(), "', formula = '"
                    , models.tuningModel.intervals.toString(), "'");
            if (models.tuningModel.filtered) {
                command.writeStrings(false, " WHERE interval_code = '", command2, "';");
            } else {
                command.writeString(" WHERE id = '", false);
                NoteNames.format(models.tuningModel.rootCount, true);
                command.writeChars(NoteNames.chars, 0, NoteNames.length, false);
                command.writeString("';", false);
            }

            database.database.execSQL(command.toString());
            AppConfig.getInstance().taskRunner.submitOrPost(reloadTask, true);
        }

        @Override
        public void run() {

        }
    };
    /**
     * Saves a renamed scale. The model's name buffer goes into the name column for the active
     * language and has_name is set to 1 on the nameId row, then reloadTask shows the stored name.
     */
    public final Task nameSaveTask = new Task() {
        @Override
        public void execute(Task task) {
            MainActivity activity = (MainActivity) getActivity();

            if (activity == null) {
                return;
            }

            ComposerModels composerSettings = scaleModel.noteSelector;
            ComposerDatabase database = ComposerDatabase.getInstance(activity);
            Objects.requireNonNull(composerSettings);
            if (database.database == null) {
                database.database = database.getWritableDatabase();
            }
            // quotes are doubled so the entered name stays inside the SQL literal
            String newName = composerSettings.scaleModel.name.toString().replace("'", "''");
            TextBuffer stringBuffer = new TextBuffer(100);
            int semitoneOffset = AppSettings.instance.language;
            if (semitoneOffset == 0) {
                stringBuffer.writeStrings(true, "UPDATE scale_name SET has_name = '1', nameEN = '", newName, "' WHERE id = '");
            } else {
                stringBuffer.writeStrings(true, "UPDATE scale_name SET has_name = '1', nameES = '", newName, "' WHERE id = '");
            }
            NoteNames.format(composerSettings.scaleModel.nameId, true);
            stringBuffer.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            stringBuffer.writeString("';", false);
            database.database.execSQL(stringBuffer.toString());
            AppConfig.getInstance().taskRunner.submitOrPost(reloadTask, true);
        }

        @Override
        public void run() {

        }
    };
    /**
     * Writes the model's favorite flag as 1 or 0 to the nameId row. No reload follows, because
     * onClick has already updated the button.
     */
    public final Task favoriteSaveTask = new Task() {
        @Override
        public void execute(Task task) {
            ComposerModels composerModels = scaleModel.noteSelector;
            ComposerDatabase database = ComposerDatabase.getInstance(getActivity());
            Objects.requireNonNull(composerModels);
            if (database.database == null) {
                database.database = database.getWritableDatabase();
            }
            TextBuffer command = new TextBuffer(100);
            command.writeStrings(true, "UPDATE scale_name SET favorite = '"
                    , (composerModels.scaleModel.isFavorite ? "1" : "0")
                    , "'", " WHERE id = '");
            NoteNames.format(composerModels.scaleModel.nameId, true);
            command.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            command.writeString("';", false);
            database.database.execSQL(command.toString());
        }

        @Override
        public void run() {

        }
    };
    /**
     * Rebuilds ScaleTables.state from the model's interval code and moves the instrument panel to
     * the tonic step. noteCount is passed as the panel's second argument, and onConfirm supplies
     * the interval code there. When triggerPlayback is set, the scale is also played at the global
     * octave.
     */
    public final void previewStep(int noteCount, boolean triggerPlayback) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        ScaleTables.setKey(scaleModel.noteSelector.scaleModel.intervalCode);
        ScaleState state = ScaleTables.state;
        ScaleTables.loadIntervals(state);
        ScaleTables.computeNoteTable(state);
        activity.instrumentController.setPanelPosition(state.step, noteCount);
        if (triggerPlayback) {
            PlayerParams params = AudioEngine.getPlayerParams();
            params.configure(activity.instrumentController, state.activeMask, state.step, AppSettings.instance.octave);
            AudioEngine.playSequence(params);
        }
    }

    @Override
    public void onOffsetChanged(float xOffset, View v) {
    }

    /**
     * Always returns false, so this screen has no drag behavior.
     */
    public boolean isDragEnabled() {
        return false;
    }

    @Override
    public void onCollapsed(View v) {

    }

    @Override
    public void onExpanded(View v) {

    }

    /**
     * Returns false, so back presses are not consumed here and go to the default handling.
     */
    @Override
    public boolean handleBack() {
        return false;
    }

    /**
     * The edit-intervals entry prepares tuningModel the same way the edit button does. The rename
     * entry opens the text dialog. Any other item is passed to the base class, but this method
     * returns false for it whatever the base class does.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == com.mivatia.pcomposer.R.id.scale_details_edit_intervals) {
            ComposerModels models = scaleModel.noteSelector;
            ScaleModel tuning = models.tuningModel;
            ScaleModelDetail detail = models.scaleModel;
            tuning.chordCount = detail.intervalCode;
            tuning.rootCount = detail.nameId;
            showIntervalsDialog();
            return true;
        }
        if (id == com.mivatia.pcomposer.R.id.scale_details_edit_name) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return false;
            }
            renameDialog = new TextInputDialog(activity, ScaleDetailsFragment.this);
            renameDialog.openWithText(getResources().getText(com.mivatia.pcomposer.R.string.timeline_menu_item_rename), scaleModel.noteSelector.scaleModel.name, 2);
            return true;
        }
        super.onMenuItemClick(item);
        return false;
    }

    /**
     * Reacts only to the instrument section. Its state value becomes extra scroll room, clamped at
     * 0 when instrumentMode is 1; for example, -40 becomes 0 in that mode and stays -40 otherwise.
     */
    @Override
    public void onStateChanged(int scaleSettings, View v, int oldState, boolean b) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        int vid = v.getId();
        if (vid == com.mivatia.pcomposer.R.id.instrument_section_layout) {
            if (AppConfig.getInstance().instrumentMode == 1) {
                scrollContainer.setExtraScrollSpace(Math.max(0, oldState));
            } else {
                scrollContainer.setExtraScrollSpace(oldState);
            }
        }
    }

    @Override
    public void onKeyPressed(String note, int position, int key) {
    }

    /**
     * Sounds the pressed staff note and forwards the press to the instrument. Note numbers from 1
     * to 62 set bit noteNumber in the low mask; from 63 upwards they set bit noteNumber minus 63
     * in the high mask, so 70 sets bit 7 of the high mask. A note number of 0 or below sends two
     * empty masks.
     */
    public void onStaffPressed(int notePosition, int octave, int noteNumber) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        long lower = 0;
        long higher = 0;

        if (noteNumber > 0) {
            int i;

            if (noteNumber > 62) {
                i = noteNumber - 63;
                higher |= 1L << i;
            } else {
                i = noteNumber;
                lower |= 1L << i;
            }
            AudioEngine.nPress(lower, higher, activity.instrumentController.getPanelIndex(), 100);
        } else {
            AudioEngine.nPress(0, 0, activity.instrumentController.getPanelIndex(), 100);
        }
        activity.instrumentController.onValueChanged(notePosition, octave, noteNumber);
    }

    /**
     * Redraws the staff, the detail view and the chord list once the base class reports ready. It
     * returns early while AppSettings has no instance.
     */
    @Override
    public void onReady() {
        super.onReady();
        AppSettings appSettings = AppSettings.instance;
        if (appSettings == null) {
            return;
        }
        staffView.setNotes(ScaleTables.state, scaleModel.noteSelector.scaleModel.intervalCode, appSettings.octave);
        scaleDetailView.postInvalidateOnAnimation();
        refreshChords(false);
    }

    /**
     * A click on a row of the other-options list turns that option off, which onItemSelected turns
     * on. Touch changes nothing that is drawn, so it returns before the staff is redrawn; the
     * other two options redraw the notes. On the staff option list, the click shows the matching
     * option page.
     */
    @Override
    public void onItemClick(ListViewBase list, ListAdapter adapter, ListItem item, int index) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Changing an option clears restoreScroll so the scroll container does not return to its
        // saved position; onItemSelected and onOctaveSet do the same.
        scrollContainer.restoreScroll = false;
        int id = list.getId();
        if (id == com.mivatia.pcomposer.R.id.staff_other_options) {
            if (index == 0) {
                scaleModel.staffKeySignature = false;
                staffView.setKeySignatureVisible(false);
            } else if (index == 1) {
                scaleModel.fitToContent = false;
                staffView.setFitToContent(false);
            } else {
                scaleModel.touchEnabled = false;
                staffView.setEnableForTouch(false);
                return;
            }
            staffView.setNotes(ScaleTables.state, scaleModel.noteSelector.scaleModel.intervalCode, activity.settings.octave);
        } else if (id == com.mivatia.pcomposer.R.id.staff_option_list) {
            staffOptionLayout.showChild(index);
        }
    }

    /**
     * Routes row selections by list id. Clef, clef octave, key signature and fit-to-content
     * selections fall through to the final staff redraw. Touch, the option page, chord type and
     * chord slot selections return before it.
     */
    @Override
    public void onItemSelected(ListViewBase list, ListAdapter adapter, ListItem item, int index) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        scrollContainer.restoreScroll = false;
        int id = list.getId();
        if (id == com.mivatia.pcomposer.R.id.staff_clef_type) {
            scaleModel.staffClef = index;
            staffView.setScrollPosition(index, scaleModel.staffClefOffset, true);
        } else if (id == com.mivatia.pcomposer.R.id.staff_other_options) {
            if (index == 0) {
                scaleModel.staffKeySignature = true;
                staffView.setKeySignatureVisible(true);
            } else if (index == 1) {
                scaleModel.fitToContent = true;
                staffView.setFitToContent(true);
            } else {
                scaleModel.touchEnabled = true;
                staffView.setEnableForTouch(true);
                return;
            }
        } else if (id == com.mivatia.pcomposer.R.id.staff_option_list) {
            staffOptionLayout.showChild(index);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.staff_clef_octave) {
            // keyOffsets turns the list index back into an octave offset, the reverse of the
            // switch in initTask.
            scaleModel.staffClefOffset = StaffConstants.keyOffsets[index];
            staffView.setScrollPosition(scaleModel.staffClef, scaleModel.staffClefOffset, true);
        } else if (id == com.mivatia.pcomposer.R.id.option_chords_list) {
            // The chord type is saved first, because refreshChords reads it to choose how many
            // notes each chord uses.
            scaleModel.chordTypeIndex = index;
            refreshChords(false);
            return;
        } else {
            if (id == com.mivatia.pcomposer.R.id.chord_list) {
                // The index is stored in scaleModel.position before the slot is read, so a later
                // refreshChords reselects the same row. updateBeat is true here, unlike the
                // automatic refreshes.
                ChordSlotList.ChordSlot position = (ChordSlotList.ChordSlot) adapter.getItem(scaleModel.position = index);
                applyChord(position, true);
            }
            return;
        }
        staffView.setNotes(ScaleTables.state, scaleModel.noteSelector.scaleModel.intervalCode, activity.settings.octave);
    }

    /**
     * Opens the interval editor on the current scale. When the dialog is already showing, nothing
     * changes. Otherwise the dialog takes the model, keeps the interval code at opening in
     * savedMask, returns its list to the first row, applies the scale and shows. Its confirm
     * arrives in onScaleConfirmed.
     */
    public void showIntervalsDialog() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (intervalsDialog == null) {
            intervalsDialog = new ScaleEditDialog(activity);
            intervalsDialog.listener = (ScaleDetailsFragment.this);
        }
        ScaleEditDialog dialog = intervalsDialog;
        ComposerModels composerModels = scaleModel.noteSelector;
        if (!dialog.isShowing()) {
            dialog.scaleModel = composerModels.scaleModel;
            dialog.savedMask = dialog.scaleModel.intervalCode;
            dialog.selectedIndex = 0;
            ListViewBase intervalList = dialog.scaleContentList;
            ListAdapter adapter = intervalList.adapter;
            if (adapter != null) {
                adapter.reset();
                intervalList.setCurrentPosition(0);
            }
            dialog.applyScale();
            dialog.show();
        }
    }

    @Override
    public void onItemLongPress(ListViewBase list, ListAdapter adapter, ListItem item, int index) {
    }

    /**
     * Saves which sections are expanded, so initTask can restore them. Playback is stopped only
     * when the notifier's phase is 1.
     */
    @Override
    public void onStop() {
        scaleModel.expandedChildren = expandableLayout.getExpandedChildren();
        super.onStop();
        if (AudioSyncNotifier.getInstance().phase == 1) {
            AudioEngine.stop();
        }
    }

    /**
     * Records which dialog was open at teardown in modeChanged and keyChanged, so the next
     * initTask.run can reopen it, and dismisses it. Only renameDialog is cleared, so the intervals
     * dialog object is reused.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }
        scaleModel.modeChanged = renameDialog != null && renameDialog.isShowing();
        if (scaleModel.modeChanged) {
            renameDialog.dismiss();
            renameDialog = null;
        }
        scaleModel.keyChanged = intervalsDialog != null && intervalsDialog.isShowing();
        if (scaleModel.keyChanged) {
            intervalsDialog.dismiss();
        }
    }

    /**
     * Audio notifier callback. When this fragment started the playback, it resets the player
     * button and the locked flag; otherwise it does nothing.
     */
    @Override
    public void onStateChanged(int scaleSettings, int oldState) {
        if (scaleModel.locked) {
            playerIcon.setIcon(0, false);
            scaleModel.locked = false;
            playerIcon.setSelected(false);
        }
    }

    /**
     * Handles the tonic chooser only. It sets the new step, updates the label, recomputes the
     * tables and plays the scale through previewStep, and then redraws the staff, the detail view
     * and the chords for the new tonic.
     */
    @Override
    public void onConfirm(int resId, int value, int index) {
        if (resId == com.mivatia.pcomposer.R.id.scale_tonality) {
            ScaleTables.setStep(value);
            ScaleState state = ScaleTables.state;
            labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][state.step]], true, true);
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }
            previewStep(scaleModel.noteSelector.scaleModel.intervalCode, true);
            staffView.setNotes(state, scaleModel.noteSelector.scaleModel.intervalCode, activity.settings.octave);
            scaleDetailView.postInvalidateOnAnimation();
            refreshChords(false);
        }
    }

    /**
     * Prepares tuningModel for intervalsSaveTask. It stores the filter flag, copies the edited
     * interval code into scaleCount, and rebuilds the notes, modes and interval names from that
     * code. Each text buffer is reset before it is rewritten, so no earlier text is kept.
     */
    @Override
    public void onScaleConfirmed(boolean keyFiltered) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        ComposerModels models = scaleModel.noteSelector;
        ScaleModel tuning = models.tuningModel;
        tuning.filtered = keyFiltered;
        // The dialog edits the same ScaleModelDetail object it was handed in showIntervalsDialog,
        // so this value is the edited code, while chordCount still holds the code from before
        // editing.
        int keyCode = tuning.scaleCount = models.scaleModel.intervalCode;
        tuning.notes.reset();
        long code = keyCode;
        IntervalTable.writeIntervals(code, true, tuning.notes);
        tuning.modes.reset();
        IntervalTable.writeIntervals(code, false, tuning.modes);
        tuning.intervals.reset();
        IntervalTable.writeNames(code, tuning.intervals);
        AppConfig.getInstance().taskRunner.submit(intervalsSaveTask);
    }


    @Override
    public void onSelectionChanged(ChordInfo chordInfo, ChartTStringedView chart) {
    }

    /**
     * Plays the scale and redraws the staff at the chosen octave, which is passed directly instead
     * of read from the settings.
     */
    @Override
    public void onOctaveSet(int octaveIndex) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        scrollContainer.restoreScroll = false;
        PlayerParams params = AudioEngine.getPlayerParams();
        ScaleState state = ScaleTables.state;
        params.configure(activity.instrumentController, state.activeMask, state.step, octaveIndex);
        AudioEngine.playSequence(params);
        staffView.setScrollPosition(scaleModel.staffClef, scaleModel.staffClefOffset, true);
        staffView.setNotes(state, scaleModel.noteSelector.scaleModel.intervalCode, octaveIndex);
    }

    /**
     * Empty input is ignored and the stored name is kept. In both cases the dialog reference is
     * cleared, so onDestroy does not reopen a finished dialog.
     */
    @Override
    public void onTextEntered(int resId, CharSequence text) {
        if (text.length() > 0) {
            scaleModel.noteSelector.scaleModel.name.writeSequence(text, true);
            AppConfig.getInstance().taskRunner.submit(nameSaveTask);
        }
        renameDialog = null;
    }
}
