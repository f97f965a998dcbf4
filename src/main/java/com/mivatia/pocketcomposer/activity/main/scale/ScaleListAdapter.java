/*
 * Drives the scale list screen: a background task loads scale rows from the composer database into
 * newItems, then swaps them in on the UI thread and updates a count label. Each row is bound with
 * a letter icon, a name with an optional info label and a player icon; the selected row also
 * expands an options list and a nested chord list. Taps arrive through clickListener and
 * chordListListener, which update the shared ScaleTables state, the instrument panel, stored flags
 * and the selection. One shared SelectionState, refreshState, travels as the change payload, and
 * its flags decide which part of a row the partial bind redraws. playTask fits chords for the
 * selected row on the task runner and posts back to reveal them.
 */
package com.mivatia.pocketcomposer.activity.main.scale;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.IconCapitalLetter;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import app.chord.Chord;
import app.chord.ChordCache;
import app.chord.ChordFitter;
import chord.ChordCodec;
import app.main.AppSettings;
import app.main.NavigationUtils;
import app.composer.db.ComposerDatabase;
import app.composer.db.FilterState;
import app.scale.CursorHelper;
import app.chords.ChordNotes;
import app.harmony.ScaleModelCompact;
import app.notes.NoteNames;
import app.audiopanel.PlayerParams;
import bravaro.BravaRoGenerator;
import list.BaseListAdapter;
import scale.ui.NameList;
import scale.ui.ScaleModel;
import scale.ui.ScaleSettings;
import scale.ui.SelectionState;
import threads.Task;
import data.scale.ScaleState;
import data.scale.ScaleTables;

import listmodel.ListAdapter;
import listmodel.ListItem;

import java.util.List;

/**
 * Also acts as an AudioSyncNotifier listener: onItemToggled makes this adapter the notifier target
 * when playback starts, and onStateChanged then clears the player selection.
 */
public class ScaleListAdapter extends BaseListAdapter<ScaleModel> implements AudioSyncNotifier.NotifyListener {

    public final ScaleHost host;
    /**
     * A single instance is reused for every notify call, so each caller sets all four flags just
     * before notifying. The partial bind reads only the first payload.
     */
    public SelectionState refreshState = new SelectionState();
    public final NameList optionsAdapter;
    public final ChordSlotList chordList;
    /**
     * The working chord handed to ChordFitter.fit in playTask along with the chord slot list.
     */
    public final Chord chordState;
    /**
     * Scratch buffer shared by all rows; info modes 5 and 6 overwrite it during each bind before
     * passing it to setContent.
     */
    public final TextBuffer labelText;
    public ScaleSettings scaleState;

    public static class ScaleViewHolder extends RecyclerView.ViewHolder {
        public final ButtonLinearLayout contentLayout;
        public final LabelButton nameButton;
        public final IconCapitalLetter letterButton;
        public final IconButton detailsButton;
        public final IconButton4 playerButton;
        public final ListViewBase optionChordsList;
        public final ListViewBase chordList;

        /**
         * All four buttons share one click listener that tells them apart by view id. The value
         * each button carries is set to the row position during bind, and the listener uses that
         * value to find the item. scaleState must already be assigned, since the options list
         * reads its optionIndex here.
         */
        public ScaleViewHolder(View view, ScaleListAdapter adapter) {
            super(view);
            contentLayout = view.findViewById(R.id.content_layout);
            nameButton = view.findViewById(R.id.scale_name);
            letterButton = view.findViewById(R.id.first_capital_letter_view);
            letterButton.setOnClickListener(adapter.clickListener);
            contentLayout.setOnClickListener(adapter.clickListener);
            detailsButton = view.findViewById(R.id.details_icon);
            detailsButton.setOnClickListener(adapter.clickListener);
            playerButton = view.findViewById(R.id.player_icon);
            playerButton.setOnClickListener(adapter.clickListener);

            // Start: region options chords
            optionChordsList = view.findViewById(R.id.option_chords_list);
            // Every holder attaches the same optionsAdapter and ChordSlotList instances. The
            // nested lists are shown only on the selected row.
            this.optionChordsList.setAdapter(adapter.optionsAdapter);
            this.optionChordsList.setSelectedPosition(adapter.scaleState.filter.optionIndex, true);
            this.optionChordsList.setListViewListener(adapter.chordListListener);
            // Start: region chord
            chordList = view.findViewById(R.id.chord_list);
            this.chordList.setAdapter(adapter.chordList);
            this.chordList.setListViewListener(adapter.chordListListener);
        }
    }

