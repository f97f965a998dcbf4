/*
 * Lists the tunings of the current instrument from the SQLite tuning table and lets the user
 * select, edit, delete and retune them. loadItems fills the list, reusing TuningModel objects and
 * finding the row of the selected tuning. Every row's clickable views share one click listener,
 * which finds the item through the index stored on each view. Only the selected row shows its
 * TuningView. Touching a string there opens the pitch wheel through onStringTouched, and onConfirm
 * writes the chosen note back into the tuning text, redraws the row and saves it. tuningState
 * carries values between these calls.
 */
package com.mivatia.pocketcomposer.activity.tuning;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import app.scale.CursorHelper;
import app.composer.db.ComposerDatabase;
import app.dialog.ActionDialog;
import app.dialog.PitchWheelDialog;
import app.dialog.YesNoDialog;
import app.notes.NoteNames;
import list.BaseListAdapter;
import list.ListItem;
import selection.SelectionState;
import app.ui.NoteUtils;
import threads.Task;
import app.tuning.TuningModel;
import app.tuning.TuningOptions;
import app.tuning.TuningSettings;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.instrument.stringed.TuningView;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import java.util.List;

/**
 * The adapter is both the string-touch listener of every row's TuningView and the pitch wheel's
 * callback, so both halves of a string edit arrive here and share tuningState.
 */
public class TuningListAdapter extends BaseListAdapter implements TuningView.OnStringTouchListener, PitchWheelDialog.PitchWheelCallback {
    /**
     * Implemented by the container activity.
     */
    public interface TuningActionListener {
        void onTuningSelected(TuningModel tuningModel);

        void onEditRequested(TuningModel tuningModel);

        void onClose();
    }

    /**
     * Passed to selectItem on a row click with enabled set. The payload branch of onBindViewHolder
     * redraws selection visuals only when a TuningOptions payload has enabled true.
     */
    public TuningOptions editState = new TuningOptions();
    /**
     * Scratch array reused by onConfirm. NoteUtils.parseNotes fills it from the tuning text and
     * returns the note count, one slot is replaced, and writeNotes writes that many notes back.
     */
    public int[] stepValues = new int[10];

    public static class TuningViewHolder extends RecyclerView.ViewHolder {
        public final IconButton editButton;
        public final ButtonLinearLayout contentLayout;
        public final TuningView tuningView;
        public final LabelButton nameButton;
        public final IconButton deleteButton;
        public final IconButton selectedIcon;

        /**
         * All clickable children share the adapter's itemClickListener, which tells them apart by
         * view id. The row index they act on is set later, on every bind, through setValue.
         */
        public TuningViewHolder(View view, TuningListAdapter listAdapter) {
            super(view);
            contentLayout = view.findViewById(R.id.content_layout);
            nameButton =  view.findViewById(R.id.tuning_name);
            editButton = view.findViewById(R.id.edit_tuning_icon);
            tuningView = view.findViewById(R.id.tuning_view);
            deleteButton = view.findViewById(R.id.delete_icon);
            selectedIcon = view.findViewById(R.id.selected_tuning_icon);

            editButton.setOnClickListener(listAdapter.itemClickListener);
            deleteButton.setOnClickListener(listAdapter.itemClickListener);
            contentLayout.setOnClickListener(listAdapter.itemClickListener);
            tuningView.setListener(listAdapter);
        }
    }

