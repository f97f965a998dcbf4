/*
 * Lets the user choose a hand configuration and a bass location from two horizontal lists, showing
 * each choice at once on the stringed view. The choices live in the shared ChordParams.instance,
 * which a fresh start fills from ChartSettings.instance (minFret and fretsUsed). OK writes them
 * back and returns RESULT_OK, while close finishes without writing. View setup runs as a Task
 * handed to the app's task runner. Its execute step assigns stringedView and the lists, which run
 * then uses.
 */
package com.mivatia.pocketcomposer.activity.StringedPosition;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.chart.ChartT;
import app.chart2.ChartSettings;
import ui.view.ChordParams;
import tables.BitTables;
import threads.Task;
import app.ui2.MainActivity2;
import listmodel.ListAdapter;
import listmodel.ListItem;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.instrument.stringed.StringedView;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import com.mivatia.pocketcomposer.widget.instrument.stringed.IntMaskArray;

import java.util.Objects;

/**
 * Lets the user pick the hand configuration and bass location shown on the stringed view.
 */
public class StringedPositionActivity extends MainActivity2
		implements ListViewBase.ListViewListener {

	public StringedView stringedView;
	public ChartT positionHelper;
	public HorizontalListView handConfigList, bassLocationList;

	public ChordParams positionState;
	public IconButton closeButton, okButton;

	public StringedPositionActivity() {
		this.positionHelper = new ChartT();
	}

	@Override
	public void onItemSelected(ListViewBase list, ListAdapter adapter, ListItem item, int posx) {
		// Only the two lists get this listener here, so any other id is the bass location list.
		if (list.getId() == R.id.hand_configuration_list) {
			positionState.handConfiguration = posx;
			stringedView.setHandConfiguration(posx);
		} else {
			positionState.bassLocation = posx;
			stringedView.setBassLocation(posx);
		}
		// Both values can change the view's size as well as its drawing, so it is laid out and
		// redrawn.
		stringedView.requestLayout();
		stringedView.postInvalidateOnAnimation();
	}

	@Override
	public void onItemLongPress(ListViewBase hlv, ListAdapter adapter, ListItem item, int posx) {
	}

	@Override
	public void onItemClick(ListViewBase hlv, ListAdapter adapter, ListItem item, int posx) {
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.close) {
			// Choices already written into the shared ChordParams.instance stay there, but
			// ChartSettings keeps its old values.
			finish();
		} else if (id == R.id.ok) {
			// Worked case: picking hand configuration 5 makes minFret 5 here, and a later fresh
			// start reads 5 back from it.
			ChordParams params = positionState;
			Objects.requireNonNull(params);
			ChartSettings settings = ChartSettings.instance;
			if (settings != null) {
				settings.minFret = params.handConfiguration;
				settings.fretsUsed = params.bassLocation;
			}
			setResult(RESULT_OK, new Intent().putExtra("m_code", 40));
			finish();
		} else
			super.onClick(v);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_stringed_position);

		closeButton = findViewById(R.id.close);
		okButton = findViewById(R.id.ok);

		this.optionMenuButton = findViewById(R.id.option_menu);
		optionMenuButton.setOnClickListener(this);
		setupOptionMenu();

		final Bundle state = savedInstanceState;
		Task view = new Task() {

			@Override
			public void run() {

				// This reads stringedView, which is assigned only in execute, so execute must have
				// run before it.
				stringedView.resetNoteArrays();
				stringedView.requestLayout();
				StringedView sv = stringedView;
				IntMaskArray flags = sv.stringedState.noteFlags;
				Objects.requireNonNull(flags);

				// The flag array must hold at least BitTables.stringCount ints; each of those is set to
				// 1.
				for (int i = 0; i < BitTables.stringCount; i++) {
					((int[]) flags.bits)[i] = 1;
				}
				sv.postInvalidateOnAnimation();
			}

			@Override
			public void execute(Task task) {

				// The shared instance is created on first use and reused afterwards, so choices
				// carry over between visits.
				if (ChordParams.instance == null)
					ChordParams.instance = new ChordParams(1);
				positionState = ChordParams.instance;
				ChartSettings settings = ChartSettings.instance;
				// On a fresh start, the stored choices are replaced by the current chart settings;
				// after a recreation, the instance keeps the values it already holds.
				if (savedInstanceState == null) {
					Objects.requireNonNull(positionState);
					if (settings != null) {
						positionState.handConfiguration = settings.minFret;
						positionState.bassLocation = settings.fretsUsed;
					}
				}

				// The OK button gets its listener only after positionState is set, so the OK
				// branch of onClick finds it assigned.
				closeButton.setOnClickListener(StringedPositionActivity.this);
				okButton.setOnClickListener(StringedPositionActivity.this);

				positionHelper.firstFret = 1;

				stringedView = findViewById(R.id.stringedView);
				stringedView.setChordInfoDisplay(1);
				stringedView.setChordVisibility(true);
				stringedView.setScaleVisibility(false);
				stringedView.setInteraction(-1);
				// The view and both lists start from the same stored indexes, so the shown
				// position matches the list selections.
				stringedView.setHandConfiguration(positionState.handConfiguration);
				stringedView.setBassLocation(positionState.bassLocation);

				handConfigList = findViewById(R.id.hand_configuration_list);
				handConfigList.setListViewListener(StringedPositionActivity.this);
				handConfigList.scrollTo2(positionState.handConfiguration, 1);
				bassLocationList = findViewById(R.id.bass_location_list);
				bassLocationList.setListViewListener(StringedPositionActivity.this);
				bassLocationList.scrollTo2(positionState.bassLocation, 1);
			}
		};
		AppConfig.getInstance().taskRunner.submitOrPost(view, true);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);
		}
	}

}
