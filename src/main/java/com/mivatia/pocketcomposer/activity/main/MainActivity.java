/*
 * Hosts the app's main screen. onCreate restores settings, chord-symbol tables and progression
 * state from SharedPreferences, builds the piano or stringed instrument controller, and onStop
 * writes the same keys back. Events from switches, lists, dialogs, the octave selector and the
 * back key update the shared ChordCache and AppSettings, call refreshChordState where the chord
 * changed, and are passed on to the screen held in currentListener. Results from other activities
 * come back through ResultContract, which turns an OK result into an ActivityResult tagged with
 * the "m_code" extra. Each launcher then hands a file descriptor or text to a background task. A
 * key read in onCreate and its write in onStop must keep the same name, or that setting resets on
 * the next start.
 */
package com.mivatia.pocketcomposer.activity.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.widget.SwitchCompat;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.AboutActivity;
import com.mivatia.pocketcomposer.activity.creator.ActivityCreator;
import com.mivatia.pocketcomposer.activity.generalPreference.GeneralPreferenceActivity;
import com.mivatia.pocketcomposer.activity.main.editor.EditorFragment;
import com.mivatia.pocketcomposer.activity.main.librarymanager.DrumLibraryManager;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.ChordOmissionView;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.button.SelectorView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.GrooveLayoutView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorView;
import com.mivatia.pocketcomposer.widget.layout.BottomSectionLayout;
import com.mivatia.pocketcomposer.widget.layout.DualSectionLayoutContainerWithPanels;
import com.mivatia.pocketcomposer.widget.layout.PanelCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import app.animation2.Animator2;
import app.audiopanel.PlayerParams;
import app.billing.BillingDialog;
import app.billing.BillingManager;
import app.chart2.MainScreenRefreshTask;
import app.chart2.PreferenceLoadTask;
import app.chart2.StringedSection;
import app.chord.Chord;
import app.chord.ChordCache;
import app.bravaro.ChordList;
import app.bravaro.PackedChordData;
import app.bravaro.TimelineChord;
import app.bravaro.TimelineGroove;
import app.composer.db.ComposerDatabase;
import app.chords.ChordNotes;
import app.dialog.ListDialog;
import app.dialog.PitchWheelDialog;
import app.dialog.SymbolDialog;
import app.hint.HintBar;
import app.io.ProjectDirectories;
import app.util.Clipboard;
import keyboard.KeyboardInterface;
import listmodel.ListAdapter;
import listmodel.ListItem;
import app.main.AppSettings;
import app.main.LoadingAudioDialog;
import app.main.NavigationUtils;
import app.music.IntervalTable;
import app.piano.PianoSection;
import app.bribenor.BribeNorController;
import app.project.ExternalFileController;
import app.scale.ScaleItem;
import app.sheet.SheetStateListener;
import app.tips.TipsDialog;
import app.ui2.PermissionActivity;
import chord.ChordCodec;
import chord.SymbolT;
import data.scale.ScaleIntervalLoader;
import text.buffer.Notifier;
import text.buffer.EllipsisTextBuffer;
import text.buffer.TextBuffer;
import text.buffer.TrackingTextBuffer;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Implements many callback interfaces so that views, dialogs and billing can all report to one
 * object. Most callbacks either change the shared chord state here or relay the event to the
 * current screen through currentListener.
 */