    /**
     * tuningSlot.selectedId is the tuning in use and selectedPosition its row, which loadItems
     * recomputes. minPitch, maxPitch and pitchWheelWidth carry the touched string's index, note
     * and octave from onStringTouched to onConfirm.
     */
    public TuningSettings tuningState;
    /**
     * Null unless the constructing context implements TuningActionListener. While it is null,
     * onClick returns at once and every click is ignored.
     */
    public TuningActionListener actionListener;

    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (actionListener == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.content_layout:
                    // The index was stored on the layout by onBindViewHolder. selectItem turns it
                    // into the model, and that model is reported to the activity only when it is
                    // non-null.
                    int index = ((ButtonLinearLayout) view).getValue();
                    editState.enabled = true;
                    TuningModel selectedTuning = (TuningModel) selectItem(editState, index, false);
                    if (selectedTuning != null && actionListener != null) {
                        actionListener.onTuningSelected(selectedTuning);
                    }
                    break;

                case R.id.edit_tuning_icon:
                    index = ((IconButton) view).getValue();
                    // The model is looked up directly, so editing does not change the selection.
                    TuningModel model = (TuningModel) items.get(index);
                    if (model != null && actionListener != null) {
                        actionListener.onEditRequested(model);
                    }

                    break;

                case R.id.delete_icon:
                    index = ((IconButton) view).getValue();
                    final TuningModel tuning = (TuningModel) items.get(index);

                    // The tuning in use cannot be deleted. The check matches by id, so it holds
                    // even when the selected tuning has no row in this list.
                    if (tuning.tuningId == tuningState.tuningSlot.selectedId) {
                        Toast.makeText(context, R.string.tuning_error_on_delete, Toast.LENGTH_SHORT).show();

                    } else {
                        Context context = TuningListAdapter.this.context;
                        Resources res = context.getResources();

                        YesNoDialog.create(context, new ActionDialog.Listener() {
                            @Override
                            public void onAccept() {
                                // nothing
                            }

                            // The delete runs from onReject and onAccept does nothing, so the
                            // dialog's reject answer is the one that removes the tuning.
                            @Override
                            public void onReject() {
                                // execute() runs the SQL on the executor and then posts the same
                                // Task to the handler, so registerRefresh() runs on the handler's
                                // thread.
                                AppConfig.getInstance().taskRunner.submit(new Task() {
                                    @Override
                                    public void execute(Task caller) {
                                        ComposerDatabase database = ComposerDatabase.getInstance(TuningListAdapter.this.context);
                                        int tuningId = tuning.tuningId;
                                        // The writable connection is opened lazily on first use
                                        // and kept on the shared ComposerDatabase instance.
                                        // saveItem and loadItems follow the same pattern.
                                        if (database.database == null) {
                                            database.database = database.getWritableDatabase();
                                        }
                                        TextBuffer query = new TextBuffer(70);
                                        query.writeString("DELETE FROM tuning WHERE id = ", true);
                                        // NoteNames fills shared static digits, so they must
                                        // be copied into the query before the next format call.
                                        // For example, tuningId 42 gives "DELETE FROM tuning WHERE
                                        // id = 42;".
                                        NoteNames.format(tuningId, true);
                                        query.writeChars(NoteNames.chars, 0, NoteNames.length, false);
                                        query.writeString(";", false);
                                        database.database.execSQL(query.toString());
                                        TuningListAdapter.this.handler.post(this);
                                    }
                                    @Override
                                    public void run() {
                                        // Reached only after execSQL has returned, so the refresh
                                        // sees the table without the deleted row.
                                        registerRefresh();
                                    }
                                });
                            }
                        }).showWithSummary(res.getString(R.string.tuning_delete), res.getString(R.string.tuning_error_delete));
                    }

                    break;
            }
        }
    };

    @Override
    public void onConfirm(int stringInfo, int note, int octave) {
        // The row under edit comes from the base adapter's selection state, not from the
        // stringInfo value passed back by the dialog.
        int index = ((SelectionState) selection.get()).selectedPosition;
        TuningModel tuningModel = (TuningModel) items.elements[index];

        int count = NoteUtils.parseNotes(tuningModel.tuning, stepValues);
        // minPitch holds the string index saved by onStringTouched. Note and octave are joined
        // into one number: note 4 and octave 2 give 4 + 12 * 3 = 40, which reverses the split in
        // onStringTouched.
        stepValues[tuningState.minPitch] = note + (12 * (octave + 1));
        NoteUtils.writeNotes(tuningModel.tuning, stepValues, count);

        // The selected row is redrawn, and then updateItem receives the changed model, whose text
        // was already rewritten in place.
        notifyItemRangeChanged(tuningState.tuningSlot.selectedPosition, 1);
        updateItem(tuningModel);
    }

    @Override
    public void onStringTouched(int index, int initIndex, int initValue) {
        // The context must be a TuningActivity, because its dialog field hosts the pitch wheel.
        // Any other context throws ClassCastException here.
        TuningActivity context = (TuningActivity) this.context;

        // The string index waits in minPitch until the dialog confirms. initValue is split into
        // note and octave: 40 gives note 40 % 12 = 4 and octave 40 / 12 - 1 = 2.
        tuningState.minPitch = initIndex;
        int note = (initValue % 12);

        tuningState.maxPitch = note;
        tuningState.pitchWheelWidth = (initValue / 12) - 1;

        context.dialog.showForMode(this, index, tuningState.pitchWheelLabel,
                note, tuningState.pitchWheelWidth, true, 4);
        tuningState.pitchWheelHeight = 4;
    }

    @Override
    public void onDataLoaded() {
        // The activity's onClose is called before the loading flag is cleared.
        actionListener.onClose();
        setLoading(false);
    }

    @Override
    public boolean areContentsTheSame(ListItem original, ListItem updated) {
        final TuningModel tuning1 = (TuningModel) original;
        final TuningModel tuning2 = (TuningModel) updated;

        return false;
    }

    @Override
    public void saveItem(ListItem listItem) {
        TuningModel tuning = (TuningModel) listItem;
        ComposerDatabase database = ComposerDatabase.getInstance(context);
        if (database.database == null) {
            database.database = database.getWritableDatabase();
        }
        try {
            database.database.beginTransaction();
            SQLiteStatement statement = database.database.compileStatement("UPDATE tuning\n SET value = ?,  string_length_mm = ?, string_space_f_mm = ?, string_space_l_mm = ?,  custom = ?, banjo_drone = ? WHERE id = ?");
            statement.bindString(1, tuning.tuning.toString());
            statement.bindLong(2, tuning.stringLength);
            statement.bindDouble(3, tuning.stringSpaceFirst);
            statement.bindDouble(4, tuning.stringSpaceLast);
            statement.bindLong(5, tuning.custom ? 1L : 0L);
            statement.bindLong(6, !tuning.shortString ? 0L : 1L);
            statement.bindLong(7, tuning.tuningId);
            statement.executeUpdateDelete();
            database.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.database.endTransaction();
        }
    }

    @Override
    public void loadItems(GrowableList out) {
        ComposerDatabase database = ComposerDatabase.getInstance(context);
        TuningSettings state = this.tuningState;
        if (database.database == null) {
            database.database = database.getWritableDatabase();
        }
        TextBuffer query = new TextBuffer(140);
        query.writeString("SELECT id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone FROM tuning where inst_id = ",
                true);
        NoteNames.format(state.stringSpacing.selectedId, true);
        query.writeChars(NoteNames.chars, 0, NoteNames.length, false);
        query.writeString(" order by name;", false);
        Cursor cursor = database.database.rawQueryWithFactory(null, query.toString(), null, null, null);
        if (cursor != null) {
            // size is reset before ensureCapacity, so old models stay in the array for reuse while
            // the list counts as empty. A null cursor leaves out and selectedPosition as they
            // were.
            out.size = 0;
            out.ensureCapacity(cursor.getCount());
            // selectedPosition stays -1 when the selected tuning is not among this instrument's rows.
            state.tuningSlot.selectedPosition = -1;
            int position = 0;
            while (cursor.moveToNext()) {
                Object[] elements = out.elements;
                int size = out.size;
                if (elements[size] == null) {
                    elements[size] = new TuningModel();
                }
                TuningModel tuning = (TuningModel) out.elements[out.size++];
                if (tuning == null) {
                    return;
                }
                int tuningId = tuning.tuningId = cursor.getInt(0);
                SelectionState slot = state.tuningSlot;
                if (tuningId == slot.selectedId) {
                    slot.selectedPosition = position;
                }
                position++;
                // Reads a text column into the buffer and returns the int of the following column.
                tuning.instrumentId = CursorHelper.readStringAndInt(cursor, 1, tuning.name, true, 2);
                tuning.stringLength = CursorHelper.readStringAndInt(cursor, 3, tuning.tuning, true, 4);
                tuning.stringSpaceFirst = cursor.getFloat(5);
                tuning.stringSpaceLast = cursor.getFloat(6);
                // A flag is true only for a stored 1. Any other value reads as false.
                tuning.custom = cursor.getShort(7) == 1;
                tuning.shortString = cursor.getShort(8) == 1;
            }
            cursor.close();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        final TuningViewHolder item = (TuningViewHolder) holder;
        final TuningModel element = (TuningModel) items.elements[index];

        item.contentLayout.setValue(index);
        item.editButton.setValue(index);
        item.deleteButton.setValue(index);
        item.nameButton.setContent(element.tuning, element.name, index, true);

        int tuningId = element.tuningId;

        if (tuningId == tuningState.tuningSlot.selectedId) {
            item.contentLayout.setSelected(true);
            item.tuningView.setVisibility(View.VISIBLE);
            item.tuningView.setTuning(element);
            item.selectedIcon.setVisibility(View.VISIBLE);

        } else {
            item.contentLayout.setSelected(false);
            item.tuningView.setVisibility(View.GONE);
            item.selectedIcon.setVisibility(View.GONE);
        }
        item.tuningView.setValue(index);

        item.deleteButton.setVisibility(element.custom ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        TuningViewHolder item = (TuningViewHolder) holder;
        if (payloads.isEmpty()) {
            onBindViewHolder(item, position);

        } else {
            TuningOptions state = (TuningOptions) payloads.get(0);
            TuningModel tuning = (TuningModel) items.elements[position];

            if (state.enabled) {
                if (tuning.tuningId == tuningState.tuningSlot.selectedId) {
                    item.contentLayout.setSelected(true);
                    item.tuningView.setVisibility(View.VISIBLE);
                    item.selectedIcon.setVisibility(View.VISIBLE);
                    item.tuningView.setTuning(tuning);
                } else {
                    item.contentLayout.setSelected(false);
                    item.tuningView.setVisibility(View.GONE);
                    item.selectedIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.tuning_recycler_item, parent, false);

        return new TuningViewHolder(view, this);
    }

    /**
     * tuningSlot is handed to the base adapter as its selection slot. It is the same object read
     * through tuningState in onClick, loadItems and binding.
     */
    public TuningListAdapter(Context context, RecyclerView list, TuningSettings state) {
        super(context, list, state.tuningSlot, 12);

        if (context instanceof TuningActionListener) {
            actionListener = (TuningActionListener) context;
        }
        this.tuningState = state;
    }
}