    /**
     * execute runs on the task runner and fills the chord slots; it then posts itself, so run
     * executes on the UI thread, where notifyItemChanged is allowed.
     */
    public final Task playTask = new Task() {
        public int pos;

        @Override
        public void run() {
            // The selection may have moved to another scale while the chords were fitted. In that
            // case no row is redrawn, so stale chords never appear under a different scale.
            if (((ScaleModel) items.elements[pos]).nameId == scaleState.scaleList.selectedId) {
                refreshState.all = false;
                refreshState.some = false;
                refreshState.none = true;
                refreshState.custom = false;
                // With only none set, the partial bind shows the chord list, scrolled to slot 0,
                // when an option other than 0 is chosen.
                notifyItemChanged(pos, refreshState);
            }
        }
        @Override
        public void execute(Task task) {
            // Reads the row position that the bind stored in state before submitting.
            pos = task.state;
            ScaleModel scale = (ScaleModel) items.elements[pos];
            ScaleState state = ScaleTables.state;
            // The fitter gets the current key step, the scale's code and interval code, the chosen
            // option index, chordState and the slot list.
            ChordFitter.getInstance().fit(chordState, state.step,
                    scale.code, scale.intervalCode, chordList,
                    scaleState.filter.optionIndex);
            recyclerView.post(this);
        }
    };

    /**
     * onTick loads scales into newItems, then run commits them on the UI thread and updates the
     * count label.
     */
    public Task refreshTask = new Task() {
        @Override
        public void run() {
            // The swap must happen before notifyDataSetChanged, or the rebind would read the old
            // rows. onDataLoaded reads items.size, so it must run after the swap.
            swapBuffers();
            notifyDataSetChanged();
            onDataLoaded();
            // A refresh asked for while this load ran starts now (see registerRefresh).
            if (state != 0) { state = 0; registerRefresh(); }
        }
        @Override
        public void execute(Task task) {
            // Fills newItems rather than items, so the rows on screen stay unchanged until run
            // swaps the lists.
            loadItems(newItems);
            recyclerView.post(this);
        }
    };