public class MainActivity
		extends PermissionActivity
		implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener,
		ListDialog.Callback,
		AudioManager.OnAudioFocusChangeListener,
		ChordOmissionView.ChordOmissionListener,
		ScaleListAdapter.ScaleActionListener,
		ListViewBase.ListViewListener,
		SelectorView.OnSelectedListener,
		SheetStateListener,
		BillingManager.BillingCallbacks,
		HintBar.OnHintClickListener,
		NavigationDialog.OnItemClickedListener,
		View.OnLongClickListener,
		SymbolDialog.SymbolSelectionListener {

	/**
	 * The contract for the screen currently shown in the navigation host. Every relay in the
	 * activity checks both the weak reference and its target for null, so when no screen is
	 * registered the event is simply dropped.
	 */
	public interface ActivityListener extends SheetStateListener {
		void onInversionChanged();

		/**
		 * onBackPressed asks this first and then handleBackConsumed, and stops at the first call
		 * that returns true.
		 */
		boolean handleBack();

		void onSymbolSelected(SymbolT symbol);

		void onVoicingChanged();

		boolean handleBackConsumed();

		/**
		 * Receives every resultLauncher result whose code has no case of its own, together with
		 * that code; it is 0 when the result carried no intent.
		 */
		void onActivityResultReceived(MainActivity main, Intent data, int code);

		void onItemSelected(String name, int index, int id);

		void onReady();

		void onRefreshRequested();

		void onSubscriptionChanged();

		void onAttached(MainActivity main);

		void onToggle(boolean state);

		/**
		 * Receives the octave already converted from the selector position, so selector position 0
		 * arrives as 3.
		 */
		void onOctaveSet(int octave);
	}

	/**
	 * Held weakly, so the activity does not keep a destroyed screen alive. It is read but never
	 * assigned in this class, so the screens must set it themselves.
	 */
	public WeakReference<ActivityListener> currentListener;
	public PanelCoordinatorLayout panelLayout;
	public ChordOmissionView omissionView;
	public DualSectionLayoutContainerWithPanels sectionContainer;
	public IconButton instrumentButton;
	public BottomSectionLayout bottomSection;
	public PitchWheelDialog audioHelper;
	public NavigationDialog menuHelper;
	public HintBar hintPopup;
	public AppSettings settings;
	public ScaleListAdapter presenter;
	public NavHostFragment navHostFragment;
	public NavController navController;
	public AppConfig config;
	/**
	 * Created first in onCreate, before the content view is set. Its state object carries the
	 * progression preferences that onCreate loads and onStop saves, and the launchers,
	 * onBackPressed and onStop all reach through it.
	 */
	public BribeNorController screenState;
	/**
	 * A PianoSection when settings.instrument is 0, otherwise a StringedSection. Only
	 * rebuildInstrument replaces it, and several result cases cast it to StringedSection.
	 */
	public MainPanelController instrumentController;
	public ExternalFileController playbackController;
	public LabelButton chordInfoButton, scaleInfoButton, showChordLabelButton, showScaleLabelButton;
	public CheckBox showChordCheckBox, showScaleCheckBox;
	public SwitchCompat omitAutomaticSwitch;
	public LoadingAudioDialog welcomeDialog;
	public SymbolDialog symbolDialog;
	/**
	 * The launchers are field initializers, so they register while the activity is being
	 * constructed, before it starts, as the AndroidX result API requires. This one passes the
	 * returned intent to the current instrument controller. A null result (not OK, or no data) is
	 * only logged.
	 */
	public final ActivityResultLauncher<Intent> drumStyleLauncher = registerForActivityResult(new ResultContract(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			if (result != null && result.intent != null) {
				MainPanelController screen = MainActivity.this.instrumentController;
				if (screen != null)
					screen.handleIntent(MainActivity.this, result.intent);
			} else {
				Log.d(getClass().getCanonicalName(), "The external drum style can not be opened");
			}
		}
	});
	public final ActivityResultLauncher<Intent> drumStyleImportLauncher = registerForActivityResult(new ResultContract(), new ActivityResultCallback<ActivityResult>() {

		@Override
		public void onActivityResult(ActivityResult result) {
			if (result != null && result.intent != null) {
				MainActivity activity = MainActivity.this;
				BribeNorController controller = activity.screenState;
				if (controller != null) {
					Intent data = result.intent;
					// If the caller sent no "file_r_id", the id defaults to the instrument index
					// of the library track currently selected in the controller state.
					int fileId = data.getIntExtra("file_r_id", AudioEngine.trackManager.instrumentTracks[controller.state.libraryTrack].getInstrumentIndex());
					ProjectDirectories directories = ProjectDirectories.getInstance(activity);
					TrackingTextBuffer buffer = directories.getDirectory(fileId);
					// The buffer is converted to a string and stored as the task payload before
					// undo() is called on it, so the task gets the text as it was read here.
					controller.styleLoadTask.payload = buffer.toString();
					AppConfig.getInstance().taskRunner.submitOrPost(controller.styleLoadTask, true);
					buffer.undo();
				}
			} else {
				Log.d(getClass().getCanonicalName(), "The external drum style can not be opened");
			}
		}
	});
	/**
	 * Imports a chosen file by opening it read-only and giving the descriptor to the editor's
	 * library import task. The result is used only while the current screen is an EditorFragment;
	 * on any other screen it is dropped silently.
	 */
	public final ActivityResultLauncher<Intent> openFileLauncher = registerForActivityResult(new ResultContract(), new ActivityResultCallback<ActivityResult>() {

		@Override
		public void onActivityResult(ActivityResult result) {
			if (result != null) {
				if (result.intent == null) {
					Log.d(getClass().getCanonicalName(), "The external drum style can not be opened");
				} else {
					WeakReference<MainActivity.ActivityListener> reference = MainActivity.this.currentListener;
					if (reference != null) {
						MainActivity.ActivityListener listener = reference.get();
						if (listener instanceof EditorFragment) {
							EditorFragment fragment = (EditorFragment) listener;
							Uri fileUri = result.intent.getData();
							try {
								// If opening the file throws, the stack trace is printed and no
								// task is submitted. The same happens in the other file launchers.
								ParcelFileDescriptor descriptor = MainActivity.this.getContentResolver()
										.openFileDescriptor(fileUri, "r");
								fragment.libraryManager.importTask.payload = descriptor;
								AppConfig.getInstance().taskRunner.submitOrPost(fragment.libraryManager.importTask, true);
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}
	});
	/**
	 * Same flow as openFileLauncher, but the descriptor goes to the library manager's loadTask
	 * instead of importTask.
	 */
	public final ActivityResultLauncher<Intent> drumLibraryLauncher = registerForActivityResult(new ResultContract(), new ActivityResultCallback<ActivityResult>() {

		@Override
		public void onActivityResult(ActivityResult result) {
			if (result != null && result.intent != null) {
				WeakReference<MainActivity.ActivityListener> reference = MainActivity.this.currentListener;
				if (reference == null) return;
				MainActivity.ActivityListener listener = reference.get();
				if (listener instanceof EditorFragment) {
					EditorFragment fragment = (EditorFragment) listener;
					Uri fileUri = result.intent.getData();
					try {
						ParcelFileDescriptor descriptor = MainActivity.this.getContentResolver()
								.openFileDescriptor(fileUri, "r");
						DrumLibraryManager manager = fragment.libraryManager;
						manager.loadTask.payload = descriptor;
						AppConfig.getInstance().taskRunner.submitOrPost(manager.loadTask, true);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			} else {
				Log.d(getClass().getCanonicalName(), "The external drum style can not be opened");
			}
		}
	});
	/**
	 * Opens the chosen file in write mode ("w") and queues the MIDI export task with that
	 * descriptor. Nothing happens if screenState is not yet set.
	 */
	public final ActivityResultLauncher<Intent> saveFileLauncher = registerForActivityResult(new ResultContract(), new ActivityResultCallback<ActivityResult>() {

		@Override
		public void onActivityResult(ActivityResult result) {
			if (result != null && result.intent != null) {
				MainActivity activity = MainActivity.this;
				BribeNorController controller = activity.screenState;
				if (controller == null) return;
				Intent data = result.intent;
				Uri fileUri = data.getData();
				try {
					ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(fileUri, "w");
					controller.exportMidiTask.payload = descriptor;
					AppConfig.getInstance().taskRunner.submitOrPost(controller.exportMidiTask, true);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
				Log.d(getClass().getCanonicalName(), "The external file cannot be saved");
			}
		}
	});
	/**
	 * Handles results started through launchForResult and switches on the request code the launch
	 * was tagged with. ResultContract already returns null unless the result is OK and has data.
	 */
	public final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ResultContract(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			if (result == null) {
				Log.d(getClass().getCanonicalName(), "There was an error receiving the result");
				return;
			}
			// A missing intent maps to code 0, which no case matches, so such a result goes to the
			// default branch.
			int resultCode = (result.intent == null) ? 0 : result.code;
			switch (resultCode) {
				// Codes 36, 37 and 40 assume the current instrument controller is a
				// StringedSection and cast it without checking.
				case 36: {
					StringedSection section = (StringedSection) instrumentController;
					AppConfig.getInstance().taskRunner.submitOrPost(new MainScreenRefreshTask(section), true);
					break;
				}
				case 37: {
					StringedSection section = (StringedSection) instrumentController;
					AppConfig.getInstance().taskRunner.submitOrPost(new PreferenceLoadTask(section, false), true);
					break;
				}
				case 40: {
					StringedSection section = (StringedSection) instrumentController;
					// Reapplies the hand position and bass location from the stringed state,
					// deactivates the adapter, and requests both layout and a redraw so the view
					// picks up the new configuration.
					section.stringedView.setHandConfiguration(section.stringedState.minFret);
					section.stringedView.setBassLocation(section.stringedState.fretsUsed);
					section.adapter.setActive(false);
					section.stringedView.requestLayout();
					section.stringedView.postInvalidateOnAnimation();
					break;
				}
				case 52: {
					MainActivity activity = MainActivity.this;
					BribeNorController controller = activity.screenState;
					// Sets the static writeAll flag before queueing the save task. The text to
					// save becomes the new lastProgression and is handed over with task state 1.
					// The file id defaults to 24 when the extra is missing.
					ExternalFileController.writeAll = true;
					int fileId = result.intent.getIntExtra("file_r_id", 24);
					ProjectDirectories directories = ProjectDirectories.getInstance(activity);
					TrackingTextBuffer buffer = directories.getDirectory(fileId);
					controller.state.lastProgression = buffer.toString();
					ExternalFileController fileController = activity.playbackController;
					fileController.saveTask.payload = controller.state.lastProgression;
					fileController.saveTask.state = 1;
					AppConfig.getInstance().taskRunner.submitOrPost(fileController.saveTask, true);
					buffer.undo();
					break;
				}
				case 54: {
					MainActivity activity = MainActivity.this;
					BribeNorController controller = activity.screenState;
					// The progress bar is shown before the file is read. When a template is being
					// opened, the file is set as the recent file but lastProgression is left
					// unchanged; otherwise lastProgression is replaced first.
					controller.progressBar.setVisibility(View.VISIBLE);
					int fileId = result.intent.getIntExtra("file_r_id", 24);
					ProjectDirectories directories = ProjectDirectories.getInstance(activity);
					TrackingTextBuffer buffer = directories.getDirectory(fileId);
					if (controller.state.openingTemplate) {
						ExternalFileController fileController = activity.playbackController;
						fileController.setRecentFile(buffer.toString());
					} else {
						controller.state.lastProgression = buffer.toString();
						ExternalFileController fileController = activity.playbackController;
						fileController.setRecentFile(controller.state.lastProgression);
					}
					buffer.undo();
					break;
				}
				// Any other code, including 0, is forwarded with the intent to the current screen
				// if one is registered.
				default: {
					WeakReference<MainActivity.ActivityListener> reference = MainActivity.this.currentListener;
					if (reference == null) return;
					MainActivity.ActivityListener listener = reference.get();
					if (listener != null) {
						listener.onActivityResultReceived(MainActivity.this, result.intent, resultCode);
					}
				}
			}
		}
	});

	@Override
	public void disableHint(int hintId, boolean showHints) {
		AppConfig config = this.config;
		// Each hint id owns one bit of a 64-bit mask. For example, hintId 62 (the id onLongClick
		// gives the instrument-button hint) sets bit 62. Only the hintsEnabled flag is written to
		// preferences here; the mask itself is saved under "hint_dis_b" in onStop.
		long shift = 1L << hintId;
		config.disabledHints |= shift;
		config.hintsEnabled = showHints;
		SharedPreferences.Editor prefs = preferences.edit();
		prefs.putBoolean("dis_hint", config.hintsEnabled);
		prefs.apply();
	}

	@Override
	public void onScalePlayerChanged(ScaleItem item, boolean enabled) {
		if (!enabled) {
			AudioEngine.stop();
		} else {
			PlayerParams params = AudioEngine.getPlayerParams();
			params.set(instrumentController, item.scaleCode, ChordCache.current.tonalityIndex, AppSettings.instance.octave);
			AudioEngine.playSequence(params);
		}
	}

	@Override
	public void onSymbolSelected(SymbolT symbol) {
		// The root comes from the symbol. The stored tonality is looked up in
		// ChordNotes.chordTable using the enharmonic row chosen in preferences ("note_enharmonic")
		// and the root index.
		int root = symbol.tonalityIndex;
		Chord chord = ChordCache.current;
		chord.tonalityIndex = (byte) root;
		chord.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][root];
		ChordCache.update(chord);
		// The voicing is reset to -1 after the root changes and before the chord type is applied.
		// ChordCache.update is called after each of these steps.
		ChordCache.setVoicing(-1, false);
		int type = symbol.indexOrder;
		chord.type = (byte) type;
		// The default for the type comes from ChordCache.symbolDefaults; onCreate sets its first
		// 24 entries to 2 on first launch.
		chord.typeDefault = (byte) ChordCache.symbolDefaults[type];
		ChordCache.update(chord);
		chord.code = symbol.code;
		ChordCodec.normalizeFlags(symbol.code, symbol.params, chord, true);
		// After the flags are normalized, the interval set is rebuilt at the global octave.
		// refreshChordState then redraws the name, omission text and symbol query, notifyChanged
		// tells ChordCache observers, and only after that is the current screen told.
		ChordCache.setIntervals(chord.intervalCode, AppSettings.instance.octave, true);
		refreshChordState(true, true);
		ChordCache.notifyChanged();
		if (currentListener == null) return;
		MainActivity.ActivityListener listener = currentListener.get();
		if (listener != null) {
			listener.onSymbolSelected(symbol);
		}
	}

	@Override
	public void onSelected(SelectorView view, int position, EllipsisTextBuffer item) {
		if (view.getId() == R.id.octave_selector) {
			// Selector positions start at octave 3, so position 0 gives octave 3 and position 2
			// gives octave 5. The value is stored in the settings, the keyboard state and the
			// current chord.
			int octave = 3 + position;
			settings.octave = octave;
			ChordCache.keyboardState.octave = octave;
			byte octaveValue = (byte) octave;
			ChordCache.current.octave = octaveValue;
			WeakReference<BribeNorLayoutView> ref = screenState.progressionViewRef;
			BribeNorLayoutView layout;
			if (ref != null && (layout = ref.get()) != null) {
				// When whole grooves are selected, history is pushed once, and every chord in each
				// groove whose flags include the value 2 takes the new octave. Otherwise only the
				// flagged chords in the groove under the cursor change, and only if that groove
				// has selected chords.
				int count = layout.grooves.selectedCount;
				if (count > 0) {
					layout.pushHistory();
					for (int g = 0; g < layout.grooves.visibleCount; ++g) {
						TimelineGroove groove = (TimelineGroove) layout.grooves.get(g);
						if (groove != null && (groove.flags & 2) == 2) {
							BribeNorView tv = layout.timelineView;
							ChordList chords = groove.chords;
							tv.gestureDetector.octave = octaveValue;
							for (int k = 0; k < chords.visibleCount; ++k) {
								((TimelineChord) chords.elements[k]).shape.octave = octaveValue;
							}
							tv.postInvalidateOnAnimation();
						}
					}
				} else {
					int cur = layout.grooves.cursor;
					TimelineGroove groove = (TimelineGroove) layout.grooves.get(cur);
					if (groove != null && groove.chords.selectedCount > 0) {
						layout.pushHistory();
						BribeNorView tv = layout.timelineView;
						tv.gestureDetector.octave = octaveValue;
						for (int k = 0; k < tv.beatMapper.visibleCount; ++k) {
							TimelineChord chord = (TimelineChord) tv.beatMapper.elements[k];
							if ((chord.flags & 2) == 2) {
								Chord cd = chord.shape;
								cd.octave = octaveValue;
							}
						}
						tv.postInvalidateOnAnimation();
					}
				}
			}
			// The instrument controller is refreshed even when no progression view exists or
			// nothing was selected, so the new octave always reaches the instrument.
			instrumentController.onChordChanged(ChordCache.current);
			if (currentListener == null) return;
			ActivityListener listener = currentListener.get();
			if (listener != null) {
				listener.onOctaveSet(settings.octave);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses are consumed in a fixed order. First a pending clipboard is cleared and the
		// paste button hidden. If there is none, a groove selection is cleared, and if there is
		// none of those, a chord selection in the current groove is cleared. Each step stops the
		// chain.
		boolean handled = false;
		BribeNorController controller = this.screenState;
		WeakReference<BribeNorLayoutView> ref = controller.progressionViewRef;
		BribeNorLayoutView layout;
		if (ref != null && (layout = ref.get()) != null) {
			Clipboard notifier = controller.state.clipboard;
			if (notifier.hasContent) {
				notifier.hasContent = false;
				controller.pasteButton.setVisibility(View.INVISIBLE);
				handled = true;
			} else if (layout.grooves.selectedCount > 0) {
				GrooveLayoutView grooveLayout = layout.grooveLayout;
				grooveLayout.clearSelection(true);
				grooveLayout.postInvalidateOnAnimation();
				handled = true;
			} else {
				int cursor = layout.grooves.cursor;
				TimelineGroove groove = (TimelineGroove) layout.grooves.get(cursor);
				if (groove != null && groove.chords.selectedCount > 0) {
					BribeNorView timelineView = layout.timelineView;
					timelineView.clearSelection(true);
					timelineView.postInvalidateOnAnimation();
					handled = true;
				}
			}
		}
		if (handled) return;
		// Next, an open panel is closed by selecting it again against the selected view. After
		// that, a bottom section opened beyond section 2 is snapped back to 2.
		View activeView = panelLayout.activeView;
		if (activeView != null) {
			panelLayout.selectPanel(activeView, panelLayout.selectedView);
			return;
		}
		if (bottomSection.isBeyondSection(2)) {
			sectionContainer.snapSectionTo(bottomSection, 2);
			return;
		}
		if (currentListener != null) {
			ActivityListener listener = currentListener.get();
			if (listener != null) {
				// Only when nothing in the activity took the press is the current screen asked. If
				// neither of its handlers returns true, the press goes to the system back
				// dispatcher.
				boolean consumed = listener.handleBack();
				if (consumed) return;
				consumed = listener.handleBackConsumed();
				if (consumed) return;
			}
		}
		getOnBackPressedDispatcher().onBackPressed();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		// Turning the chord display on or off updates the keyboard's chord visibility and display
		// mode, hides the option panel, and enables or disables the chord info button to match.
		if (id == R.id.show_chord_switch) {
			settings.showChord = isChecked;
			KeyboardInterface keyboard = instrumentController.getPanelController();
			keyboard.setChordVisibility(settings.showChord);
			keyboard.setChordDisplay(settings.chordInfoDisplay, true);
			instrumentController.setOptionVisibility(false, false);
			if (isChecked) {
				if (chordInfoButton != null) chordInfoButton.setEnabled(true);
			} else {
				if (chordInfoButton != null) chordInfoButton.setEnabled(false);
			}
		} else if (id == R.id.show_scale_switch) {
			settings.showScale = isChecked;
			KeyboardInterface keyboard = instrumentController.getPanelController();
			keyboard.setScaleVisibility(settings.showScale);
			keyboard.setScaleDisplay(settings.scaleInfoDisplay, true);
			instrumentController.refreshSettings();
			if (isChecked) {
				if (scaleInfoButton != null) scaleInfoButton.setEnabled(true);
				// The settings list is scrolled by a delta that depends on the switch: 2 when the
				// scale is shown, 1 when it is hidden with the full scale range, and 0 otherwise.
				instrumentController.instrumentSettingsList.scrollByDelta(0, 2);
			} else {
				if (scaleInfoButton != null) scaleInfoButton.setEnabled(false);
				if (settings.scaleRangeFull) {
					instrumentController.instrumentSettingsList.scrollByDelta(0, 1);
				} else
					instrumentController.instrumentSettingsList.scrollByDelta(0, 0);
			}
		} else {
			if (id == R.id.omit_automatic) {
				ChordCache.automaticOmission = isChecked;
				Chord chord = ChordCache.current;
				// With automatic omission off, the omission code equals the full interval code.
				// refreshChordState then computes intervalCode ^ (intervalCode & intervalCode) = 0
				// and writes no "(omit …)" text.
				chord.omissionIntervalCode = ChordCache.automaticOmission ?
						ChordCache.applyOmission(chord.intervalCode) : chord.intervalCode;
				ChordCache.update(chord);
				omissionView.refresh();
				refreshChordState(false, true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// screenState must exist before the layout is inflated and before anything below reads its
		// state or its progression view.
		this.screenState = new BribeNorController(this);
		setContentView(R.layout.activity_main);
		instrumentButton = findViewById(R.id.show_instrument);
		instrumentButton.setOnClickListener(this);
		instrumentButton.setOnLongClickListener(this);
		sectionContainer = findViewById(R.id.parent_container);
		sectionContainer.setOnOffsetListener(this);
		sectionContainer.initialLayoutPending = true;
		navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
		panelLayout = findViewById(R.id.panel_coordinator_layout);
		audioHelper = new PitchWheelDialog(this);
		config = AppConfig.getInstance();
		playbackController = new ExternalFileController(this);
		navController = navHostFragment.getNavController();
		menuHelper = new NavigationDialog(this);
		// AppSettings is a process-wide singleton created only once. Later onCreate calls, such as
		// after rotation, reuse the same object and its values.
		if (AppSettings.instance == null)
			AppSettings.instance = new AppSettings(this);
		settings = AppSettings.instance;
		settings.scaleRangeFull = preferences.getBoolean("ScaleRangeFull", settings.scaleRangeFull);
		settings.section = preferences.getInt("section", 0);
		settings.instrument = preferences.getInt("instrument", 0);
		settings.navigationId = preferences.getInt("nav_id3", 0);
		settings.language = preferences.getInt("s_language", AppConfig.getInstance().getDeviceLanguage());
		settings.showChord = preferences
				.getBoolean("ShowChord", settings.showChord);
		settings.chordInfoDisplay = preferences.getInt("ChordInfoDisplay", settings.chordInfoDisplay);
		settings.showScale = preferences
				.getBoolean("ShowScale", settings.showScale);
		settings.scaleInfoDisplay = preferences.getInt("ScaleInfoDisplay", settings.scaleInfoDisplay);
		settings.identifyExtendedChords = preferences.getBoolean("identify_extended_chords", false);
		settings.octave = preferences.getInt("octave", settings.octave);
		settings.allSymbols = preferences.getBoolean("m_all_symbol", true);
		settings.sortScales = preferences.getBoolean("s_order_s", true);
		settings.showGrid = preferences.getBoolean("cwScaleListExp", true);
		settings.scale.id = preferences.getInt("scaleID", 4);
		settings.harmonyFunction = preferences.getInt("c_harmony_function", settings.harmonyFunction);
		settings.chainDisplay = preferences.getInt("c_chain_dis", settings.chainDisplay);
		settings.harmonySecondaryFunction = preferences.getInt("c_harmony_s_function", settings.harmonySecondaryFunction);
		settings.chordType = preferences.getInt("c_chord_type", settings.chordType);
		settings.showTips = preferences.getBoolean("show_t_h2", true);
		// The welcome dialog is shown before firstLaunch is cleared further down, so it appears
		// only on the pass that runs the one-time setup.
		if (settings.firstLaunch) {
			welcomeDialog = new LoadingAudioDialog(this);
			welcomeDialog.show();
		}

		// Navigation:
		NavGraph graph = navController.getNavInflater().inflate(R.navigation.nav_graph);
		int startDest;
		// Maps the stored navigationId to the start destination: 0 wheel, 1 chord, 3 editor, 4
		// harmony modal, and anything else, including 2, the scale screen. onItemClicked stores
		// ids using the same mapping.
		if (settings.navigationId == 0) startDest = R.id.action_wheel;
		else if (settings.navigationId == 4)
			startDest = R.id.action_harmony_modal;
		else if (settings.navigationId == 1)
			startDest = R.id.action_chord;
		else if (settings.navigationId == 3)
			startDest = R.id.action_editor;
		else startDest = R.id.action_scale;
		graph.setStartDestination(startDest);
		navController.setGraph(graph, null);

		// Configure the shared data resources:
		AudioEngine.mainActivity = new WeakReference<>(this);
		// One-time setup of the audio engine, hint settings, database, note language and the
		// static chord-symbol tables. firstLaunch is cleared at once on the shared AppSettings, so
		// later activity recreations skip this block.
		if (settings.firstLaunch) {
			settings.firstLaunch = false;
			AudioEngine.create(preferences, this);
			AppConfig config = this.config;
			config.renderQuality = preferences.getBoolean("r_qual", config.renderQuality);
			config.disabledHints = preferences.getLong("hint_dis_b", 0L);
			config.hintsEnabled = preferences.getBoolean("dis_hint", true);
			ComposerDatabase.getInstance(this);
			AppConfig.getInstance().taskRunner.submit(new ScaleIntervalLoader());
			ChordNotes.setLanguage(this,
					preferences.getString("note_language", "0"));
			ChordNotes.rowIndex = preferences.getInt("note_enharmonic", 0);
			ChordCache.automaticOmission = preferences.getBoolean("AutomaticOmission", false);
			// Steps i through 23, 17, 11 and 5, writing six entries each time, so symbolDefaults
			// indices 0 to 23 all become 2. For example, i = 5 covers indices 0 to 5.
			for (int i = 23; i >= 0; i -= 6) {
				ChordCache.symbolDefaults[i - 5] = 2;
				ChordCache.symbolDefaults[i - 4] = 2;
				ChordCache.symbolDefaults[i - 3] = 2;
				ChordCache.symbolDefaults[i - 2] = 2;
				ChordCache.symbolDefaults[i - 1] = 2;
				ChordCache.symbolDefaults[i] = 2;
			}
			int language = config.getDeviceLanguage();
			if (language != config.language) {
				config.language = language;
			}
			IntervalTable.shortNames = getResources().getStringArray(R.array.intervals);
			ChordCodec.flagHolder = new Chord();
			ChordCodec.degreeNames = new String[36];
			String storedSymbols = preferences.getString("Symbols_Pref", null);
			// Reads exactly 36 entries from the comma-joined string that onStop writes (each name
			// followed by a comma). String.split drops the empty piece after the final comma.
			if (storedSymbols != null) {
				String[] parts = storedSymbols.split(",");
				for (int i = 0; i < 36; i++) {
					ChordCodec.degreeNames[i] = parts[i];
				}
			} else {
				// Built-in symbol names used when none were saved. Index 0 is the empty name and
				// index 5 is "M". The same 36 slots are later joined and saved in onStop.
				String[] symbols = ChordCodec.degreeNames;
				symbols[0] = "";
				symbols[5] = "M";
				symbols[1] = "m";
				symbols[2] = "dim";
				symbols[3] = "aug";
				symbols[4] = "\u00d8";
				symbols[6] = "7";
				symbols[7] = "6";
				symbols[8] = "9";
				symbols[9] = "11";
				symbols[10] = "13";
				symbols[11] = "sus2";
				symbols[12] = "sus4";
				symbols[13] = "b5";
				symbols[14] = "#5";
				symbols[15] = "b9";
				symbols[16] = "#9";
				symbols[17] = "b11";
				symbols[18] = "#11";
				symbols[19] = "b13";
				symbols[20] = "#13";
				symbols[21] = "addb9";
				symbols[22] = "add2";
				symbols[23] = "add9";
				symbols[24] = "add#9";
				symbols[25] = "addb11";
				symbols[26] = "add4";
				symbols[27] = "add11";
				symbols[28] = "add#11";
				symbols[29] = "addb13";
				symbols[30] = "add6";
				symbols[31] = "add13";
				symbols[32] = "add#13";
				symbols[33] = "no3";
				symbols[34] = "no5";
				symbols[35] = "5";
			}
			// One value per symbol index of degreeNames, stored in ChordCodec.bitCounts. For
			// example, index 35 ("5") gets 2, and indices 33 and 34 ("no3", "no5") get 40.
			int[] ranks = new int[36];
			ChordCodec.bitCounts = ranks;
			ranks[0] = 0;
			ranks[5] = 0;
			ranks[1] = 0;
			ranks[2] = 2;
			ranks[3] = 2;
			ranks[4] = 7;
			ranks[6] = 3;
			ranks[7] = 4;
			ranks[8] = 12;
			ranks[9] = 12;
			ranks[10] = 12;
			ranks[11] = 4;
			ranks[12] = 3;
			ranks[13] = 8;
			ranks[14] = 8;
			ranks[15] = 14;
			ranks[16] = 14;
			ranks[17] = 14;
			ranks[18] = 14;
			ranks[19] = 14;
			ranks[20] = 14;
			ranks[21] = 16;
			ranks[22] = 10;
			ranks[23] = 14;
			ranks[24] = 16;
			ranks[25] = 16;
			ranks[26] = 10;
			ranks[27] = 14;
			ranks[28] = 16;
			ranks[29] = 16;
			ranks[30] = 10;
			ranks[31] = 14;
			ranks[32] = 16;
			ranks[33] = 40;
			ranks[34] = 40;
			ranks[35] = 2;
		}

		// The density scale is dpi / 160 (DisplayMetrics.DENSITY_DEFAULT). A 480 dpi screen gives
		// 3.0, so a 2400 px tall window gives screenHeightDp 800.
		config.densityDpi = getResources().getConfiguration().densityDpi;
		config.density = (float) config.densityDpi /
				DisplayMetrics.DENSITY_DEFAULT;
		// API 30 and newer read the window bounds from the current window metrics; older versions
		// fill DisplayMetrics from the default display.
		if (Build.VERSION.SDK_INT >= 30) {
			config.screenWidth = (int) getWindowManager()
					.getCurrentWindowMetrics().getBounds().width();
		} else {
			DisplayMetrics m = new DisplayMetrics();
			getDefaultDisplayCompat().getMetrics(m);
			config.screenWidth = m.widthPixels;
		}
		if (Build.VERSION.SDK_INT >= 30) {
			config.screenHeight = (int) getWindowManager()
					.getCurrentWindowMetrics().getBounds().height();
		} else {
			DisplayMetrics m = new DisplayMetrics();
			getDefaultDisplayCompat().getMetrics(m);
			config.screenHeight = m.heightPixels;
		}
		config.screenHeightDp = config.screenHeight / config.density;
		config.refreshRate = (int) getDefaultDisplayCompat().getRefreshRate();
		getDefaultDisplayCompat().getRotation();
		config.orientation = getResources().getConfiguration().orientation;
		// The animation frame rate is tied to the display refresh rate, truncated to an int.
		Animator2.fps = config.refreshRate;
		app.bribenor.AppSettings state = screenState.state;
		state.lastProgression = preferences.getString("t_last_p", null);
		state.theme = (byte) preferences.getInt("t_theme", 1);
		// The masking keeps only the low 4 bits, so a stored 18 becomes 2 and the section always
		// stays in 0 to 15.
		state.progressionSection = preferences.getInt("t_p_section", 0) & 0xf;
		state.bravaRoSection = preferences.getInt("cpl_p_section", state.bravaRoSection);
		state.repeatVisible = preferences.getBoolean("t_repeat_v", state.repeatVisible);
		state.tickVisible = preferences.getBoolean("t_tick_v", state.tickVisible);
		state.loop = preferences.getBoolean("t_loop", state.loop);
		state.soundSelected = preferences.getBoolean("t_sound_sel", state.soundSelected);
		state.progressionAsTimeline = preferences.getBoolean("t_p_as_timeline", state.progressionAsTimeline);
		state.followPosition = preferences.getBoolean("t_fol_pos", state.followPosition);
		state.inputMode = preferences.getInt("t_i_mode", 0);
		// A stored tab of 6 or more falls back to 0. The previous tab is one less than the active
		// tab, so it is -1 when the active tab is 0.
		if ((state.activeTab = preferences.getInt("t_act_tab", state.activeTab)) >= 6) {
			state.activeTab = 0;
		}
		state.previousTab = state.activeTab - 1;
		// Restores the five channel cells from keys "pl_ch_A" to "pl_ch_E". Each falls back to
		// PackedChordData.DEFAULT_CELL, and onStop refreshes them from the live view before
		// saving.
		long defaultChords = PackedChordData.DEFAULT_CELL;
		state.channelPositions[0] = preferences.getLong("pl_ch_A", defaultChords);
		state.channelPositions[1] = preferences.getLong("pl_ch_B", defaultChords);
		state.channelPositions[2] = preferences.getLong("pl_ch_C", defaultChords);
		state.channelPositions[3] = preferences.getLong("pl_ch_D", defaultChords);
		state.channelPositions[4] = preferences.getLong("pl_ch_E", defaultChords);
		this.presenter = new ScaleListAdapter(this, settings);
		// Must run before bottomSection is used below, because rebuildInstrument is what assigns
		// bottomSection.
		rebuildInstrument(null);

		// Instrument configuration
		if (startDest == R.id.action_editor) {
			bottomSection.setInitialSection(0);
			settings.section = 0;
		} else this.bottomSection.setInitialSection(settings.section);

		// Panel configuration:
		chordInfoButton = findViewById(R.id.info_display_chord);
		scaleInfoButton = findViewById(R.id.info_display_scale);
		showChordLabelButton = findViewById(R.id.show_chord_label);
		showChordCheckBox = findViewById(R.id.show_chord_switch);
		showScaleLabelButton = findViewById(R.id.show_scale_label);
		showScaleCheckBox = findViewById(R.id.show_scale_switch);
		showChordLabelButton.setOnClickListener(this);
		showScaleLabelButton.setOnClickListener(this);
		scaleInfoButton.setOnClickListener(this);
		chordInfoButton.setOnClickListener(this);
		// The button labels come from infoDisplayNames, indexed by the saved display choice, so a
		// saved index outside that array would fail here.
		chordInfoButton.setTextString(settings.infoDisplayNames[settings.chordInfoDisplay], true, true);
		showChordCheckBox.setChecked(settings.showChord);
		showChordCheckBox.setOnCheckedChangeListener(this);
		if (!settings.showChord) chordInfoButton.setEnabled(false);
		scaleInfoButton = findViewById(R.id.info_display_scale);
		scaleInfoButton.setTextString(settings.infoDisplayNames[settings.scaleInfoDisplay], true, true);
		if (!settings.showScale) scaleInfoButton.setEnabled(false);
		showScaleCheckBox.setChecked(settings.showScale);
		showScaleCheckBox.setOnCheckedChangeListener(this);
		omissionView = findViewById(R.id.chordOmissionView);
		omissionView.setListener(this);
		omitAutomaticSwitch = findViewById(R.id.omit_automatic);
		omitAutomaticSwitch.setChecked(ChordCache.automaticOmission);
		omitAutomaticSwitch.setOnCheckedChangeListener(this);
		hintPopup = new HintBar(this);
		symbolDialog = new SymbolDialog(this);
		// The tips dialog is shown at most once. The flag is cleared here and saved as "show_t_h2"
		// in onStop.
		if (settings.showTips) {
			new TipsDialog(this).show();
			settings.showTips = false;
		}
	}

	@Override
	public void onItemClicked(View v) {
		int id = v.getId();
		Intent intent = null;

		// Menu ids that open activities, dialogs or a fixed web page are handled first. Ids with
		// empty branches do nothing, and every remaining id is treated as a navigation
		// destination.
		if (id == R.id.billing_subscription_btn) {
			new BillingDialog(this).open(this);
		} else if (id == R.id.general_settings_btn) {
			intent = new Intent(this, GeneralPreferenceActivity.class);
			startActivity(intent);
		} else if (id == R.id.about_this) {
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		} else if (id == R.id.help_menu_btn) {
			new TipsDialog(this).show();
		} else if (id == R.id.lessons_menu_btn) {
		} else if (id == R.id.join_facebook) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.facebook.com/groups/000000000000000/"));
			startActivity(intent);
		} else if (id == R.id.join_twitter) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://twitter.com/example_user"));
			startActivity(intent);
		} else if (id == R.id.feedback_menu_btn) {
			Resources res = this.getResources();
			StringBuilder body = new StringBuilder(100);
			body.append(res.getString(R.string.feedback_content)).append("\n\n\n\n\n\n\n\n");
			AppConfig.getInstance().appendConfig(body);
			AppConfig.getInstance().sendFeedback(this,
					res.getString(R.string.feedback_subject), body);
		} else if (id == R.id.style_creator) {
			intent = new Intent(this, ActivityCreator.class);
			startActivity(intent);
		} else if (id == R.id.close) {
		} else if (id == R.id.action_harmony_modal &&
				BillingManager.currentSubscription < 4) {
			new BillingDialog(this).open(this);
		} else {
			// Records which screen is shown so that onStop saves it as "nav_id3" and the next
			// onCreate starts there.
			if (id == R.id.action_wheel) {
				settings.navigationId = 0;
			} else if (id == R.id.action_chord) {
				settings.navigationId = 1;
			} else if (id == R.id.action_scale) {
				settings.navigationId = 2;
			} else if (id == R.id.action_editor) {
				settings.navigationId = 3;
			} else if (id == R.id.action_harmony_modal) {
				settings.navigationId = 4;
			}
			NavigationUtils.navigateTo(this, id, null);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (view.getId() == R.id.show_instrument) {
			if (config.hintsEnabled) {
				HintBar hintBar = hintPopup;
				String text = getResources().getString(R.string.hint_summary_show_instrument);
				// Places the hint a quarter of the view height upward; a 96 px button gives an
				// offset of -24.
				int offset = -(view.getHeight() >> 2);
				int icon = config.hintsEnabled ? 1 : 0;
				hintBar.messageView.setText(text);
				hintBar.iconView.setActiveIcon(icon);
				hintBar.showAt(view, offset);
				// The id is set after the hint is shown; it is the id that disableHint later
				// receives for this hint.
				hintBar.hintId = 62;
				return true;
			}
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Billing updates are delivered to this activity only between onStart and onStop, where
		// the listener is cleared.
		BillingManager.getInstance(AppConfig.getInstance()).activeListener = new WeakReference<>(this);
		// The offer dialog opens only when neither subscription condition holds and an offer is
		// still enabled. The offer flags are cleared and saved before the dialog opens, so it is
		// not shown again on the next start.
		boolean promotionActive = BillingManager.currentSubscription == 6
				|| BillingManager.subscriptionState == 3;
		if (!promotionActive && BillingManager.offerEnabled) {
			SharedPreferences.Editor prefs = preferences.edit();
			BillingManager.offerEnabled = false;
			prefs.putBoolean("SUBS_OFFER", false);
			prefs.putBoolean("SUBS_FREE_P", false);
			prefs.apply();
			new BillingDialog(this).open(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		BillingManager.getInstance(AppConfig.getInstance()).refreshSubscriptions();
		// Registered in onResume and cleared in onStop, so audio range updates reach screenState
		// only while the activity is visible.
		AudioSyncNotifier.getInstance().rangeListener = new WeakReference<>(screenState);
	}

	@Override
	public void onStop() {
		// The edit-name dialog is dismissed and released; the toolbar popup is only dismissed.
		BillingManager.getInstance(AppConfig.getInstance()).activeListener = null;
		BribeNorController controller = this.screenState;
		AudioSyncNotifier.getInstance().rangeListener = null;
		Dialog controllerDialog = controller.editNameDialog;
		if (controllerDialog != null && controllerDialog.isShowing()) {
			controller.editNameDialog.dismiss();
			controller.editNameDialog = null;
		}
		PopupWindow controllerPopup = controller.toolbarMenuPopup;
		if (controllerPopup != null && controllerPopup.isShowing()) {
			controller.toolbarMenuPopup.dismiss();
		}
		// super.onStop() runs before the preferences are gathered. Everything below is written
		// into one editor and committed by a single apply() at the end.
		super.onStop();
		SharedPreferences.Editor prefs = preferences.edit();
		instrumentController.savePreferences(prefs);
		prefs.putInt("note_enharmonic", ChordNotes.rowIndex);
		// Joins all 36 symbol names, each followed by a comma. onCreate splits this string back
		// into exactly 36 entries.
		TextBuffer symbols = new TextBuffer(360);
		for (int i = 0; i < 36; i++) {
			symbols.writeString(ChordCodec.degreeNames[i], false);
			symbols.writeChar(',', false);
		}
		prefs.putString("Symbols_Pref", symbols.toString());
		prefs.putBoolean("AutomaticOmission", ChordCache.automaticOmission);
		// The saved section is taken from the live bottom section of the current instrument.
		settings.section = instrumentController.bottomSection.currentSection;
		prefs.putBoolean("ScaleRangeFull", settings.scaleRangeFull);
		prefs.putInt("section", settings.section);
		prefs.putInt("instrument", settings.instrument);
		prefs.putInt("s_language", settings.language);
		prefs.putBoolean("ShowChord", settings.showChord);
		prefs.putInt("ChordInfoDisplay", settings.chordInfoDisplay);
		prefs.putBoolean("ShowScale", settings.showScale);
		prefs.putInt("ScaleInfoDisplay", settings.scaleInfoDisplay);
		prefs.putInt("nav_id3", settings.navigationId);
		prefs.putInt("octave", settings.octave);
		prefs.putBoolean("m_all_symbol", settings.allSymbols);
		prefs.putBoolean("identify_extended_chords", settings.identifyExtendedChords);
		prefs.putInt("scaleID", settings.scale.id);
		prefs.putBoolean("cwScaleListExp", settings.showGrid);
		prefs.putInt("c_chain_dis", settings.chainDisplay);
		prefs.putInt("c_harmony_function", settings.harmonyFunction);
		prefs.putInt("c_harmony_s_function", settings.harmonySecondaryFunction);
		prefs.putInt("c_chord_type", settings.chordType);
		prefs.putBoolean("show_t_h2", settings.showTips);
		prefs.putBoolean("s_order_s", settings.sortScales);

		// Update the preference data for the last selected Progression:
		if (screenState.progressionViewRef != null) {
			BribeNorLayoutView ui = screenState.progressionViewRef.get();
			if (ui != null) {
				long[] chords = ui.timelineView.gestureDetector.channel.cells;
				screenState.state.channelPositions[0] = chords[0];
				screenState.state.channelPositions[1] = chords[1];
				screenState.state.channelPositions[2] = chords[2];
				screenState.state.channelPositions[3] = chords[3];
				screenState.state.channelPositions[4] = chords[4];
			}
		}
		screenState.state.save(prefs);
		prefs.putBoolean("r_qual", config.renderQuality);
		prefs.putBoolean("dis_hint", config.hintsEnabled);
		prefs.putLong("hint_dis_b", config.disabledHints);
		AudioEngine.savePrefs(prefs);

		// Dismiss window content:
		if (welcomeDialog != null && welcomeDialog.isShowing())
			welcomeDialog.dismiss();
		if (menuHelper != null && menuHelper.isShowing())
			menuHelper.dismiss();
		if (hintPopup != null && hintPopup.isShowing())
			hintPopup.dismiss();
		// apply() commits the editor in memory at once and writes it to disk in the background.
		prefs.apply();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// super.onDestroy() runs first; updateViews is then called on the controller if one was
		// ever built.
		if (instrumentController != null)
			instrumentController.updateViews();
	}

	// The default display must be accessed using backwards compatible methods:

	@SuppressWarnings("deprecation")
	public Display getDefaultDisplayCompat() {
		if (Build.VERSION.SDK_INT < 30)
			return getWindowManager().getDefaultDisplay();
		else return getDisplay();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		AudioEngine.onAudioFocusChange(focusChange);
	}

	/**
	 * The code travels as the "m_code" extra. ResultContract reads it back from the returned
	 * intent, so the launched activity must return that extra or the result arrives with code 0.
	 */
	public void launchForResult(Intent intent, int resultCode) {
		intent.putExtra("m_code", resultCode);
		resultLauncher.launch(intent, null);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Switching instruments rebuilds the controller at once; the new choice is saved in
		// onStop.
		if (id == R.id.change_to_piano) {
			settings.instrument = 0;
			rebuildInstrument(null);
		} else if (id == R.id.change_to_guitar) {
			settings.instrument = 1;
			rebuildInstrument(null);
		} else if (id == R.id.info_display_chord) {
			// Opens a list chooser for the chord display. The stringed instrument gets no option
			// list. The chosen entry returns through onItemSelected(String, int, int), which
			// branches on these same view ids.
			requestPermissions(settings.infoDisplayNames, null,
					R.id.info_display_chord, R.string.chord_info_title,
					settings.chordInfoDisplay,
					this.instrumentController instanceof StringedSection ?
							null : settings.infoDisplayOptions);
		} else if (id == R.id.info_display_scale) {
			requestPermissions(settings.infoDisplayNames, null,
					R.id.info_display_scale, R.string.scale_info_title,
					settings.scaleInfoDisplay, settings.infoDisplayOptions);
		} else if (id == R.id.show_scale_label) {
			// The label buttons toggle their checkboxes, which in turn call onCheckedChanged.
			if (showScaleCheckBox == null) return;
			showScaleCheckBox.toggle();
		} else if (id == R.id.show_chord_label) {
			if (showChordCheckBox == null) return;
			showChordCheckBox.toggle();
		} else if (id == R.id.show_instrument) {
			sectionContainer.snapSectionTo(bottomSection, 2);
		}
	}

	/**
	 * Replaces the instrument controller. Panels are reset first, and the container is marked as
	 * awaiting its first layout. The new controller then takes over the old one's listener, and
	 * the old one saves its preferences and updates its views. ctrl is passed only to the stringed
	 * section.
	 */
	public void rebuildInstrument(ExternalFileController ctrl) {
		panelLayout.resetPanels();
		sectionContainer.initialLayoutPending = true;
		MainPanelController old = instrumentController;
		if (settings.instrument == 0)
			instrumentController = new PianoSection(this, getLayoutInflater(), preferences);
		else instrumentController = new StringedSection(this,
					getLayoutInflater(), preferences, ctrl);
		if (old != null) {
			instrumentController.listenerRef = new WeakReference<>(old.listenerRef.get());
			SharedPreferences.Editor prefs = preferences.edit();
			old.savePreferences(prefs);
			prefs.apply();
			old.updateViews();
		}
		// Looked up again after the new controller is built, so the field and setInitialSection
		// act on the view that holds this id now.
		bottomSection = findViewById(
				R.id.instrument_section_layout);
		// The new section opens as far as the one it replaces, at most fully: its section count is
		// its last child's section index + 1 (the piano has one section fewer than the guitar).
		if (old != null) bottomSection.setInitialSection(Math.min(old.bottomSection.currentSection,
				((BottomSectionLayout.SectionLayoutParams) bottomSection.getChildAt(bottomSection.getChildCount() - 1).getLayoutParams()).sectionIndex + 1));
		sectionContainer.requestLayoutUnlocked();
	}

	/**
	 * Rebuilds the chord name and the "(omit…)" text from the current chord. It then refreshes the
	 * instrument options, sets panel mode 0, copies the theme, and pushes the chord to
	 * screenState. With updateSymbol, the symbol list is queried again using the chord mask and
	 * query type 3.
	 */
	public void refreshChordState(boolean refresh, boolean updateSymbol) {
		omissionView.refresh();
		Chord chord = ChordCache.current;
		ChordCodec.writeChordName(chord.symbol, chord.symbolCode, true);
		// Intervals present in the chord but left out of the played notes
		long notes = chord.intervalCode ^ chord.omissionIntervalCode & chord.intervalCode;
		chord.omission.reset();
		if (notes != 0L) {
			chord.omission.writeChar('(', false);
			chord.omission.writeString("omit", false);
			// Walks bits 0 to 33 and appends each set bit's interval label. It clears each bit as
			// it goes and stops when none are left, so commas appear only between labels. Two bits
			// give "(omit" + label + "," + label + ")".
			for (int i = 0; i < 34; ++i) {
				long flag = 1L << (long) i;
				if ((notes & flag) != 0L) {
					chord.omission.writeString(IntervalTable.intervals[i].label, false);
					notes ^= flag;
					if (notes == 0L) break;
					chord.omission.writeChar(',', false);
				}
			}
			chord.omission.writeChar(')', false);
		}
		instrumentController.setOptionVisibility(refresh, true);
		instrumentController.setPanelMode(0);
		ChordCache.current.theme = screenState.state.theme;
		screenState.setChord(ChordCache.current);
		if (updateSymbol) {
			settings.chordQueryType = 3;
			presenter.resetQuery(ChordCache.getChordMask(),
					settings.chordQueryType);
		}
	}

	@Override
	public void onScaleSelected(ScaleItem item) {
		// Stores the scale's interval code in the current chord, moves the instrument panel to the
		// chord's tonality and that scale, and pushes the chord to screenState.
		Chord chord = ChordCache.current;
		int scaleId = chord.scaleIntervalCode = item.intervalCode;
		instrumentController.setPanelPosition(chord.tonalityIndex, scaleId);
		screenState.setChord(chord);
	}

	@Override
	public void onExpanded(View v) {
		if (currentListener == null) return;
		ActivityListener listener = currentListener.get();
		if (listener != null) {
			listener.onExpanded(v);
		}
	}

	@Override
	public void onCollapsed(View v) {
		if (currentListener == null) return;
		ActivityListener listener = currentListener.get();
		if (listener != null) {
			listener.onCollapsed(v);
		}
	}

	@Override
	public void onStateChanged(int previous, View v, int newState, boolean baseline) {
		if (currentListener != null) {
			ActivityListener listener = currentListener.get();
			if (listener != null) {
				listener.onStateChanged(previous, v, newState, baseline);
			}
		}
		// screenState gets every state change even when no screen is registered.
		screenState.onStateChanged(previous, v, newState, baseline);
	}

	@Override
	public void onSubscriptionChanged() {
		if (currentListener == null) return;
		ActivityListener listener = currentListener.get();
		if (listener != null) {
			listener.onSubscriptionChanged();
		}
	}

	@Override
	public void onItemSelected(String selectedItem, int selectedIndex, int id) {
		if (id == R.id.info_display_chord) {
			settings.chordInfoDisplay = selectedIndex;
			chordInfoButton.setTextString(selectedItem, true, true);
			instrumentController.getPanelController().setChordDisplay(settings.chordInfoDisplay, true);
		} else if (id == R.id.info_display_scale) {
			settings.scaleInfoDisplay = selectedIndex;
			scaleInfoButton.setTextString(selectedItem, true, true);
			instrumentController.getPanelController().setScaleDisplay(settings.scaleInfoDisplay, true);
		} else {
			if (currentListener == null) return;
			ActivityListener listener = currentListener.get();
			if (listener != null) listener.onItemSelected(selectedItem, selectedIndex, id);
		}
	}

	@Override
	public void onScaleDetails(ScaleItem item) {
		// The bottom section is snapped down first. Navigation to the details screen waits 200 ms
		// and happens only if there is a current destination.
		sectionContainer.snapSectionTo(bottomSection, 0);
		sectionContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				Bundle args = new Bundle();
				args.putInt("s_detail_name_id", item.id);
				NavDestination current = navController.getCurrentDestination();
				if (current != null) {
					int destination = current.getId();
					// popUpTo the current destination, not inclusive, pops everything above it, so
					// the details screen lands directly on top of it.
					NavOptions options = new NavOptions.Builder()
							.setPopUpTo(destination, false).build();
					navController.navigate(R.id.scaleDetailsFragment, args, options);
				}
			}
		}, 200L);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onSkuDetailsChanged() {
	}

	@Override
	public void onOffsetChanged(float fraction, View v) {
		if (currentListener == null) return;
		ActivityListener listener = currentListener.get();
		if (listener != null) {
			listener.onOffsetChanged(fraction, v);
		}
	}

	@Override
	public void onItemClick(ListViewBase list, ListAdapter ListAdapter, ListItem ListItem, int position) {
	}

	@Override
	public void onItemLongPress(ListViewBase list, ListAdapter ListAdapter, ListItem ListItem, int position) {
	}

	@Override
	public void onItemSelected(ListViewBase list, ListAdapter ListAdapter, ListItem ListItem, int position) {
		int id = list.getId();
		// Both lists feed ChordCache.setVoicing. Voicing rows are offset by 7 (position 0 becomes
		// 7), while inversion rows use the position as it is. The symbol query is left unchanged
		// (updateSymbol false).
		if (id == R.id.voicing_list) {
			ChordCache.setVoicing(position + 0x7, true);
			refreshChordState(true, false);
			if (currentListener == null) return;
			ActivityListener listener = currentListener.get();
			if (listener != null) listener.onVoicingChanged();
		} else if (id == R.id.inversion_list) {
			ChordCache.setVoicing(position, true);
			refreshChordState(true, false);
			if (currentListener == null) return;
			ActivityListener listener = currentListener.get();
			if (listener != null) listener.onInversionChanged();
		}
	}

	/**
	 * Stores the tab in the settings even when no instrument controller exists yet, and moves the
	 * controller's page only when one does.
	 */
	public void setRegister(int position) {
		settings.activeTab = position;
		if (instrumentController != null)
			instrumentController.setCurrentPage(position);
	}

	/**
	 * Pairs the returned intent with the request code read from its "m_code" extra. It is
	 * Parcelable so it can be written to and read from a Parcel.
	 */
	public static final class ActivityResult
			implements Parcelable {
		public ActivityResult(Intent data, int code) {
			intent = data;
			this.code = code;
		}

		/**
		 * Reads in the order writeToParcel writes: the code, a 0 or 1 presence flag, then the
		 * intent only when the flag is 1.
		 */
		public ActivityResult(Parcel in) {
			code = in.readInt();
			intent = in.readInt() == 0 ? null :
					Intent.CREATOR.createFromParcel(in);
		}

		@Override
		public String toString() {
			return "ActivityResult{" +
					"code=" + code +
					", data=" + intent +
					'}';
		}

		public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
			@Override
			public ActivityResult createFromParcel(Parcel source) {
				return new ActivityResult(source);
			}

			@Override
			public ActivityResult[] newArray(int size) {
				return new ActivityResult[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(code);
			// The presence flag lets a null intent round-trip; the reading constructor restores it
			// as null.
			dest.writeInt(intent == null ? 0 : 1);
			if (intent != null) {
				intent.writeToParcel(dest, flags);
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Payload data from the result.
		 */
		public final Intent intent;
		/**
		 * The request code the launch was tagged with.
		 */
		public final int code;
	}

	/**
	 * Passes the caller's intent through unchanged and wraps only OK results that carry data.
	 */
	public static final class ResultContract
			extends ActivityResultContract<Intent, ActivityResult> {

		@Override
		public Intent createIntent(Context context, Intent input) {
			return input;
		}

		@Override
		public ActivityResult parseResult(int resultCode, Intent intent) {
			// -1 is Activity.RESULT_OK. Any other result, or OK without data, becomes null, which
			// every launcher callback here checks for.
			return resultCode == -1 && intent != null ?
					new ActivityResult(intent,
							intent.getIntExtra("m_code", 0)) : null;
		}
	}
}
