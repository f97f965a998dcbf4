/*
 * Shows the instruments and the tunings for the selected instrument, and lets the user choose,
 * edit or create a tuning. onCreate inflates the views, then submits a task. Its execute gets or
 * creates the shared TuningSettings, copies the selections in from ChartSettings and wires the
 * buttons. Its run builds both list adapters and may reopen the pitch-wheel dialog. Editing and
 * creating both launch TuningNewActivity through resultLauncher, whose OK result selects the
 * tuning and refreshes the list. The OK button copies the selections back to ChartSettings before
 * finishing.
 */
package com.mivatia.pocketcomposer.activity.tuning;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.IconButton;

import app.chart2.ChartSettings;
import app.dialog.PitchWheelDialog;
import threads.Task;
import app.tuning.InstrumentModel;
import app.tuning.TuningModel;
import app.tuning.TuningSettings;
import app.tuning.TuningState;
import app.ui2.MainActivity2;

public class TuningActivity extends MainActivity2
  implements InstrumentListAdapter.InstrumentSelectListener,
  TuningListAdapter.TuningActionListener,
  AudioManager.OnAudioFocusChangeListener
{
  /**
   * Shared TuningSettings.instance, assigned in the task's execute and null until then.
   */
  public TuningSettings tuningSession;
  public PitchWheelDialog dialog;
  public IconButton okButton;
  public IconButton closeButton;
  public IconButton newTuningButton;
  public RecyclerView tuningList;
  public RecyclerView instrumentList;
  public TuningListAdapter tuningAdapter;
  public InstrumentListAdapter instrumentAdapter;
  /**
   * androidx requires registration before the activity starts, so the launcher is created at field
   * initialisation. On RESULT_OK the tuning slot takes tuningState.instrumentId, which
   * onEditRequested fills from item.tuningId and onClick sets to -1.
   */
  public ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
    new ActivityResultContracts.StartActivityForResult(),
    new ActivityResultCallback<ActivityResult>() {
      @Override
      public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
          tuningSession.tuningSlot.selectedId = tuningSession.tuningState.instrumentId;
          tuningAdapter.registerRefresh();
        }
      }
    });

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Audio focus changes are passed straight to AudioEngine.
    AudioEngine.onAudioFocusChange(focusChange);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tuning);

    tuningList = (RecyclerView) findViewById(R.id.tuning_list);
    instrumentList = (RecyclerView) findViewById(R.id.instrument_list);
    newTuningButton = (IconButton) findViewById(R.id.new_tuning);

    okButton = ((IconButton) findViewById(R.id.ok_button));
    closeButton = ((IconButton) findViewById(R.id.close));
    optionMenuButton = (IconButton) findViewById(R.id.option_menu);
    optionMenuButton.setOnClickListener(this);
    setupOptionMenu();

    // Postpone and run in parallel
    AppConfig.getInstance().taskRunner.submitOrPost(new Task() {
      @Override
      public void execute(Task task) {
        // Created lazily and then reused by later instances of this activity.
        if (TuningSettings.instance == null) {
          TuningSettings.instance = new TuningSettings(TuningActivity.this);
        }
        tuningSession = TuningSettings.instance;
        // Take over the selections stored in the chart settings
        ChartSettings chartSettings = ChartSettings.instance;
        if (chartSettings != null) {
          // chordRange maps to stringSpacing and noteRange to tuningSlot; the OK branch of onClick
          // writes them back the same way.
          tuningSession.stringSpacing.selectedId = chartSettings.chordRange.selectedId;
          tuningSession.stringSpacing.selectedPosition = chartSettings.chordRange.selectedPosition;
          tuningSession.tuningSlot.selectedId = chartSettings.noteRange.selectedId;
          tuningSession.tuningSlot.selectedPosition = chartSettings.noteRange.selectedPosition;
        }

        // The buttons get listeners only after tuningSession is set, so onClick never sees it null
        // for these three buttons.
        okButton.setOnClickListener(TuningActivity.this);
        closeButton.setOnClickListener(TuningActivity.this);
        newTuningButton.setOnClickListener(TuningActivity.this);
      }

      @Override
      public void run() {
        // The adapters need tuningSession from execute. Until this runs, tuningAdapter,
        // instrumentAdapter and dialog stay null.
        tuningAdapter = new TuningListAdapter(
          TuningActivity.this, tuningList, tuningSession);
        tuningList.setAdapter(tuningAdapter);
        tuningList.setLayoutManager(new LinearLayoutManager(
          TuningActivity.this, LinearLayoutManager.VERTICAL, false));
        tuningAdapter.registerRefresh();

        instrumentAdapter = new InstrumentListAdapter(
          TuningActivity.this, instrumentList, tuningSession);
        instrumentList.setAdapter(instrumentAdapter);
        instrumentList.setHasFixedSize(true);
        instrumentList.setLayoutManager(new LinearLayoutManager(
          TuningActivity.this, LinearLayoutManager.HORIZONTAL, false));
        instrumentAdapter.registerRefresh();

        dialog = new PitchWheelDialog(TuningActivity.this);
        // Show pitch-wheel, if necessary
        if (tuningSession.pitchWheelHeight == 4) {
          dialog.showForMode(tuningAdapter,
            1, tuningSession.pitchWheelLabel,
            tuningSession.maxPitch,
            tuningSession.pitchWheelWidth, false,
            tuningSession.pitchWheelHeight);
        }
      }
    }, true);

    // The toolbar is set up at once, without waiting for the task.
    setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(false);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // A showing dialog is dismissed but keeps pitchWheelHeight, so it reopens on the next
    // creation. Otherwise the value is cleared.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    } else if (tuningSession != null) {
      tuningSession.pitchWheelHeight = 0;
    }
  }

  @Override
  public void onInstrumentSelected(InstrumentModel item) {
    // Picking an instrument refreshes the tuning list for it.
    tuningAdapter.registerRefresh();
  }

  @Override
  public void onTuningSelected(TuningModel item) {
  }

  @Override
  public void onEditRequested(TuningModel item) {
    // Edit item
    TuningState state = tuningSession.tuningState;
    // The fields map across as written: name goes to tuning, tuning to instrumentName, tuningId to
    // instrumentId, and instrumentId to id.
    state.tuning.writeBuffer(item.name, true);
    state.instrumentName.writeBuffer(item.tuning, true);
    state.instrumentId = item.tuningId;
    state.id = item.instrumentId;
    state.stringLength = item.stringLength;
    state.stringSpaceFirst = item.stringSpaceFirst;
    state.stringSpaceLast = item.stringSpaceLast;
    state.custom = item.custom;
    state.shortString = item.shortString;

    // If an instrument is selected, its name and instrumentId replace the values set above.
    InstrumentModel instrumentModel = (InstrumentModel)
      instrumentAdapter.getItem(tuningSession.stringSpacing.selectedPosition);
    if (instrumentModel != null) {
      tuningSession.tuningState.name.writeBuffer(
        instrumentModel.name, true);
      tuningSession.tuningState.id = instrumentModel.instrumentId;
    }

    Intent intent = new Intent(this, TuningNewActivity.class);
    // SINGLE_TOP with CLEAR_TOP reuses an existing TuningNewActivity on the task and clears any
    // activities above it.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    resultLauncher.launch(intent, null);
  }

  @Override
  public void onClose() {
    final int instrumentIndex = tuningSession.stringSpacing.selectedPosition;
    // -1 means no instrument is selected, and no scrolling happens.
    if (instrumentIndex > -1) {
      final LinearLayoutManager lLayout = (LinearLayoutManager)
        instrumentList.getLayoutManager();
      if (lLayout != null) {
        final int firstVisible = lLayout.findFirstCompletelyVisibleItemPosition();
        final int lastVisible = lLayout.findLastCompletelyVisibleItemPosition();
        // The list scrolls only when the selection is not completely visible. If no item is
        // completely visible, both positions are -1, so any valid index scrolls.
        if (instrumentIndex < firstVisible || instrumentIndex > lastVisible) {
          lLayout.scrollToPositionWithOffset(instrumentIndex, 0); // Keep selected instrument visible
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.new_tuning) { // Create new tuning
      tuningSession.pitchWheelHeight = 0;
      // A new tuning starts with instrumentId -1 and custom set, and takes the selected
      // instrument's name and id.
      tuningSession.tuningState.instrumentId = -1;
      tuningSession.tuningState.custom = true;

      InstrumentModel instrumentModel = (InstrumentModel)
        instrumentAdapter.getItem(tuningSession.stringSpacing.selectedPosition);
      if (instrumentModel != null) {
        tuningSession.tuningState.name.writeBuffer(
          instrumentModel.name, true);
        tuningSession.tuningState.id = instrumentModel.instrumentId;
      }

      Intent intent = new Intent(this, TuningNewActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
      resultLauncher.launch(intent, null);
    } else if (id == R.id.ok_button) {
      // The result carries extra "m_code" with value 36 for the caller.
      setResult(RESULT_OK, new Intent().putExtra("m_code", 36));
      // Store the selections in the chart settings
      ChartSettings chartSettings = ChartSettings.instance;
      if (chartSettings != null) {
        chartSettings.chordRange.selectedId = tuningSession.stringSpacing.selectedId;
        chartSettings.chordRange.selectedPosition = tuningSession.stringSpacing.selectedPosition;
        chartSettings.noteRange.selectedId = tuningSession.tuningSlot.selectedId;
        chartSettings.noteRange.selectedPosition = tuningSession.tuningSlot.selectedPosition;
      }
    } else if (id == R.id.close) {
      // Nothing todo
    } else {
      // Other views go to the superclass and return before finish(). Each of the three handled
      // buttons reaches finish(), new_tuning included after launching.
      super.onClick(v); return;
    }
    finish();
  }
}
