/*
 * Screen for creating a new tuning or editing an existing one, driven by the shared
 * TuningSettings.instance and its nested TuningState. onCreate fills the views either with
 * defaults or with the stored tuning. String count, per-string pitches picked on a pitch wheel
 * dialog, half-step transposition, scale length, string spacing and the short drone switch all
 * write straight into that shared state. Pressing OK inserts or updates a row in the tuning table
 * through a task submitted to the app's task runner. The TuningSettings fields minPitch, maxPitch,
 * pitchWheelWidth and pitchWheelOffset carry the touched string, its note, its octave and a
 * dialog-open flag between onStringTouched, onConfirm, onStop and a later onCreate.
 */
package com.mivatia.pocketcomposer.activity.tuning;

import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.ui2.MainActivity2;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.instrument.stringed.TuningView;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.slider.SliderView;

import app.composer.db.ComposerDatabase;

import app.dialog.PitchWheelDialog;

import listmodel.ListAdapter;
import listmodel.ListItem;

import java.util.Locale;

import app.tuning.TuningSettings;
import app.tuning.TuningState;

import app.ui.NoteUtils;

import threads.Task;

public class TuningNewActivity extends MainActivity2 implements PitchWheelDialog.PitchWheelCallback, ListViewBase.ListViewListener,
	TuningView.OnStringTouchListener, CompoundButton.OnCheckedChangeListener {
	public LabelButton instrumentNameButton;
	public HorizontalListView stringsList;
	public SwitchCompat shortDroneSwitch;
	public LabelButton titleButton;
	public EditText nameEdit;
	public TuningView tuningView;
	public IconButton closeButton;
	public IconButton okButton;
	public LabelButton halfStepUpButton;
	public LabelButton halfStepDownButton;
	public LabelButton scaleLengthValue;
	public SliderView scaleLengthSlider;
	public IconButton scaleLengthHelpIcon;
	public ImageView scaleLengthHelp;
	public LabelButton stringSpacingNValue;
	public SliderView stringSpacingNSlider;
	public IconButton stringSpacingNHelpIcon;
	public ImageView stringSpacingNHelp;
	public LabelButton stringSpacingBValue;
	public SliderView stringSpacingBSlider;
	public IconButton stringSpacingBHelpIcon;
	public ImageView stringSpacingBHelp;

	public PitchWheelDialog tuningDialog;
	public TuningSettings tuningState;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuning_new);

		// get views
		instrumentNameButton = (LabelButton) findViewById(R.id.instrument_name);
		titleButton = (LabelButton) findViewById(R.id.title_new_activity);
		nameEdit = (EditText) findViewById(R.id.tuning_name);
		stringsList = (HorizontalListView) findViewById(R.id.tuning_strings);
		tuningView = (TuningView) findViewById(R.id.tuning_view);
		closeButton = (IconButton) findViewById(R.id.close);
		okButton = (IconButton) findViewById(R.id.ok);
		halfStepUpButton = (LabelButton) findViewById(R.id.half_step_up);
		halfStepDownButton = (LabelButton) findViewById(R.id.half_step_down);
		shortDroneSwitch = (SwitchCompat) findViewById(R.id.short_drone_string);

		scaleLengthValue = (LabelButton) findViewById(R.id.scale_length_value);
		scaleLengthSlider = (SliderView) findViewById(R.id.scale_length_slider);
		scaleLengthHelpIcon = (IconButton) findViewById(R.id.scale_length_icon_help);
		scaleLengthHelp = (ImageView) findViewById(R.id.scale_length_help);

		stringSpacingNValue = (LabelButton) findViewById(R.id.string_spacing_n_value);
		stringSpacingNSlider = (SliderView) findViewById(R.id.string_spacing_n_slider);
		stringSpacingNHelpIcon = (IconButton) findViewById(R.id.string_spacing_n_icon_help);
		stringSpacingNHelp = (ImageView) findViewById(R.id.string_spacing_n_help);

		stringSpacingBValue = (LabelButton) findViewById(R.id.string_spacing_b_value);
		stringSpacingBSlider = (SliderView) findViewById(R.id.string_spacing_b_slider);
		stringSpacingBHelpIcon = (IconButton) findViewById(R.id.string_spacing_b_icon_help);
		stringSpacingBHelp = (ImageView) findViewById(R.id.string_spacing_b_help);

		// set up option menu icon
		optionMenuButton = (IconButton) findViewById(R.id.option_menu);
		optionMenuButton.setOnClickListener(this);
		setupOptionMenu();

		// set up toolbar
		Toolbar t = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(t);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
		}

		// set up views from the current tuning state, on this thread: a worker thread may not
		// touch the views once the window shows them
		Task setup = new Task() {

			@Override
			public void execute (Task task) {
				tuningState = TuningSettings.instance;
				instrumentNameButton.setText(tuningState.tuningState.name, true, false);

				// An instrumentId of -1 marks a tuning not yet set up, which gets the default
				// pitches for its string count; any other value loads the stored tuning into the
				// view.
				if (tuningState.tuningState.instrumentId == -1) {
					titleButton.setTextString(getResources().getString(R.string.tuning_create), true, false);
					tuningView.setDefault(tuningState.tuningState.stringCount);

					// writeNotes renders the view's pitch indexes into instrumentName, which is
					// the text saved to the value column on OK.
					NoteUtils.writeNotes(tuningState.tuningState.instrumentName, tuningView.getPitchIndexes(), tuningState.tuningState.stringCount);

					// List index 0 stands for three strings, matching onItemSelected's index + 3;
					// a six-string tuning scrolls to index 3.
					stringsList.scrollTo2(tuningState.tuningState.stringCount - 3, 1);


					// Sliders hold spacing in tenths of a unit, so the 8.5 default is set as 85
					// and the 10.5 default as 105, while scale length is used as is.
					scaleLengthValue.setTextString(String.format(Locale.US, "%d", 650), true, false);
					scaleLengthSlider.setValue(650);

					stringSpacingNValue.setTextString(String.format(Locale.US, "%.1f", 8.5f), true, false);
					stringSpacingNSlider.setValue(85);

					stringSpacingBValue.setTextString(String.format(Locale.US, "%.1f", 10.5f), true, false);
					stringSpacingBSlider.setValue(105);

					// The short drone switch is shown only when id is 0 and there are exactly 5
					// strings; in every other case it is hidden.
					if (tuningState.tuningState.id == 0 && tuningState.tuningState.stringCount == 5) {
						shortDroneSwitch.setVisibility(View.VISIBLE);
						shortDroneSwitch.setChecked(false);
						shortDroneSwitch.setOnCheckedChangeListener(TuningNewActivity.this);
					} else {
						shortDroneSwitch.setVisibility(View.GONE);
					}
				} else {
					titleButton.setTextString(getResources().getString(R.string.tuning_edit), true, false);
					tuningView.setTuning(tuningState.tuningState);

					scaleLengthValue.setTextString(String.format(Locale.US, "%d", tuningState.tuningState.stringLength), true, false);
					scaleLengthSlider.setValue(tuningState.tuningState.stringLength);

					stringSpacingNValue.setTextString(String.format(Locale.US, "%.1f", tuningState.tuningState.stringSpaceFirst), true, false);
					// Multiplying by 10 and truncating converts to slider tenths: 8.5 becomes 85,
					// but 8.49 becomes 84.
					stringSpacingNSlider.setValue((int) (tuningState.tuningState.stringSpaceFirst * 10));

					stringSpacingBValue.setTextString(String.format(Locale.US, "%.1f", tuningState.tuningState.stringSpaceLast), true, false);
					stringSpacingBSlider.setValue((int) (tuningState.tuningState.stringSpaceLast * 10));

					if (tuningState.tuningState.id == 0 && tuningState.tuningState.stringCount == 5) {
						shortDroneSwitch.setVisibility(View.VISIBLE);
						shortDroneSwitch.setChecked(tuningState.tuningState.shortString);
						shortDroneSwitch.setOnCheckedChangeListener(TuningNewActivity.this);
					} else {
						shortDroneSwitch.setVisibility(View.GONE);
					}
				}

				tuningView.setListener(TuningNewActivity.this);

				// set up listeners
				halfStepUpButton.setOnClickListener(TuningNewActivity.this);
				halfStepDownButton.setOnClickListener(TuningNewActivity.this);
				stringsList.setListViewListener(TuningNewActivity.this);
			}

			@Override
			public void run () {
				// execute has already read the -1 to choose defaults, so switching to -2 makes a
				// later onCreate, for example after recreation, load the edited state instead of
				// resetting it, while the save path still inserts because the id is below 0.
				if (tuningState.tuningState.instrumentId == -1) {
					tuningState.tuningState.instrumentId = -2;
				} else {
					// set edit text to current tuning name
					nameEdit.setText(tuningState.tuningState.tuning);
				}

				// set up listeners
				scaleLengthHelpIcon.setOnClickListener(TuningNewActivity.this);
				stringSpacingNHelpIcon.setOnClickListener(TuningNewActivity.this);
				stringSpacingBHelpIcon.setOnClickListener(TuningNewActivity.this);

				scaleLengthSlider.setSliderChangeListener(new SliderView.SliderChangeListener() {
					@Override
					public void onValueChangeFinished (SliderView view, int value) {
						tuningState.tuningState.stringLength = value;
						scaleLengthValue.setTextString(String.format(Locale.US, "%d", value), true, true);
					}
					@Override
					public void onValueChanging (SliderView view, int value) {}
				});

				stringSpacingNSlider.setSliderChangeListener(new SliderView.SliderChangeListener() {
					@Override
					public void onValueChangeFinished (SliderView view, int value) {
						// Slider tenths turn back into the stored float here: 85 becomes 8.5.
						tuningState.tuningState.stringSpaceFirst = (float) value / 10f;
						stringSpacingNValue.setTextString(String.format(Locale.US, "%.1f", tuningState.tuningState.stringSpaceFirst), true, true);
					}
					@Override
					public void onValueChanging (SliderView view, int value) {}
				});

				stringSpacingBSlider.setSliderChangeListener(new SliderView.SliderChangeListener() {
					@Override
					public void onValueChangeFinished (SliderView view, int value) {
						tuningState.tuningState.stringSpaceLast = (float) value / 10f;
						stringSpacingBValue.setTextString(String.format(Locale.US, "%.1f", tuningState.tuningState.stringSpaceLast), true, true);
					}
					@Override
					public void onValueChanging (SliderView view, int value) {}
				});

				closeButton.setOnClickListener(TuningNewActivity.this);
				okButton.setOnClickListener(TuningNewActivity.this);

				tuningDialog = new PitchWheelDialog(TuningNewActivity.this);
				// show the pitch dialog again if it was open
				if (tuningState.pitchWheelOffset == 4) {
					tuningDialog.showForMode(TuningNewActivity.this, 1, tuningState.pitchWheelLabel,
						tuningState.maxPitch, tuningState.pitchWheelWidth, false, tuningState.pitchWheelOffset);
				}
			}
		};
		// execute must run before run, because run reads tuningState, which execute assigns; both
		// calls run in order on this thread.
		setup.execute(setup);
		setup.run();
	}

	@Override
	public void onStop() {
		super.onStop();
		// dismiss dialog if active
		if (tuningDialog != null && tuningDialog.isShowing()) {
			tuningDialog.dismiss();
		} else {
			tuningState.pitchWheelOffset = 0;
		}
	}

	@Override
	public void onClick (View view) {
		int id = view.getId();
		if (id == R.id.half_step_up) {
			tuningView.transposePitches(1, tuningState.tuningState.stringCount);
			// Each half step shifts all strings by one semitone, and the note text is rebuilt so
			// the saved value matches the view.
			NoteUtils.writeNotes(tuningState.tuningState.instrumentName, tuningView.getPitchIndexes(), tuningState.tuningState.stringCount);
		} else if (id == R.id.half_step_down) {
			tuningView.transposePitches(-1, tuningState.tuningState.stringCount);
			NoteUtils.writeNotes(tuningState.tuningState.instrumentName, tuningView.getPitchIndexes(), tuningState.tuningState.stringCount);
		} else if (id == R.id.scale_length_icon_help) {
			// Only GONE switches a help image to VISIBLE; any other visibility, including
			// INVISIBLE, hides it.
			if (scaleLengthHelp.getVisibility() == View.GONE) {
				scaleLengthHelp.setVisibility(View.VISIBLE);
			} else {
				scaleLengthHelp.setVisibility(View.GONE);
			}
		} else if (id == R.id.string_spacing_n_icon_help) {
			if (stringSpacingNHelp.getVisibility() == View.GONE) {
				stringSpacingNHelp.setVisibility(View.VISIBLE);
			} else {
				stringSpacingNHelp.setVisibility(View.GONE);
			}
		} else if (id == R.id.string_spacing_b_icon_help) {
			if (stringSpacingBHelp.getVisibility() == View.GONE) {
				stringSpacingBHelp.setVisibility(View.VISIBLE);
			} else {
				stringSpacingBHelp.setVisibility(View.GONE);
			}
		} else if (id == R.id.close) {
			tuningState.pitchWheelOffset = 0;
			finish();
		} else if (id == R.id.ok) {
			tuningState.pitchWheelOffset = 0;
			// An empty name stops the save entirely, and the focus moves to the field with a short
			// message.
			if (nameEdit.getText().length() == 0) {
				nameEdit.requestFocus();
				Toast.makeText(getApplicationContext(), R.string.tuning_error_no_name, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.tuning_saving, Toast.LENGTH_SHORT).show();
				// All database work runs inside the submitted task's execute; its run does
				// nothing.
				AppConfig.getInstance().taskRunner.submit(new Task() {
					@Override
					public void execute (Task task) {
						TuningNewActivity.this.tuningState.tuningState.tuning.writeSequence(nameEdit.getText(), true);

						// create or update tuning in DB
						if (TuningNewActivity.this.tuningState.tuningState.instrumentId < 0) {
							TuningNewActivity.this.tuningState.tuningState.tuning.writeSequence(nameEdit.getText(), true);
							ComposerDatabase helper = ComposerDatabase.getInstance(TuningNewActivity.this);
							TuningState state = TuningNewActivity.this.tuningState.tuningState;
							if (helper.database == null) {
								helper.database = helper.getWritableDatabase();
							}
							int newTuningId = -1;
							try {
								helper.database.beginTransaction();
								SQLiteStatement statement = helper.database.compileStatement("INSERT INTO tuning (name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (?,?,?,?,?, ?,?,?)");
								statement.bindString(1, state.tuning.toString());
								// state.id goes into inst_id, while instrumentId is this tuning's
								// own row id, used as the WHERE key on update.
								statement.bindLong(2, state.id);
								statement.bindString(3, state.instrumentName.toString());
								statement.bindLong(4, state.stringLength);
								statement.bindDouble(5, state.stringSpaceFirst);
								statement.bindDouble(6, state.stringSpaceLast);
								statement.bindLong(7, state.custom ? 1L : 0L);
								statement.bindLong(8, state.shortString ? 1L : 0L);
								// executeInsert returns the new row id, or -1 if SQLite inserts
								// nothing; if an exception is thrown, newTuningId stays -1, so the
								// screen neither finishes nor records an id.
								newTuningId = (int) statement.executeInsert();
								statement.close();
								helper.database.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								helper.database.endTransaction();
							}

							if (newTuningId > -1) {
								TuningNewActivity.this.setResult(RESULT_OK);
								TuningNewActivity.this.finish();
							}

							if (newTuningId > -1) {
								// Keeping the new row id in instrumentId means a later save of the
								// same state updates that row instead of inserting again.
								TuningNewActivity.this.tuningState.tuningState.instrumentId = newTuningId;
							}

						} else {
							// finish is requested only after the update below has succeeded.
							boolean updated = false;

							ComposerDatabase helper = ComposerDatabase.getInstance(TuningNewActivity.this);
							TuningState state = TuningNewActivity.this.tuningState.tuningState;
							if (helper.database == null) {
								helper.database = helper.getWritableDatabase();
							}
							// updated becomes true only if every statement call and
							// setTransactionSuccessful run without throwing.
							try {
								helper.database.beginTransaction();
								SQLiteStatement statement = helper.database.compileStatement("UPDATE tuning\n SET name = ?, inst_id = ?, value = ?,  string_length_mm = ?, string_space_f_mm = ?, string_space_l_mm = ?, custom = ?, banjo_drone = ? WHERE id = ?");
								statement.bindString(1, state.tuning.toString());
								statement.bindLong(2, state.id);
								statement.bindString(3, state.instrumentName.toString());
								statement.bindLong(4, state.stringLength);
								statement.bindDouble(5, state.stringSpaceFirst);
								statement.bindDouble(6, state.stringSpaceLast);
								statement.bindLong(7, state.custom ? 1L : 0L);
								statement.bindLong(8, state.shortString ? 1L : 0L);
								statement.bindLong(9, state.instrumentId);
								statement.executeUpdateDelete();
								statement.close();
								helper.database.setTransactionSuccessful();
								updated = true;
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								helper.database.endTransaction();
							}
							if (updated) {
								TuningNewActivity.this.setResult(RESULT_OK);
								TuningNewActivity.this.finish();
							}
						}
					}

					@Override
					public void run () {
					}
				});
			}

		} else {
			super.onClick(view);
		}
	}

	@Override
	public void onConfirm (int mode, int note, int octave) {
		TuningView.TuningData stringPitches = tuningView.state;
		int[] pitches = stringPitches.pitchIndexes;
		// minPitch holds the touched string index, and the pitch is rebuilt from the dialog values
		// as (octave + 1) * 12 + note: octave 3 and note 4 give 52, undoing the split in
		// onStringTouched.
		pitches[tuningState.minPitch] = (octave + 1) * 12 + note;
		NoteUtils.fillNoteBuffers(pitches, stringPitches.labels, tuningState.tuningState.stringCount);
		tuningView.postInvalidateOnAnimation();
		NoteUtils.writeNotes(tuningState.tuningState.instrumentName, tuningView.getPitchIndexes(), tuningState.tuningState.stringCount);
	}

	@Override
	public void onStringTouched (int mode, int stringIndex, int pitch) {
		tuningState.minPitch = stringIndex;
		// split the pitch into note and octave
		int octave = pitch / 12;
		tuningState.maxPitch = pitch - octave * 12;
		tuningState.pitchWheelWidth = octave - 1;
		tuningDialog.showForMode(TuningNewActivity.this, mode, tuningState.pitchWheelLabel,
			tuningState.maxPitch, tuningState.pitchWheelWidth, true, 4);

		// Setting the offset to 4 marks the dialog as open for onStop and for the next onCreate.
		tuningState.pitchWheelOffset = 4;
	}

	@Override
	public void onItemClick(ListViewBase list, ListAdapter adapter, ListItem value, int index) {

	}

	@Override
	public void onItemLongPress(ListViewBase list, ListAdapter adapter, ListItem value, int index) {

	}

	@Override
	public void onItemSelected(ListViewBase list, ListAdapter adapter, ListItem value, int index) {
		// Changing the string count discards the current pitches and resets the view to the
		// defaults for the new count, so the note text is rewritten to match.
		tuningState.tuningState.stringCount = index + 3;
		tuningView.setDefault(tuningState.tuningState.stringCount);

		NoteUtils.writeNotes(tuningState.tuningState.instrumentName, tuningView.getPitchIndexes(), tuningState.tuningState.stringCount);

		if (tuningState.tuningState.id == 0 && tuningState.tuningState.stringCount == 5) {
			shortDroneSwitch.setVisibility(View.VISIBLE);
			shortDroneSwitch.setChecked(tuningState.tuningState.shortString);
			shortDroneSwitch.setOnCheckedChangeListener(TuningNewActivity.this);
		} else {
			shortDroneSwitch.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// The flag is stored and the tuning is re-applied so the view redraws with or without the
		// short drone string.
		shortDroneSwitch.setChecked(checked);
		tuningState.tuningState.shortString = checked;
		tuningView.setTuning(tuningState.tuningState);
	}
}
