/*
 * Shows a full-screen dialog for choosing a scale, with a RecyclerView of scales loaded from
 * ComposerDatabase through the nested ScaleAdapter. A second list, scaleOptions, picks the filter
 * mode. That mode is stored in settings.scrollPosition and read by loadItems. Clicking a row calls
 * applyScale, which rewrites the header label, copies the row into editedScale and reloads the
 * list. The modes that depend on the chosen scale then filter by the new editedScale. The
 * selection id and position are restored from settings.colorPrimary when the dialog is shown and
 * written back on dismiss. Row toggles, the editor button and dismissal are reported through
 * FenroLinListener.
 */
package app.fenrolin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.PitchHighlightView;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.recycler.LinearLayoutManager2;

import app.chords.ChordNotes;
import app.composer.db.ComposerDatabase;
import app.main.AppSettings;
import app.music.IntervalTable;
import app.scale.CursorHelper;
import data.scale.ScaleTables;
import list.BaseListAdapter;
import selection.SelectionState;
import listmodel.ListAdapter;
import listmodel.ListItem;
import app.notes.NoteNames;
import app.scale.ScaleItem;
import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import threads.Task;

import java.util.List;

public class FenroLinDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener, ListViewBase.ListViewListener {

    /**
     * Set when applyScale receives null; onDataLoaded then applies the first loaded row and its id
     * as the selection. A non-null applyScale clears it again.
     */
    public boolean scaleCleared;
    /**
     * Read by onDismiss for the listener. The close button sets it to true and the editor button
     * sets it to false. Dismissal by an outside touch leaves whatever value the last button click
     * set.
     */
    public boolean closeRequested;

    /**
     * Callbacks to the owner: a row's selectable flag was toggled, the dialog closed, or the scale
     * editor should open.
     */
    public interface FenroLinListener {
        void onScaleToggled(ScaleItem item, boolean selected);
        void onDismissed(boolean closeRequested);
        void showScaleEditor(boolean selectNewScale, ScaleItem item);
    }

    public final Context context;
    public FenroLinListener listener;
    /**
     * Receives the chord-note text that applyScale passes to the header label as its second
     * content buffer.
     */
    public final TextBuffer labelBuilder;
    public View dialogView;
    /**
     * Filter-mode list. Its selected position is the mode number that loadItems switches on (0 to
     * 3).
     */
    public final ListViewBase scaleOptions;
    public LabelButton scaleNameLabel;
    public RecyclerView scaleRecycler;
    public AppSettings settings;
    public ScaleAdapter adapter;
    /**
     * Shared with the adapter, which takes it in its constructor. Its selectedId survives reloads,
     * and loadItems recomputes selectedPosition by matching row ids against it.
     */
    public SelectionState selection = new SelectionState();

    /**
     * Copy of the last applied scale. Modes 1 to 3 of loadItems and the bold mask in
     * onBindViewHolder are derived from it.
     */
    public ScaleItem editedScale = new ScaleItem();