    /**
     * Shared by the options list and the chord list of every holder. The list view's id decides
     * which branch runs, and clicks and long presses are ignored.
     */
    public ListViewBase.ListViewListener chordListListener = new ListViewBase.ListViewListener() {
        @Override
        public void onItemSelected(ListViewBase listView,
                ListAdapter adapter,
                ListItem item,
                int position) {
            if (host == null) return;
            int id = listView.getId();
            if (id == R.id.chord_list) {
                // Nested chord list view
                ChordSlotList.ChordSlot slot = (ChordSlotList.ChordSlot) adapter.getItem(position);
                Chord c = ChordCache.current;
                // params is cleared before the null check, so even a null slot leaves the current
                // chord with params 0.
                c.params = 0;
                if (slot == null) return;
                // host must be a ScaleFragment, because this cast has no type check.
                MainActivity mainActivity = (MainActivity) ((ScaleFragment) host).getActivity();
                if (mainActivity == null) return;
                ScaleState state = ScaleTables.state;
                // The slot root becomes both the chord's scale interval code and the global key
                // mask. The key mask must be set before setPanelPosition reads it.
                c.scaleIntervalCode = state.keyMask = slot.root;
                ChordCache.setRoot(slot.notes, slot.notes, false);
                mainActivity.instrumentController.setPanelPosition(slot.notes, state.keyMask);
                // normalizeFlags is given c before setIntervals reads c.intervalCode on the next
                // line.
                ChordCodec.normalizeFlags(slot.chordType, 0, c, true);
                ChordCache.setIntervals(c.intervalCode, AppSettings.instance.octave, true);
                // Called last, after the key mask, root, flags and intervals have all been
                // written.
                mainActivity.refreshChordState(true, true);
            } else if (id == R.id.option_chords_list) {
                // Stores the chosen option, then redraws the selected row with the some flag. The
                // partial bind then hides the chord list when the option is 0, or resubmits
                // playTask to fit chords for the new option.
                scaleState.filter.optionIndex = position;
                refreshState.selectSome();
                notifyItemChanged(scaleState.scaleList.selectedPosition, refreshState);
            }
        }
        @Override
        public void onItemClick(ListViewBase listView,
                ListAdapter adapter,
                ListItem item,
                int position) {
        }
        @Override
        public void onItemLongPress(ListViewBase listView,
                ListAdapter adapter,
                ListItem item,
                int position) {
        }
    };

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (host == null) return;
            int id = view.getId();
            if (id == R.id.content_layout) {
                // The value is the row position set in onBindViewHolder.
                int value = ((ButtonLinearLayout) view).getValue();
                refreshState.selectSome();
                // With some set, selectItem's redraw runs the selection branch of the partial
                // bind. A null result skips the rest.
                ScaleModel scale = (ScaleModel) selectItem(refreshState, value, true);
                if (scale != null) {
                    ScaleFragment fragment = (ScaleFragment) host;
                    MainActivity activity = (MainActivity) fragment.getActivity();
                    if (activity != null) {
                        // In sort order 2 a tap assigns the scale to the harmony function picked in the settings.
                        // The global scale and instrument are left unchanged.
                        if (fragment.scaleState.sortOrder == 2) {
                            // Assign the scale to the harmony function being replaced, and store it at once:
                            // the screen shown after the settings reloads these prefs before their view is gone.
                            ScaleModelCompact function = ((ScaleModelCompact[]) BravaRoGenerator.getInstance().settings)[fragment.scaleState.selectedMode];
                            function.nameId = scale.nameId;
                            activity.preferences.edit().putInt(function.tag, function.nameId).apply();
                            // Leaves the picker and returns to the previous screen once the choice
                            // is stored.
                            activity.navController.navigateUp();
                        } else {
                            // Order matters: the key is set first, intervals and note table are
                            // derived from it, and the instrument then reads step and key mask.
                            ScaleTables.setKey(scale.intervalCode);
                            ScaleState state = ScaleTables.state;
                            ScaleTables.loadIntervals(state);
                            ScaleTables.computeNoteTable(state);
                            activity.instrumentController.setPanelPosition(state.step, state.keyMask);
                        }
                    }
                }
            } else if (id == R.id.first_capital_letter_view) {
                // The value is the row position, and items.get may return null, which ends the
                // click.
                int value = ((IconCapitalLetter) view).getValue();
                ScaleModel scale = items.get(value);
                if (scale == null) return;
                int sortOrder = scaleState.sortOrder;
                // Sort order 1 toggles "selected", otherwise "favorite". saveItem splits on
                // the same sortOrder == 1 test, so the stored column matches the toggled flag.
                if (sortOrder != 2 && sortOrder == 1) {
                    scale.selected ^= true;
                } else {
                    scale.favorite ^= true;
                }
                // The flag is flipped in memory before updateItem, so the value persisted matches
                // the icon that is redrawn.
                updateItem(scale);
                // custom alone makes the partial bind redraw only the letter icon. For example, in
                // sort order 0, turning favorite on shows icon 1; turning it off brings back the
                // name label.
                refreshState.all = false;
                refreshState.some = false;
                refreshState.none = false;
                refreshState.custom = true;
                notifyItemChanged(value, refreshState);
            } else if (id == R.id.details_icon) {
                int value = ((IconButton) view).getValue();
                ScaleModel scale = items.get(value);
                MainActivity activity = (MainActivity) ((ScaleFragment) host).getActivity();
                if (activity != null) {
                    Bundle bundle = new Bundle();
                    // The details screen receives the scale's name id under this key.
                    bundle.putInt("s_detail_name_id", scale.nameId);
                    NavigationUtils.navigateTo(activity, R.id.action_action_scale_to_scaleDetailsFragment, bundle);
                }
            } else if (id == R.id.player_icon) {
                // scaleState.chordList serves as the selection for the scale being played; the
                // bind compares its selectedId with each row to set the player icon.
                togglePlayer(view, refreshState, scaleState.chordList);
            }
        }
    };

    public ScaleListAdapter(Context context,
            ScaleHost host, RecyclerView recyclerView, ScaleSettings scaleState) {
        // scaleState.scaleList becomes the base adapter's selection, which the bind reads through
        // selection.get().
        super(context, recyclerView, scaleState.scaleList, 2982);
        this.host = host;
        this.scaleState = scaleState;
        this.labelText = new TextBuffer(16);
        this.chordState = new Chord();
        this.scaleState = scaleState;
        Resources res = context.getResources();
        // Entries come from a string array resource. Position 0 means no chords, since the bind
        // and partial bind hide the chord list when optionIndex is 0.
        this.optionsAdapter = new NameList(res.getTextArray(R.array.options_chord_entries));
        this.chordList = new ChordSlotList();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.scale_recycler_item,
                parent, false);
        return new ScaleViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ScaleViewHolder scc = (ScaleViewHolder) holder;
        ScaleModel viewModel = (ScaleModel) items.elements[position];
        boolean isSelectedAnimFinished = true;
        // Start: region letter button
        if (scaleState.sortOrder == 1) {
            if (viewModel.selected) {
                scc.letterButton.setSelected(true);
                // Unlike the partial bind, the full bind sets the animator's current value as well
                // as its end value, both to 1.
                scc.letterButton.animator.endValue = 1;
                scc.letterButton.animator.current = 1;
                scc.letterButton.animator.reset();
                scc.letterButton.setActiveIcon(0);
                scc.letterButton.setValue(position);
                isSelectedAnimFinished = false;
            }
        } else if (viewModel.favorite) {
            if (scaleState.sortOrder != 2) {
                scc.letterButton.setSelected(true);
                scc.letterButton.animator.endValue = 1;
                scc.letterButton.animator.current = 1;
                scc.letterButton.animator.reset();
                scc.letterButton.setActiveIcon(1);
                scc.letterButton.setValue(position);
                isSelectedAnimFinished = false;
            }
        }
        // Without an icon the button shows a label. Layout mode 3 uses the mode label, so
        // modeOrder must be a valid index into NoteNames.names.
        if (isSelectedAnimFinished) {
            scc.letterButton.setSelected(false);
            if (scaleState.filter.orderBy == 3) {
                scc.letterButton.setModeLabel(NoteNames.names[viewModel.modeOrder],
                        2,
                        position, viewModel.mainName ? 0 : 1);
            } else {
                scc.letterButton.setName(viewModel.name, position, viewModel.mainName ? 0 : 1);
            }
        }
        // Start: region common controls
        scc.contentLayout.setValue(position);
        scc.detailsButton.setValue(position);

        // Only the selected scale expands. In sort order 2, or with option 0, the chord list stays
        // hidden; otherwise playTask fits the chords and its run reveals the list later.
        if (viewModel.nameId == selection.get().selectedId) {
            scc.contentLayout.setSelected(true);
            scc.optionChordsList.setVisibility(View.VISIBLE);
            scc.optionChordsList.setSelectedPosition(scaleState.filter.optionIndex, true);
            if (scaleState.filter.optionIndex == 0 || scaleState.sortOrder == 2) {
                scc.chordList.setVisibility(View.GONE);
            } else {
                // playTask is a single task, and the position it works on is whatever this bind
                // stores in state before submitting.
                playTask.state = position;
                AppConfig.getInstance().taskRunner.submit(playTask);
            }
        } else {
            scc.chordList.setVisibility(View.GONE);
            scc.optionChordsList.setVisibility(View.GONE);
            scc.contentLayout.setSelected(false);
        }
        // Start: region name button
        TextBuffer buffer = scc.nameButton.getText();
        // A positive pitch mask prefixes the name with the note name of the current key step. The
        // first write passes true and the later one false, so the key's note name and the scale
        // name end up in one buffer.
        if (scaleState.filter.pitchMask <= 0) {
            buffer.writeBuffer(viewModel.name, true);
        } else {
            buffer.writeStrings(true,
                    ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], " ");
            buffer.writeBuffer(viewModel.name, false);
        }
        // Start: region player icon
        if (scaleState.chordList.selectedId == viewModel.nameId) {
            scc.playerButton.setPlayState(1, position);
            scc.playerButton.setSelected(true);
        } else {
            scc.playerButton.setPlayState(0, position);
            scc.playerButton.setSelected(false);
        }
        // Start: region label button
        if (scaleState.filter.infoMode == 0) {
            scc.nameButton.setLabelPosition(0);
            scc.nameButton.setContent(buffer, null, position, true);
        } else {
            scc.nameButton.setLabelPosition(19);
            TextBuffer labelCache;
            switch (scaleState.filter.infoMode) {
                case 1:
                    labelCache = viewModel.intervals;
                    break;
                case 2:
                    labelCache = viewModel.semitones;
                    break;
                case 3:
                    labelCache = viewModel.pitchSet;
                    break;
                case 4:
                    labelCache = viewModel.formula;
                    break;
                case 5:
                    ChordNotes.drawChordNotes(labelText, ScaleTables.state.step, viewModel.intervalCode, true);
                    labelCache = labelText;
                    break;
                case 6:
                    // formatCode writes the number's text into the shared NoteNames.chars, which
                    // is read back at once.
                    NoteNames.format(viewModel.code, true);
                    labelText.writeChars(NoteNames.chars, 0, NoteNames.length, true);
                    labelCache = labelText;
                    break;
                default:
                    return;
            }
            scc.nameButton.setContent(buffer, labelCache, position, true);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
            int position, List<Object> payloads) {
        final ScaleViewHolder scc = (ScaleViewHolder) holder;
        if (payloads.isEmpty()) {
            // Full bind: The item is being scrolled into view or created for the first time
            onBindViewHolder(scc, position);
        } else {
            // Partial bind: The item is already visible, but only a piece of its data changed
            ScaleModel viewModel = (ScaleModel) items.elements[position];
            // Only the first payload is read; any later payloads queued for the same row are
            // ignored.
            SelectionState updateSelection = (SelectionState) payloads.get(0);
            // Positions can shift between binds, so the details button's value is refreshed on
            // every partial bind.
            scc.detailsButton.setValue(position);
            if (updateSelection.some) {
                // Unlike the full bind, sort order 2 collapses even the selected row here.
                if (viewModel.nameId == scaleState.scaleList.selectedId
                        && scaleState.sortOrder != 2) {
                    scc.contentLayout.setSelected(true);
                    scc.optionChordsList.setVisibility(View.VISIBLE);
                    scc.optionChordsList.setSelectedPosition(scaleState.filter.optionIndex, true);
                    if (scaleState.filter.optionIndex == 0) {
                        // Hide chord list
                        scc.chordList.setVisibility(View.GONE);
                    } else {
                        playTask.state = position;
                        AppConfig.getInstance().taskRunner.submit(playTask);
                    }
                } else {
                    scc.chordList.setVisibility(View.GONE);
                    scc.optionChordsList.setVisibility(View.GONE);
                    scc.contentLayout.setSelected(false);
                }
            } else if (updateSelection.none) {
                // Reached when playTask finishes: the chord list appears only if the current
                // option is not 0.
                if (scaleState.filter.optionIndex != 0) {
                    scc.chordList.setVisibility(View.VISIBLE);
                    scc.chordList.setCurrentPosition(0);
                } else {
                    scc.chordList.setVisibility(View.GONE);
                }
            } else if (updateSelection.custom) {
                // Same letter icon rules as the full bind, but only the animator's end value is
                // set here.
                boolean isSelectedAnimFinished = true;
                // Start: region first capital icon button
                if (scaleState.sortOrder == 1) {
                    if (viewModel.selected) {
                        scc.letterButton.setSelected(true);
                        scc.letterButton.animator.endValue = 1;
                        scc.letterButton.animator.reset();
                        scc.letterButton.setActiveIcon(0);
                        scc.letterButton.setValue(position);
                        isSelectedAnimFinished = false;
                    }
                } else if (viewModel.favorite && scaleState.sortOrder != 2) {
                    scc.letterButton.setSelected(true);
                    scc.letterButton.animator.endValue = 1;
                    scc.letterButton.animator.reset();
                    scc.letterButton.setActiveIcon(1);
                    scc.letterButton.setValue(position);
                    isSelectedAnimFinished = false;
                }
                if (isSelectedAnimFinished) {
                    scc.letterButton.setSelected(false);
                    if (scaleState.filter.orderBy == 3) {
                        scc.letterButton.setModeLabel(NoteNames.names[viewModel.modeOrder],
                                2,
                                position, viewModel.mainName ? 0 : 1);
                    } else {
                        scc.letterButton.setName(viewModel.name, position, viewModel.mainName ? 0 : 1);
                    }
                }
            }
            // Start: region player icon
            if (updateSelection.all || updateSelection.some) {
                if (scaleState.chordList.selectedId == viewModel.nameId) {
                    scc.playerButton.setPlayState(1, position);
                    scc.playerButton.setSelected(true);
                } else {
                    scc.playerButton.setPlayState(0, position);
                    scc.playerButton.setSelected(false);
                }
            }
        }
    }

    @Override
    public Object getChangePayload(ScaleModel oldItem, ScaleModel newItem) {
        refreshState.selectSome();
        return refreshState;
    }

    @Override
    public void onDataLoaded() {
        setLoading(false);
        if (host == null) return;
        GrowableList<ScaleModel> itemList = items;
        ScaleFragment frag = (ScaleFragment) host;
        NoteNames.format(itemList.size, true);
        frag.scaleState.selectedIntervals.reset();
        frag.scaleState.selectedIntervals.writeChars(NoteNames.chars, 0, NoteNames.length, true);
        frag.scaleState.selectedIntervals.writeStrings(false, " ", frag.scaleState.currentName);
        frag.scalesInfoButton.setText(frag.scaleState.selectedIntervals, true, false);
        frag.scalesInfoButton.requestLayout();
    }

    @Override
    public void saveItem(ScaleModel scale) {
        ComposerDatabase db;
        ScaleSettings state = scaleState;
        FilterState filter = state.filter;
        if (state.sortOrder == 1) {
            db = ComposerDatabase.getInstance(context);
            if (db.database == null) {
                db.database = db.getWritableDatabase();
            }
            String value = (scale.selected) ? "1" : "0";
            filter.query.writeStrings(true, "UPDATE scale_name SET selected = '", value, "'", " WHERE id = '");
            NoteNames.format(scale.nameId, true);
            filter.query.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            filter.query.writeString("';", false);
            db.database.execSQL(filter.query.toString());
        } else {
            db = ComposerDatabase.getInstance(context);
            if (db.database == null) {
                db.database = db.getWritableDatabase();
            }
            String value = (scale.favorite) ? "1" : "0";
            filter.query.writeStrings(true, "UPDATE scale_name SET favorite = '", value, "'", " WHERE id = '");
            NoteNames.format(scale.nameId, true);
            filter.query.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            filter.query.writeString("';", false);
            db.database.execSQL(filter.query.toString());
        }
    }

    @Override
    public void onItemToggled(ScaleModel scale, int itemIndex, boolean isPlaying) {
        MainActivity activity = (MainActivity) ((ScaleFragment) host).getActivity();
        if (activity != null) {
            if (isPlaying) {
                PlayerParams playerParams = AudioEngine.getPlayerParams();
                playerParams.configure(activity.instrumentController, scale.code,
                        ScaleTables.state.step, AppSettings.instance.octave);
                AudioEngine.playSequence(playerParams);
            } else {
                AudioEngine.stop();
            }
        }
        // The notifier target is set only when playback starts, so a later onStateChanged call can
        // clear the icon on the row at itemIndex.
        if (isPlaying) {
            // Notify to change player icon
            AudioSyncNotifier.getInstance().setTarget(this, 0, itemIndex);
        }
    }

    @Override
    public void loadItems(GrowableList<ScaleModel> list) {
        FilterState filter = scaleState.filter;
        ComposerDatabase db = ComposerDatabase.getInstance(context);
        ScaleSettings state = scaleState;
        boolean withFilter = state.withFilter;
        if (db.database == null) {
            db.database = db.getWritableDatabase();
        }
        Cursor cursor = null;
        // A mask of 0 is treated as 255, so every category bit is tried.
        if (filter.kindMask == 0) filter.kindMask = 255;
        for (int i = 0; i < 7; i++) {
            if ((filter.kindMask & (1 << i)) != 0) {
                // Case-sensitive matching only for the third category
                db.database.rawQueryWithFactory(null,
                        i == 2 ? "PRAGMA case_sensitive_like = 1; " : "PRAGMA case_sensitive_like = 0; ", null, null,
                        null).close();
                // language 0 selects the EN name columns, otherwise the ES ones. Both selects
                // use the same column order, which the getInt and getString indices below depend
                // on.
                if (AppSettings.instance.language == 0) {
                    filter.query.writeString("SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameEN, scale_name.intervalsEN, scale_name.formula, scale_name.favorite, scale_name.mode_code, scale.semitones, scale_name.has_name, scale_name.selected, scale.pitch_set, scale_name.mode_order, scale_name.main_name FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code ",
                            true);
                } else {
                    filter.query.writeString("SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameES, scale_name.intervalsES, scale_name.formula, scale_name.favorite, scale_name.mode_code, scale.semitones, scale_name.has_name, scale_name.selected, scale.pitch_set, scale_name.mode_order, scale_name.main_name FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code ",
                            true);
                }
                // The category index, the withFilter flag and whether sort order is 2 complete the
                // query text and filter.args for this pass.
                filter.configure(i, withFilter, (state.sortOrder == 2));
                // Each pass replaces the cursor, so the previous one is closed first.
                if (cursor != null) cursor.close();
                cursor = db.database.rawQueryWithFactory(null, filter.query.toString(), filter.args, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // Show the first category where records are found
                    break;
                }
            }
        }
        // The mask is reset, so the next load starts from all categories again unless it is
        // narrowed first.
        filter.kindMask = 255;
        if (cursor != null) {
            // Sort order 2 keeps a row if its code contains every bit of pick1, or every
            // bit of pick2. For example, pick1 0b0101 keeps code 0b1101 (0b1101 &
            // 0b0101 = 0b0101) but drops 0b1001.
            if (state.sortOrder == 2) {
                // Both selected positions start at -1 and stay there when the selected id is not
                // among the kept rows.
                list.size = 0;
                list.ensureCapacity(cursor.getCount());
                state.scaleList.selectedPosition = -1;
                state.chordList.selectedPosition = -1;
                // p counts only kept rows, so it matches the index each model takes in the list.
                for (int p = 0; cursor.moveToNext(); ) {
                    int currentKey = cursor.getInt(2);
                    if (filter.pick1 <= 0
                            || (filter.pick1 & currentKey) == filter.pick1
                            || (filter.pick2 > 0
                            && (filter.pick2 & currentKey) == filter.pick2)) {
                        Object[] objects = list.elements;
                        // Existing models are reused; a new one is created only for an empty slot.
                        if (objects[list.size] == null) {
                            objects[list.size] = new ScaleModel();
                        }
                        ScaleModel m = (ScaleModel) list.elements[list.size++];
                        if (m == null) break;
                        m.nameId = cursor.getInt(0);
                        if (m.nameId == state.scaleList.selectedId) {
                            state.scaleList.selectedPosition = p;
                        }
                        if (m.nameId == state.chordList.selectedId) {
                            state.chordList.selectedPosition = p;
                        }
                        p++;
                        m.code = currentKey;
                        m.intervalCode = cursor.getInt(1);
                        m.name.writeString(cursor.getString(3), true);
                        // favorite must equal 1, while selected counts as set for any positive
                        // value.
                        m.favorite = (cursor.getShort(6) == 1);
                        m.selected = (cursor.getShort(10) > 0);
                        m.semitones.writeString(cursor.getString(8), true);
                        m.intervals.writeString(cursor.getString(4), true);
                        // Column 11 holds the pitch set text, copied into m.pitchSet, and the int
                        // returned becomes modeCode. Column 5 likewise fills m.formula and sets
                        // modeOrder, which the mode label later uses as an index into
                        // NoteNames.names.
                        m.modeCode = CursorHelper.readStringAndInt(cursor, 11, m.pitchSet, true, 7);
                        m.modeOrder = CursorHelper.readStringAndInt(cursor, 5, m.formula, true, 12);
                        m.mainName = (cursor.getShort(13) == 1);
                    }
                }
            } else {
                list.size = 0;
                list.ensureCapacity(cursor.getCount());
                state.scaleList.selectedPosition = -1;
                state.chordList.selectedPosition = -1;
                for (int p = 0; cursor.moveToNext(); ) {
                    // Filter cursor items
                    int currentKey = cursor.getInt(2);
                    // A pitch mask of 0 or less keeps every row. With filterMatch the code must
                    // equal the mask; otherwise it must contain all of the mask's bits. For
                    // example, mask 0b1001 with code 0b1011 passes the containment test but fails
                    // the exact one.
                    if (filter.pitchMask <= 0
                            || (state.filterMatch
                            ? filter.pitchMask == currentKey
                            : (filter.pitchMask & currentKey) == filter.pitchMask)) {
                        Object[] objects = list.elements;
                        if (objects[list.size] == null) {
                            objects[list.size] = new ScaleModel();
                        }
                        ScaleModel m = (ScaleModel) list.elements[list.size++];
                        if (m == null) break;
                        m.nameId = cursor.getInt(0);
                        if (m.nameId == state.scaleList.selectedId) {
                            state.scaleList.selectedPosition = p;
                        }
                        if (m.nameId == state.chordList.selectedId) {
                            state.chordList.selectedPosition = p;
                        }
                        p++;
                        m.code = currentKey;
                        m.intervalCode = cursor.getInt(1);
                        m.name.writeString(cursor.getString(3), true);
                        m.favorite = (cursor.getShort(6) == 1);
                        m.selected = (cursor.getShort(10) > 0);
                        m.semitones.writeString(cursor.getString(8), true);
                        m.intervals.writeString(cursor.getString(4), true);
                        m.modeCode = CursorHelper.readStringAndInt(cursor, 11, m.pitchSet, true, 7);
                        m.modeOrder = CursorHelper.readStringAndInt(cursor, 5, m.formula, true, 12);
                        m.mainName = (cursor.getShort(13) == 1);
                    }
                }
            }
            cursor.close();
        }
    }

    @Override
    public void registerRefresh() {
        // Loading runs through refreshTask, whose run applies the result on the UI thread. Loads
        // share newItems, so one runs at a time: a refresh asked for meanwhile waits for its swap.
        if (loading) { refreshTask.state = 1; return; }
        // The flag is set before submitting, so a second call during this load only records state
        // = 1, and refreshTask.run restarts the load after its swap.
        setLoading(true);
        AppConfig.getInstance().taskRunner.submit(refreshTask);
    }

    @Override
    public void release() {
        notifyDataSetChanged();
    }

    @Override
    public void onStateChanged(int state, int index) {
        scaleState.chordList.reset();
        refreshState.all = true;
        refreshState.some = false;
        refreshState.none = false;
        refreshState.custom = false;
        notifyItemRangeChanged(index, 1, refreshState);
    }

    @Override
    public boolean areContentsTheSame(ScaleModel oldItem, ScaleModel newItem) {
        // Every old/new pair with the same id counts as unchanged, so no row is rebound.
        return true;
    }

    /**
     * host is also cast to ScaleFragment elsewhere in this adapter, so any implementation passed
     * in must be one. playScale is never called in this adapter.
     */
    public interface ScaleHost {
        void playScale(int intervals);
    }
}
