/*
 * Lets the user edit a chord filter made of a slider range and a per-row bitmask, previewing it on
 * a stringed-instrument view. The working state is an IntTriple kept in the static
 * ObjectPairHolder.j, so it outlives a recreated activity. It is seeded from
 * ChartSettings.instance.chordFilter only on first creation. Every slider release or list click
 * writes into it, passes it to BitTables.setOffsets and redraws the view. OK copies it back into
 * the chord filter and returns result code 36, while close finishes without copying it.
 */
package com.mivatia.pocketcomposer.activity.capo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.model.ObjectPairHolder;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.instrument.stringed.StringedView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.slider.RangeSliderView;

import app.chart2.ChartSettings;
import androidx.appcompat.app.ActionBar;
import app.composer.db.ComposerDatabase;
import tables.BitTables;
import listmodel.ListAdapter;
import listmodel.ListItem;
import app.main.AppSettings;
import app.model.IntTriple;
import threads.Task;
import app.tuning.TuningModel;
import app.ui2.MainActivity2;

public class CapoActivity extends MainActivity2 implements RangeSliderView.RangeSliderChangeListener, ListViewBase.ListViewListener {
    public RangeSliderView noteRangeView;
    public IconButton closeButton;
    public IconButton okButton;
    public StringedView stringedView;

    /**
     * Same object as ObjectPairHolder.j. Its i field is cast to an IntTriple: first and second
     * hold the slider's left and right values, and third holds one bit per list row.
     */
    public ObjectPairHolder stateHolder;
    /**
     * One row per bit of the state's third field; the row index is the bit position used by the
     * click and select handlers.
     */
    public ListViewBase partialCapoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capo);
        noteRangeView = findViewById(R.id.note_range);
        closeButton = findViewById(R.id.close);
        okButton = findViewById(R.id.ok);
        optionMenuButton = findViewById(R.id.option_menu);
        optionMenuButton.setOnClickListener(this);
        setupOptionMenu();
        // execute does the setup below. run only asks stringedView for a new layout after execute
        // has changed its arrays, bass location and hand configuration.
        AppConfig.getInstance().taskRunner.submitOrPost(new Task() {
            @Override
            public void execute(Task task) {
                // The holder is created only when ObjectPairHolder.j is null, so an existing one is reused.
                // With a saved instance state it is not reseeded, which keeps edits made before
                // recreation.
                if (ObjectPairHolder.j == null) {
                    ObjectPairHolder.j = new ObjectPairHolder(5);
                }
                stateHolder = ObjectPairHolder.j;
                if (savedInstanceState == null) {
                    // Start from the stored chord filter.
                    IntTriple state = (IntTriple) stateHolder.i;
                    IntTriple chordFilter = ChartSettings.instance.chordFilter;
                    state.first = chordFilter.first;
                    state.second = chordFilter.second;
                    state.third = chordFilter.third;
                }
                // The slider's values are set directly, so its thumb positions are recomputed from
                // them before it is redrawn.
                noteRangeView.leftValue = ((IntTriple) stateHolder.i).first;
                noteRangeView.rightValue = ((IntTriple) stateHolder.i).second;
                noteRangeView.updatePositionsFromValues();
                noteRangeView.updateValue();
                noteRangeView.invalidate();
                noteRangeView.setRangeSliderChangeListener(CapoActivity.this);
                closeButton.setOnClickListener(CapoActivity.this);
                okButton.setOnClickListener(CapoActivity.this);
                stringedView = findViewById(R.id.stringedView);
                partialCapoList = findViewById(R.id.partial_capo_bits);
                partialCapoList.setListViewListener(CapoActivity.this);

                ChartSettings settings = ChartSettings.instance;
                TuningModel tuning = new TuningModel();
                // The symbol library fills the new TuningModel for the selected note range; that
                // tuning then goes into BitTables and decides whether stringedView gets a drone
                // string.
                AppSettings.instance.symbolLibrary.load(ComposerDatabase.getInstance(CapoActivity.this), tuning, settings.noteRange.selectedId);
                BitTables.setTuning(tuning);
                stringedView.resetNoteArrays();
                stringedView.setBassLocation(settings.fretsUsed);
                stringedView.setHandConfiguration(settings.minFret);
                stringedView.setBanjoDrone(tuning.shortString ? 5 : -1);
                // Offsets are pushed only after the tuning is set, so the first draw already shows
                // the current filter.
                BitTables.setOffsets((IntTriple) stateHolder.i);
                // Rows 9 down to 0. Rows at or above BitTables.stringCount get mode 2. Lower rows
                // get 1 when their bit in third is set, otherwise 0. For example, with third =
                // 0b101 and visibleFrom = 6, rows 0 and 2 get 1, rows 1 and 3 to 5 get 0, and rows
                // 6 to 9 get 2.
                for (int i = 9; i >= 0; i--) {
                    if (i >= BitTables.stringCount)
                        partialCapoList.scrollTo2(i, 2);
                    else {
                        if ((((IntTriple) stateHolder.i).third & (1 << i)) != 0)
                            partialCapoList.scrollTo2(i, 1);
                        else
                            partialCapoList.scrollTo2(i, 0);
                    }
                }
            }

            @Override
            public void run() {
                stringedView.requestLayout();
            }
        }, true);

        setSupportActionBar(findViewById(R.id.toolbar));
        // Hide the title in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Values seen while the thumb is still moving are ignored; the state changes only when the
     * drag finishes.
     */
    @Override
    public void onRangeChanged(RangeSliderView view, int leftValue, int rightValue) {

    }

    @Override
    public void onRangeChangeFinished(RangeSliderView view, int leftValue, int rightValue) {
        ((IntTriple) stateHolder.i).first = leftValue;
        ((IntTriple) stateHolder.i).second = rightValue;
        // Every change to the state is followed by setOffsets and a redraw, so the view and
        // BitTables stay in step with it.
        BitTables.setOffsets((IntTriple) stateHolder.i);
        stringedView.postInvalidateOnAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This case has no break and falls into the close case, so the activity finishes once
            // the result is set.
            case R.id.ok:
                IntTriple chordFilter = ChartSettings.instance.chordFilter;
                IntTriple state = (IntTriple) stateHolder.i;
                chordFilter.first = state.first;
                chordFilter.second = state.second;
                chordFilter.third = state.third;
                setResult(RESULT_OK, new Intent().putExtra("m_code", 36));
            case R.id.close:
                finish();
                break;
            // Other clicks, including the option menu button registered in onCreate, go to the
            // superclass.
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onItemLongPress(ListViewBase list, ListAdapter adapter, ListItem item, int index) {

    }

    /**
     * Clears bit index in third; for example, index 2 turns 0b111 into 0b011.
     */
    @Override
    public void onItemClick(ListViewBase list, ListAdapter adapter, ListItem item, int index) {
        ((IntTriple) stateHolder.i).third = ((IntTriple) stateHolder.i).third & ~(1 << index);
        BitTables.setOffsets((IntTriple) stateHolder.i);
        stringedView.postInvalidateOnAnimation();
    }

    /**
     * Sets bit index in third; for example, index 1 turns 0b001 into 0b011.
     */
    @Override
    public void onItemSelected(ListViewBase list, ListAdapter adapter, ListItem item, int index) {
        ((IntTriple) stateHolder.i).third = ((IntTriple) stateHolder.i).third | (1 << index);
        BitTables.setOffsets((IntTriple) stateHolder.i);
        stringedView.postInvalidateOnAnimation();
    }
}