    /**
     * Looks up the theme's alertDialogTheme attribute and returns its resource id, which the
     * constructor passes to Dialog as the theme.
     */
    private static int resolveAlertTheme(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, value, true);
        return value.resourceId;
    }

    /**
     * Inflates the layout and wires the click and list listeners only. The adapter does not exist
     * until onCreate runs, so applyScale cannot be called before the dialog has been shown once.
     */
    public FenroLinDialog(Context context, AppSettings settings, FenroLinListener listener) {
        super(context, FenroLinDialog.resolveAlertTheme(context));
        this.context = context;
        labelBuilder = new TextBuffer(16);
        this.settings = settings;

        // Inflated without a parent because setContentView in onCreate attaches it to the dialog
        // window later.
        dialogView = getLayoutInflater().inflate(R.layout.scale_list_picker_dialog, null);
        scaleNameLabel = dialogView.findViewById(R.id.scale_name);

        scaleOptions = dialogView.findViewById(R.id.scale_options);
        scaleOptions.setListViewListener(this);

        dialogView.findViewById(R.id.close).setOnClickListener(this);
        this.listener = listener;

        dialogView.findViewById(R.id.more_scale_button).setOnClickListener(this);
        dialogView.findViewById(R.id.deselect_all).setOnClickListener(this);

        setOnDismissListener(this);

        scaleRecycler =  dialogView.findViewById(R.id.list);
    }

    /**
     * Entry point. Shows the dialog, forces a full-screen window, restores the saved selection and
     * filter mode, then applies the given scale, or marks it cleared when null.
     */
    public void showForScale(ScaleItem edited) {
        // A second call while visible is ignored, so the selection is not restored again over the
        // user's current choice.
        if (isShowing()) {
            return;
        }

        // Must come before applyScale: the first show runs onCreate, which creates the adapter
        // that applyScale refreshes.
        this.show();

        Window window = this.getWindow();

        //Dialog full-screen
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        // The current attributes are copied first so that only width and height change when they
        // are set back on the window.
        layout.copyFrom(window.getAttributes());
        layout.width = WindowManager.LayoutParams.MATCH_PARENT;
        layout.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layout);

        // Restores the row selection that onDismiss saved, before the list loads, so loadItems can
        // find the remembered id again.
        selection.selectedId = settings.colorPrimary.selectedId;
        selection.selectedPosition = settings.colorPrimary.selectedPosition;

        // Restores the filter mode. This may trigger onItemSelected, which also requests a
        // refresh.
        scaleOptions.setSelectedPosition(settings.scrollPosition, true);

        applyScale(edited, true);
    }

    /**
     * Writes the header as root note name, a space and the scale name, plus the chord notes, and
     * copies the scale into editedScale. Pass false for refreshList when calling from within a
     * load (as onDataLoaded does) to avoid requesting another reload.
     */
    public final void applyScale(ScaleItem item, boolean refreshList) {
        TextBuffer builder;
        if (item != null) {
            builder = scaleNameLabel.getText();
            // The root name is noteNames indexed through chordTable at the current rowIndex and
            // ScaleTables.state.step, the same lookup the rows use.
            builder.writeStrings(true, ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], " ");
            builder.writeBuffer(item.name, false);
            // Fills labelBuilder from the current step and the scale's intervalCode. It is passed
            // to setContent as the label's second text.
            ChordNotes.drawChordNotes(labelBuilder, ScaleTables.state.step, item.intervalCode, true);

            scaleNameLabel.setContent(builder, labelBuilder, 0, true);

            //update edited scale too
            editedScale.id = item.id;
            editedScale.scaleCode = item.scaleCode;
            editedScale.intervalCode = item.intervalCode;
            // The name is copied into editedScale's own buffer, so later changes to the item's
            // buffer do not alter editedScale.
            editedScale.name.writeBuffer(item.name, true);
            scaleCleared = false;
        } else {
            // editedScale keeps its previous contents. onDataLoaded replaces them with the first
            // row once the list loads.
            scaleCleared = true;
        }

        // Reloading matters because modes 1 to 3 filter by editedScale, which has just changed.
        if (refreshList) {
            adapter.registerRefresh();
        }
    }


    /**
     * Runs on the first show. It sets the window background from the theme attribute, attaches the
     * inflated view, and builds the adapter and vertical layout manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int[] attrs = {R.attr.cardBackgroundFullScreen2};
        TypedArray a = getContext().obtainStyledAttributes(attrs);
        this.getWindow().setBackgroundDrawable(a.getDrawable(0));
        a.recycle();

        setCanceledOnTouchOutside(true);
        setContentView(dialogView);

        // Created here rather than in the constructor, so adapter is null until the dialog has
        // been shown.
        adapter = new ScaleAdapter(context, this, scaleRecycler);

        scaleRecycler.setAdapter(adapter);
        scaleRecycler.setLayoutManager(new LinearLayoutManager2(context, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Saves the row selection so the next showForScale can restore it.
        settings.colorPrimary.selectedId = selection.selectedId;
        settings.colorPrimary.selectedPosition = selection.selectedPosition;

        // Runs for every dismissal, including the outside touch enabled in onCreate.
        if (listener != null) {
            listener.onDismissed(closeRequested);
        }
    }

    @Override
    public void onItemSelected(ListViewBase view, ListAdapter adapter, ListItem obj, int modifiedPosition) {
        if (view.getId() == R.id.scale_options) {
            // The scale_options list holds the filter mode used by loadItems. A change refreshes
            // the scale list.
            this.settings.scrollPosition = modifiedPosition;
            this.adapter.registerRefresh();
        }
    }

    @Override
    public void onItemLongPress(ListViewBase view, ListAdapter adapter, ListItem obj, int modifiedPosition) {}

    @Override
    public void onItemClick(ListViewBase view, ListAdapter adapter, ListItem obj, int modifiedPosition) {}

    @Override
    public void onClick(View v) {
        // Handles three ids. Deselect-all keeps the dialog open. The editor button and close
        // button dismiss it, recording closeRequested first so onDismiss can report it. Other ids
        // are ignored.
        int id = v.getId();

        if (id == R.id.deselect_all) {
            // The execute body clears the selected flag on every scale_name row. The run body
            // requests a list reload so rows show the cleared flags.
            Task query = new Task() {
                @Override
                public void execute(Task task) {
                    ComposerDatabase db = ComposerDatabase.instance;
                    if (db.database == null) {
                        db.database = db.getWritableDatabase();
                    }
                    db.database.execSQL("UPDATE scale_name SET selected = 0");
                }

                @Override
                public void run() {
                    adapter.registerRefresh();
                }
            };
            AppConfig.getInstance().taskRunner.submitOrPost(query, true);
            // Returns before dismiss so the dialog stays open after deselecting.
            return;

        } else if (id == R.id.more_scale_button) {
            if (listener != null) {
                listener.showScaleEditor(true, null);
            }
            // Opening the editor is not reported as a close request.
            closeRequested = false;
        } else if (id != R.id.close) {
            // Any other view id leaves the dialog open.
            return;
        } else {
            closeRequested = true;
        }
        this.dismiss();
    }

    /**
     * Binds ScaleItem rows, each with a content area (row selection), a selectable icon (stored
     * selected flag) and a player icon. It loads rows per filter mode and receives playback
     * notifications from AudioSyncNotifier.
     */
    public static class ScaleAdapter extends BaseListAdapter implements AudioSyncNotifier.NotifyListener {

        /**
         * One instance serves as the payload for every partial notify. Each caller sets all three
         * flags before notifying, because the partial bind checks them in a fixed order.
         */
        public ChangeFlags changeFlags = new ChangeFlags();

        /**
         * Holds the row views. All three clickable views share the adapter's clickListener, which
         * tells them apart by view id and finds the row by the stored position value.
         */
        public static class ScaleViewHolder extends RecyclerView.ViewHolder {

            public final ButtonLinearLayout contentLayout;
            public final LabelButton nameLabel;
            public final PitchHighlightView pitchView;
            public final IconButton4 selectableIcon;
            public final IconButton4 playerIcon;

            public ScaleViewHolder(View itemView, ScaleAdapter adapter) {
                super(itemView);

                contentLayout = itemView.findViewById(R.id.content_layout);
                nameLabel = itemView.findViewById(R.id.scale_name);
                pitchView = itemView.findViewById(R.id.scale_pitches);

                playerIcon = itemView.findViewById(R.id.player_icon);

                contentLayout.setOnClickListener(adapter.clickListener);

                playerIcon.setOnClickListener(adapter.clickListener);

                selectableIcon = itemView.findViewById(R.id.selectable_icon);

                selectableIcon.setOnClickListener(adapter.clickListener);
            }
        }

        public final FenroLinDialog dialog;

        /**
         * Uses the dialog's SelectionState for the base adapter, so row selection and the dialog's
         * saved selection are the same object.
         */
        public ScaleAdapter(Context context, FenroLinDialog dialog, RecyclerView recycler) {
            super(context, recycler, dialog.selection, 24);
            this.dialog = dialog;
        }

        /**
         * Called by AudioSyncNotifier. It resets the playing-scale state in
         * settings.colorSecondary, then rebinds only the row at newNid with a player-only payload.
         * That row's icon then shows stopped unless its id matches colorSecondary.selectedId
         * again.
         */
        @Override
        public void onStateChanged(int oldNid, int newNid) {
            dialog.settings.colorSecondary.reset();

            changeFlags.selectableChanged = false;
            changeFlags.playerChanged = true;
            changeFlags.contentChanged = false;

            notifyItemRangeChanged(newNid, 1, this.changeFlags);
        }

        @Override
        public boolean areContentsTheSame(list.ListItem first, list.ListItem second) {
            ScaleItem item1 = (ScaleItem) first;
            ScaleItem item2 = (ScaleItem) second;
            return false;
        }

        /**
         * Full bind. The position is stored on each clickable view for clickListener. The three
         * views' states are set, the label is written, and the row's pitch set is rebuilt in the
         * PitchHighlightView.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ScaleViewHolder viewHolder = (ScaleViewHolder) holder;
            ScaleItem item = (ScaleItem) items.elements[position];

            if (item.selected) {
                viewHolder.selectableIcon.setActiveIcon(1);
                viewHolder.selectableIcon.setSelected(true);
            } else {
                viewHolder.selectableIcon.setActiveIcon(0);
                viewHolder.selectableIcon.setSelected(false);
            }
            viewHolder.selectableIcon.setValue(position);

            viewHolder.contentLayout.setValue(position);
            // The row is highlighted by id, not position, so the highlight follows the scale
            // across reloads that reorder rows.
            viewHolder.contentLayout.setSelected(item.id == dialog.selection.selectedId);

            viewHolder.playerIcon.setValue(position);
            // A row shows as playing when its id equals the id stored in settings.colorSecondary,
            // which togglePlayer receives.
            if (dialog.settings.colorSecondary.selectedId == item.id) {
                viewHolder.playerIcon.setSelected(true);
                viewHolder.playerIcon.setPlayState(1, position);
            } else {
                viewHolder.playerIcon.setSelected(false);
                viewHolder.playerIcon.setPlayState(0, position);
            }

            // Same root-plus-name text as the dialog header, but without chord notes.
            TextBuffer builder = viewHolder.nameLabel.getText();
            builder.writeStrings(true, ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], " ");
            builder.writeBuffer(item.name, false);

            viewHolder.nameLabel.setContent(builder, null, position, true);

            // Bold pitches come from the edited scale's code, so each row highlights the pitches
            // it shares with the current scale.
            int mask = dialog.editedScale == null? ScaleTables.state.activeMask : dialog.editedScale.scaleCode;

            PitchHighlightView pitchView = viewHolder.pitchView;
            int intervalCode = item.intervalCode;
            int step = ScaleTables.state.step;

            // The root is always shown
            pitchView.noteMask = 1;
            // Bit 0 and slot 0 hold the root, whose label index comes from the current step.
            pitchView.noteLabelIndices[0] = ChordNotes.chordTable[ChordNotes.rowIndex][step];
            pitchView.noteWidths[0] = (int) pitchView.labelPaint.measureText(ChordNotes.noteNames[pitchView.noteLabelIndices[0]]);
            pitchView.boldMask = mask;
            // Bits 1..23 of intervalCode index IntervalTable. Each set interval adds its pitch
            // class to noteMask and stores that pitch's note name and text width.
            for (int interval = 1; interval < 24; interval++) {
                if ((1 << interval & intervalCode) != 0) {
                    // Fold the interval into a single octave
                    int semitone = IntervalTable.intervals[interval].semitones;
                    if (semitone > 11) {
                        semitone -= 12;
                    }
                    pitchView.noteMask |= 1 << semitone;
                    // Example: step 10 and semitone 4 give label index chordTable[rowIndex][14 %
                    // 12], which is column 2. A table value of 16 semitones first folds to 4. Only
                    // one 12 is subtracted, so values up to 23 fold into 0 to 11.
                    pitchView.noteLabelIndices[semitone] = ChordNotes.chordTable[ChordNotes.rowIndex][(step + semitone) % 12];
                    pitchView.noteWidths[semitone] = (int) pitchView.labelPaint.measureText(ChordNotes.noteNames[pitchView.noteLabelIndices[semitone]]);
                }
            }
            // Resets scroll and requests layout and redraw, because a recycled view may hold
            // another row's offset and pitch set.
            pitchView.scrollTo(0, 0);
            pitchView.requestLayout();
            pitchView.postInvalidateOnAnimation();
        }

        /**
         * Partial bind. An empty payload list means a full rebind. Otherwise only the first
         * payload is read as ChangeFlags.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            ScaleViewHolder viewHolder = (ScaleViewHolder) holder;

            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
                return;
            }

            ScaleItem item = (ScaleItem) items.elements[position];
            ChangeFlags flags = (ChangeFlags) payloads.get(0);
            // Only one branch runs, in the order content, then player, then selectable. Callers
            // set exactly one flag.
            if (flags.contentChanged) {
                viewHolder.contentLayout.setValue(position);
                viewHolder.contentLayout.setSelected(item.id == dialog.selection.selectedId);

            } else if (flags.playerChanged) {
                if (dialog.settings.colorSecondary.selectedId == item.id) {
                    viewHolder.playerIcon.setSelected(true);
                    viewHolder.playerIcon.setPlayState(1, position);
                } else {
                    viewHolder.playerIcon.setSelected(false);
                    viewHolder.playerIcon.setPlayState(0, position);
                }

            } else if (flags.selectableChanged) {
                if (item.selected) {
                    viewHolder.selectableIcon.setActiveIcon(1);
                    viewHolder.selectableIcon.setSelected(true);
                } else {
                    viewHolder.selectableIcon.setActiveIcon(0);
                    viewHolder.selectableIcon.setSelected(false);
                }
                viewHolder.selectableIcon.setValue(position);
            }
        }

        /**
         * Shared by every row. The position comes from the clicked view's value, which
         * onBindViewHolder set, rather than from the holder.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.selectable_icon) {
                    final IconButton4 button = (IconButton4) v;
                    int position = (int) button.getValue();
                    ScaleItem item = (ScaleItem) items.get(position);
                    if (item == null) {
                        return;
                    }

                    // Flips the stored flag locally, hands the item to updateItem, then redraws
                    // only the selectable icon.
                    item.selected = !item.selected;

                    updateItem(item);

                    changeFlags.selectableChanged = true;
                    changeFlags.contentChanged = false;
                    changeFlags.playerChanged = false;

                    notifyItemChanged(position, changeFlags);

                } else if (id == R.id.player_icon) {
                    changeFlags.playerChanged = true;
                    changeFlags.contentChanged = false;
                    changeFlags.selectableChanged = false;
                    // togglePlayer receives the player payload and the shared colorSecondary state
                    // that onBindViewHolder compares ids against.
                    togglePlayer(v, changeFlags, dialog.settings.colorSecondary);

                } else if (id == R.id.content_layout) {
                    int position = (int) ((ButtonLinearLayout) v).getValue();

                    changeFlags.contentChanged = true;
                    changeFlags.selectableChanged = false;
                    changeFlags.playerChanged = false;

                    // selectItem updates the shared SelectionState with the content payload. A
                    // non-null result becomes the edited scale, and the list reloads for filters
                    // that depend on it.
                    ScaleItem item = (ScaleItem) selectItem(changeFlags, position, true);
                    if (item != null) {
                        dialog.applyScale(item, true);
                    }
                }
            }
        };


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent but not attached, as RecyclerView requires.
            final View viewObj = LayoutInflater.from(context).inflate(R.layout.scale_picker_recycler_item, parent,false);
            return new ScaleViewHolder(viewObj, this);
        }

        /**
         * Runs after a load. If the scale was cleared, it applies the first row as the edited
         * scale without another refresh. It then scrolls to the selected row when it is beyond the
         * top.
         */
        @Override
        public void onDataLoaded() {
            LinearLayoutManager recyclerManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (recyclerManager == null) {
                return;
            }
            if (items.size > 0) {
                // Example: showForScale(null) sets scaleCleared, and the first load selects row 0
                // and applies it. applyScale then clears scaleCleared, so later loads keep the
                // user's choice.
                if (dialog.scaleCleared) {
                    dialog.selection.selectedPosition = 0;
                    ScaleItem item = (ScaleItem) items.get(0);
                    if (item == null) {
                        return;
                    }
                    if (dialog.scaleCleared) {
                        dialog.applyScale(item, false);
                    }
                    dialog.selection.selectedId = item.id;
                }

                // No scroll happens for position 0 or for -1, which loadItems sets when the
                // remembered id is not in the list.
                int position = dialog.selection.selectedPosition;
                if (position > 0) {
                    recyclerManager.scrollToPositionWithOffset(position, 0);
                }
            }
        }

        /**
         * Reports the toggle to the dialog listener. A newly selected row also becomes
         * AudioSyncNotifier's target, which later calls onStateChanged.
         */
        @Override
        public void onItemToggled(list.ListItem object, int position, boolean selected) {
            ScaleItem item = (ScaleItem) object;
            if (dialog.listener != null) {
                dialog.listener.onScaleToggled(item, selected);
            }
            if (selected) {
                AudioSyncNotifier.getInstance().setTarget(this, 0, position);
            }
        }

        /**
         * Writes the item's selected flag to its scale_name row. Only that column is stored.
         */
        @Override
        public void saveItem(list.ListItem object) {
            ScaleItem item = (ScaleItem) object;
            ComposerDatabase db = ComposerDatabase.getInstance(context);
            if (db.database == null) {
                db.database = db.getWritableDatabase();
            }
            TextBuffer query = new TextBuffer(240);
            query.writeStrings(true, "UPDATE scale_name SET selected = '", item.selected ? "1" : "0", "'", " WHERE id = '");
            // NoteNames.format writes the id into the static NoteNames.chars and length, so they
            // are copied right after the call.
            NoteNames.format(item.id, true);
            query.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            query.writeString("';", false);
            db.database.execSQL(query.toString());
        }

        /**
         * Refills the list for the filter mode in settings.scrollPosition (0 to 3). ScaleItem
         * objects already in list.elements are reused, and a new one is created only for a null
         * slot. selection.selectedPosition ends at the row whose id matches selection.selectedId,
         * or -1.
         */
        @Override
        public void loadItems(GrowableList list) {
            AppSettings settings = dialog.settings;
            // Modes above 3 match no branch and leave the list as it was.
            int mode = settings.scrollPosition;
            if (mode == 0) {
                // Favorite and selected scales
                ComposerDatabase db = ComposerDatabase.getInstance(context);
                SelectionState selection = dialog.selection;
                if (db.database == null) {
                    db.database = db.getWritableDatabase();
                }
                TextBuffer query = new TextBuffer(240);
                // Language 0 reads the nameEN column and any other value reads nameES. The same
                // choice is repeated in every mode.
                if (AppSettings.instance.language == 0) {
                    query.writeStrings(true,
                            "SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameEN, scale.note_count, scale_name.selected FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code ",
                            "WHERE scale_name.favorite > 0 or scale_name.selected > 0 ORDER BY scale_name.selected DESC, scale_name.nameEN ASC;");
                } else {
                    query.writeStrings(true,
                            "SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameES, scale.note_count, scale_name.selected FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code ",
                            "WHERE scale_name.favorite > 0 or scale_name.selected > 0 ORDER BY scale_name.selected DESC, scale_name.nameES ASC;");
                }
                Cursor cursor = db.database.rawQueryWithFactory(null, query.toString(), null, null, null);
                list.size = 0;
                // Capacity is raised to the row count first, so elements[size] can be read for
                // every row in the loop.
                list.ensureCapacity(cursor.getCount());
                // Stays -1 if no row has the remembered id.
                selection.selectedPosition = -1;
                int index = 0;
                while (cursor.moveToNext()) {
                    Object[] elements = list.elements;
                    int size = list.size;
                    if (elements[size] == null) {
                        elements[size] = new ScaleItem();
                    }
                    ScaleItem item = (ScaleItem) list.elements[list.size++];
                    if (item == null) {
                        return;
                    }
                    // index equals the list position, so selection.selectedPosition points at the row
                    // whose id matches the remembered one.
                    if ((item.id = cursor.getInt(0)) == selection.selectedId) {
                        selection.selectedPosition = index;
                    }
                    item.intervalCode = cursor.getInt(1);
                    item.scaleCode = cursor.getInt(2);
                    // Column 3 (name) is read into item.name and the result is stored as
                    // noteCount. Column 4 of the query is note_count.
                    item.noteCount = CursorHelper.readStringAndInt(cursor, 3, item.name, true, 4);
                    item.selected = cursor.getInt(5) > 0;
                    index++;
                }
                cursor.close();
                return;
            }
            if (mode == 1) {
                // Scales of the same mode as the edited scale
                ComposerDatabase db = ComposerDatabase.getInstance(context);
                ScaleItem edited = dialog.editedScale;
                SelectionState selection = dialog.selection;
                // With a null edited scale the method returns with the list unchanged.
                if (edited != null) {
                    if (db.database == null) {
                        db.database = db.getWritableDatabase();
                    }
                    TextBuffer query = new TextBuffer(100);
                    query.writeString("SELECT distinct scale_name.mode_code FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code WHERE scale_name.id = '",
                            false);
                    NoteNames.format(edited.id, true);
                    query.writeChars(NoteNames.chars, 0, NoteNames.length, false);
                    query.writeString("';", false);
                    // First query: the mode_code of the edited scale's row. A missing row or a
                    // null cursor yields mode 0.
                    Cursor modeCursor = db.database.rawQueryWithFactory(null, query.toString(), null, null, null);
                    int modeCode;
                    if (modeCursor != null) {
                        modeCode = modeCursor.moveToFirst() ? modeCursor.getInt(0) : 0;
                        modeCursor.close();
                    } else {
                        modeCode = 0;
                    }
                    // Second query: main-name scales with that mode_code, one per interval_code,
                    // in mode_order.
                    if (AppSettings.instance.language == 0) {
                        query.writeStrings(true,
                                "SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameEN, scale.note_count, scale_name.selected FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code WHERE main_name = 1 and mode_code = ",
                                String.valueOf(modeCode), " group by scale_name.interval_code order by mode_order;");
                    } else {
                        query.writeStrings(true,
                                "SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameES, scale.note_count, scale_name.selected  FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code WHERE main_name = 1 and mode_code = ",
                                String.valueOf(modeCode), " group by scale_name.interval_code order by mode_order;");
                    }
                    Cursor cursor = db.database.rawQueryWithFactory(null, query.toString(), null, null, null);
                    list.size = 0;
                    list.ensureCapacity(cursor.getCount());
                    selection.selectedPosition = -1;
                    int index = 0;
                    while (cursor.moveToNext()) {
                        Object[] elements = list.elements;
                        int size = list.size;
                        if (elements[size] == null) {
                            elements[size] = new ScaleItem();
                        }
                        ScaleItem item = (ScaleItem) list.elements[list.size++];
                        if (item == null) {
                            return;
                        }
                        if ((item.id = cursor.getInt(0)) == selection.selectedId) {
                            selection.selectedPosition = index;
                        }
                        index++;
                        item.intervalCode = cursor.getInt(1);
                        item.scaleCode = cursor.getInt(2);
                        item.noteCount = CursorHelper.readStringAndInt(cursor, 3, item.name, true, 4);
                        item.selected = cursor.getInt(5) > 0;
                    }
                    cursor.close();
                    return;
                }
            } else if (mode == 2) {
                // Names of the edited scale's pitch set, mirrored by remapBits
                ComposerDatabase db = ComposerDatabase.getInstance(context);
                ScaleItem edited = dialog.editedScale;
                SelectionState selection = dialog.selection;
                if (edited != null) {
                    if (db.database == null) {
                        db.database = db.getWritableDatabase();
                    }
                    // The query runs only when bit 0 of the remapped code is set. Otherwise the
                    // list stays empty because size was already set to 0.
                    int scaleCode = ScaleTables.remapBits(edited.scaleCode);
                    TextBuffer query = new TextBuffer(100);
                    list.size = 0;
                    // At most one row is added, so capacity 1 is enough.
                    list.ensureCapacity(1);
                    if ((scaleCode & 1) != 0) {
                        query.writeString(AppSettings.instance.language == 0
                                ? "SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameEN, scale.note_count, scale_name.selected FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code WHERE scale.scale_code = '"
                                : "SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameES, scale.note_count, scale_name.selected FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code WHERE scale.scale_code = '",
                                false);
                        NoteNames.format(scaleCode, true);
                        query.writeChars(NoteNames.chars, 0, NoteNames.length, false);
                        query.writeString("' ORDER BY scale_name.main_name DESC, scale_name.usage DESC , scale_name.has_name DESC; ",
                                false);
                        Cursor cursor = db.database.rawQueryWithFactory(null, query.toString(), null, null, null);
                        selection.selectedPosition = -1;
                        // No matching scale leaves the list empty.
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            return;
                        }
                        Object[] elements = list.elements;
                        int size = list.size;
                        if (elements[size] == null) {
                            elements[size] = new ScaleItem();
                        }
                        // Only the first row is kept. The ORDER BY puts the main name, then higher
                        // usage, then named rows first.
                        ScaleItem item = (ScaleItem) list.elements[list.size++];
                        if (item != null) {
                            if ((item.id = cursor.getInt(0)) == selection.selectedId) {
                                selection.selectedPosition = 0;
                            }
                            item.intervalCode = cursor.getInt(1);
                            item.scaleCode = cursor.getInt(2);
                            item.noteCount = CursorHelper.readStringAndInt(cursor, 3, item.name, true, 4);
                            item.selected = cursor.getInt(5) > 0;
                            cursor.close();
                        }
                    }
                }
            } else if (mode == 3) {
                // Seven-note scales sharing the edited scale's third and fifth
                ComposerDatabase db = ComposerDatabase.getInstance(context);
                ScaleItem edited = dialog.editedScale;
                SelectionState selection = dialog.selection;
                if (edited != null) {
                    if (db.database == null) {
                        db.database = db.getWritableDatabase();
                    }
                    // Picks the required bit from the edited code in the order 0x10, 8, 0x20, 4,
                    // so that required bit = 1 << third. It also sets bits that must be clear. If
                    // none of the four bits is set, the list is emptied.
                    int editedCode = edited.scaleCode;
                    int requiredBit;
                    int third;
                    int excludedBits;
                    if ((editedCode & 0x10) != 0) {
                        requiredBit = 16;
                        third = 4;
                        excludedBits = 8;
                    } else if ((editedCode & 8) != 0) {
                        third = 3;
                        excludedBits = 16;
                        requiredBit = 8;
                    } else if ((editedCode & 0x20) != 0) {
                        excludedBits = 24;
                        third = 5;
                        requiredBit = 32;
                    } else {
                        if ((editedCode & 4) == 0) {
                            list.size = 0;
                            return;
                        }
                        excludedBits = 56;
                        third = 2;
                        requiredBit = 4;
                    }
                    // Example: edited bit 0x10 gives requiredBits 0x91 (bits 0, 4, 7) and
                    // excludedBits 8 (bit 3).
                    int requiredBits = requiredBit | 1 | 0x80;
                    TextBuffer query = new TextBuffer(100);
                    if (AppSettings.instance.language == 0) {
                        query.writeStrings(true,
                                "SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameEN, scale.note_count, scale_name.selected\n  FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code WHERE scale_name.main_name = 1 and scale.note_count = 7 ORDER BY scale_name.nameEN ASC, scale_name.usage DESC;");
                    } else {
                        query.writeStrings(true,
                                "SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameES, scale.note_count, scale_name.selected\n  FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code WHERE scale_name.main_name = 1 and scale.note_count = 7 ORDER BY scale_name.nameES ASC, scale_name.usage DESC;");
                    }
                    Cursor cursor = db.database.rawQueryWithFactory(null, query.toString(), null, null, null);
                    list.size = 0;
                    list.ensureCapacity(cursor.getCount());
                    selection.selectedPosition = -1;
                    int index = 0;
                    int bit = 0;
                    while (cursor.moveToNext()) {
                        int scaleCode = cursor.getInt(2);
                        // Rows are filtered in Java: all required bits set and no excluded bit
                        // set.
                        if ((scaleCode & requiredBits) == requiredBits && (scaleCode & excludedBits) == 0) {
                            int degreeCount = 0;
                            // Collects the set bit indices below 8 in ascending order into the
                            // shared pitchClassValues array. Example: bits 0, 2, 4, 5, 7 give 0,
                            // 2, 4, 5, 7.
                            for (; bit < 8; bit++) {
                                if ((1 << bit & scaleCode) != 0) {
                                    settings.symbolLibrary.pitchClassValues[degreeCount] = bit;
                                    degreeCount++;
                                }
                            }
                            // At least five indices are needed so that degrees[4] exists.
                            if (degreeCount > 4) {
                                int[] degrees = settings.symbolLibrary.pitchClassValues;
                                // Keeps the row when its third index equals third and its fifth
                                // equals 7. In the example, degrees[2] is 4 and degrees[4] is 7,
                                // so it matches third 4.
                                if (third == degrees[2] && 7 == degrees[4]) {
                                    Object[] elements = list.elements;
                                    int size = list.size;
                                    if (elements[size] == null) {
                                        elements[size] = new ScaleItem();
                                    }
                                    ScaleItem item = (ScaleItem) list.elements[list.size++];
                                    if (item == null) {
                                        return;
                                    }
                                    if ((item.id = cursor.getInt(0)) == selection.selectedId) {
                                        selection.selectedPosition = index;
                                    }
                                    index++;
                                    item.intervalCode = cursor.getInt(1);
                                    item.scaleCode = scaleCode;
                                    item.noteCount = CursorHelper.readStringAndInt(cursor, 3, item.name, true, 4);
                                    item.selected = cursor.getInt(5) > 0;
                                    // bit is declared outside the loop, so it must be reset before
                                    // the next row. Both exits from a row do this.
                                    bit = 0;
                                    continue;
                                }
                            }
                        }
                        bit = 0;
                    }
                    cursor.close();
                }
            }
        }
    }
}
