/*
 * Runs the drum pattern editor screen by binding the shared DrumMachineState singleton to the
 * builder, library, menu and import views, and by turning their clicks, list picks and dialog
 * answers into edits of that model. Setup happens in a fixed order: onCreateView gets the model
 * and finds the views, onViewCreated posts setupTask and builds the popup menu, and setupTask
 * fills the 61 instrument slots and then wires the remaining listeners. Playback goes through
 * playbackTask, which flattens the unmuted channels of the current style into eventBuffer and
 * hands them to AudioEngine. Step counts come back through onCountUpdate while the fragment is
 * registered between onResume and onStop. File actions launch FileExplorerActivity or document
 * pickers, come back through onActivityResultReceived, and queue DrumLibraryManager tasks.
 */
package com.mivatia.pocketcomposer.activity.main.editor;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.animation2.SimpleAnimator;
import app.billing.BillingManager;
import app.billing.BillingDialog;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.main.BaseMainFragment;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.librarymanager.DrumLibraryManager;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.drummachine.BuilderLibraryView;
import com.mivatia.pocketcomposer.widget.drummachine.DrumBuilderLayout;
import com.mivatia.pocketcomposer.widget.drummachine.DrumBuilderView;
import com.mivatia.pocketcomposer.widget.layout.ExpandableCoordinatorLayout2;
import com.mivatia.pocketcomposer.widget.layout.OptionCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableChildrenLayout;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableIcon;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.slider.RangeSliderView;
import com.mivatia.pocketcomposer.widget.slider.SliderView;
import com.mivatia.pocketcomposer.widget.slider.circularslider.AbstractCircularSlider;
import app.dialog.ActionDialog;
import app.dialog.InfoDialog;
import app.dialog.ListDialog;
import app.dialog.TextInputDialog;
import app.dialog.YesNoDialog;
import app.cyrorio.CyroRioChannel;
import app.cyrorio.DrumList;
import app.cyrorio.DrumMachineState;
import app.cyrorio.DrumStyle;
import app.cyrorio.TimedItem;
import app.cyrorio.ItemList;
import app.cyrorio.DrumCursor;
import app.cyrorio.PresetNames;
import app.cyrorio.StyleChild;
import app.cyrorio.StyleChildList;
import app.cyrorio.StyleModel;
import app.notes.NoteNames;
import grid.GridConfig;
import app.hint.HintBar;
import app.io.FileUtils;
import app.io.ProjectDirectories;
import listmodel.ListAdapter;
import listmodel.ListItem;
import style.persist.StyleChangeListener;
import app.sheet.SheetStateListener;
import threads.Task;
import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import text.buffer.TrackingTextBuffer;

import java.lang.ref.WeakReference;

/**
 * One object serves as the listener for sliders, lists, dialogs, the builder, the library view and
 * the audio notifier, so each callback first tells its source apart by view id or request id.
 * Callbacks for sources the editor does not act on have empty bodies.
 */
public class EditorFragment extends BaseMainFragment
implements SliderView.SliderChangeListener,
AbstractCircularSlider.ChangeListener,
SheetStateListener, ListViewBase.ListViewListener,
InstrumentSelectDialog.InstrumentPickerListener,
DrumBuilderLayout.DrumBuilderListener, BuilderLibraryView.Listener,
StyleChangeListener, AudioSyncNotifier.CountListener, ListDialog.Callback,
RangeSliderView.RangeSliderChangeListener {
    
    /**
     * Indexed by the position picked in style_normalize_list, and each entry is the peak velocity
     * the normalize pass scales toward. For example, position 1 gives a target of 110.
     */
    public static final int[] NORMALIZE_VELOCITIES = { 127, 110, 100, 90, 80 };
    /**
     * Indexed by the position picked in style_limit_list. Positions 0 to 7 are lower bounds used
     * with an upper bound of 127, and positions 8 to 11 are upper bounds used with a lower bound
     * of 0. So position 3 clamps velocities to 40..127, and position 10 clamps them to 0..100.
     */
    public static final int[] LIMIT_VELOCITIES = { 10, 20, 30, 40, 50, 60, 70, 80, 80, 90, 100, 110 };
    
    /**
     * The static DrumMachineState.instance, assigned in onCreateView. It outlives the fragment's
     * views, so setupTask.run restores icons, labels and the open library from its flags when the
     * fragment is recreated.
     */
    public DrumMachineState editorModel;
    /**
     * Created in onViewCreated. It owns the save and export tasks that onActivityResultReceived
     * and the Save menu item queue, and it provides scheduleLoad for opening libraries.
     */
    public DrumLibraryManager libraryManager;
    
    /**
     * Reused between playback sends. playbackTask grows it with ensureCapacity and writes one
     * packed long per note into its data array, which is read back as long[].
     */
    public style.persist.ItemList eventBuffer = new style.persist.ItemList(80, 1);
    
    /**
     * Shown while a library is open and hidden, together with showing emptyLibraryLayout, when no
     * library is loaded.
     */
    public ExpandableCoordinatorLayout2 contentLayout;
    /**
     * The style manager menu, whose positions 0 to 7 are handled in onItemSelected. Its entries 6
     * and 7 are updated with scrollByDelta by updateLibraryButtons and by menu cases 4 and 5.
     */
    public HorizontalListView styleMenuList;
    
    /**
     * The placeholder with the create, open, template and import buttons. It is visible only while
     * contentLayout is gone.
     */
    public View emptyLibraryLayout;
    public LabelButton openLibraryButton, createLibraryButton, openTemplateButton, importExternalButton, importMidiButton,
            importNoteMapButton, timeSignatureButton, channelButton;

    public IconButton optionMenuButton;
    public IconButton4 playerIcon;
    public ExpandableIcon styleManagerIcon;
    public IconButton drumListIcon;
    public ExpandableChildrenLayout styleManagerLayout;
    public DrumBuilderLayout styleBuilderLayout;
    public OptionCoordinatorLayout optionLayout;
    
    public DrumBuilderView drumBuilderView;
    public BuilderLibraryView libraryView;
    public ListViewBase optionList, beatsList, beatsDivisionList;
    public InstrumentSelectDialog drumListDialog;
    /**
     * Loaded from string arrays in setupTask.run and indexed by midiTimeSignature and
     * midiInstrumentChannel. The same arrays supply the items of the matching ListDialog.
     */
    public String[] timeSignatureEntries, midiChannelEntries;
    
    /**
     * Loaded in onViewCreated. The beats division list position indexes it to get the quantize
     * value.
     */
    public int[] beatDivisionValues;

    /**
     * Created in onViewCreated. Its item 0 carries a check mark that mirrors
     * editorModel.loopEnabled.
     */
    public PopupMenu popupMenu;
    
    /**
     * One-time setup, posted from onViewCreated. execute fills the model (preferences and instrument slots).
     * run binds that model to the views and listeners created in onCreateView and onViewCreated.
     */
    public final Task setupTask = new Task() {
        // Builds model data only and touches no views. The views are filled in afterwards by run.
        @Override
        public void execute(Task task) {
            MainActivity activity = (MainActivity) getActivity();
            // Both halves check for a detached fragment on their own, because the task may be run
            // after the activity is gone.
            if (activity == null) return;
            
            // Sets the section container's layoutDisabled flag before the model is built. run ends by
            // calling sectionContainer.requestLayoutUnlocked().
            activity.sectionContainer.layoutDisabled = true;
            // Preferences are loaded before the slots are filled, so the slots are always rebuilt
            // from scratch on top of the loaded state.
            editorModel.loadPreferences(activity.preferences);
            
            // Initialize drum instrument slots
            editorModel.instrumentSlots[0] = 
                   new StyleModel(editorModel.symbolBitmaps[27], activity.getString(com.mivatia.pcomposer.R.string.midi_drum_acoustic_bass_drum),
                    activity.getString(R.string.midi_drum_suffix_acoustic), 35, 8);
            // Each slot pairs a symbol bitmap and a display name, an optional suffix, and two
            // numbers. The first number matches the General MIDI percussion key of the named
            // sound. In every slot the second number is the first minus 27: slot 0 has 35 and 8,
            // and slot 59 has 27 and 0. As a result the second numbers run 0 to 60 without gaps,
            // although they do not follow the slot index.
            editorModel.instrumentSlots[1] =
                    new StyleModel(editorModel.symbolBitmaps[27], activity.getString(com.mivatia.pcomposer.R.string.midi_drum_bass_drum_1),
                            36, 9);
            editorModel.instrumentSlots[2] =
                    new StyleModel(editorModel.symbolBitmaps[24], activity.getString(R.string.midi_drum_acoustic_snare),
                            activity.getString(R.string.midi_drum_suffix_acoustic2), 38, 11);
            editorModel.instrumentSlots[3] =
                    new StyleModel(editorModel.symbolBitmaps[24], activity.getString(R.string.midi_drum_electric_snare),
                            activity.getString(R.string.midi_drum_suffix_electric), 40, 13);
            editorModel.instrumentSlots[4] =
                    new StyleModel(editorModel.symbolBitmaps[25], activity.getString(R.string.midi_drum_hand_clap),
                            39, 12);
            // Sounds without a variant name use the constructor without a suffix string.
            editorModel.instrumentSlots[5] =
                    new StyleModel(editorModel.symbolBitmaps[32], activity.getString(R.string.midi_drum_slap), 28, 1);
            editorModel.instrumentSlots[6] =
                    new StyleModel(editorModel.symbolBitmaps[18], activity.getString(R.string.midi_drum_vibraslap), 58, 31);
            editorModel.instrumentSlots[7] =
                    new StyleModel(editorModel.symbolBitmaps[26], activity.getString(R.string.midi_drum_sticks), 31, 4);
            editorModel.instrumentSlots[8] =
                    new StyleModel(editorModel.symbolBitmaps[26], activity.getString(R.string.midi_drum_side_stick), 37, 10);
            editorModel.instrumentSlots[9] =
                    new StyleModel(editorModel.symbolBitmaps[21], activity.getString(R.string.midi_drum_high_tom),
                            activity.getString(R.string.midi_drum_suffix_high), 50, 23);
            editorModel.instrumentSlots[10] =
                    new StyleModel(editorModel.symbolBitmaps[21], activity.getString(R.string.midi_drum_hi_mid_tom),
                            activity.getString(R.string.midi_drum_suffix_hi_mid), 48, 21);
            editorModel.instrumentSlots[11] =
                    new StyleModel(editorModel.symbolBitmaps[21], activity.getString(R.string.midi_drum_low_mid_tom),
                            activity.getString(R.string.midi_drum_suffix_low_mid), 47, 20);
            editorModel.instrumentSlots[12] =
                    new StyleModel(editorModel.symbolBitmaps[21], activity.getString(R.string.midi_drum_low_tom),
                            activity.getString(R.string.midi_drum_suffix_low), 45, 18);
            editorModel.instrumentSlots[13] =
                    new StyleModel(editorModel.symbolBitmaps[23], activity.getString(R.string.midi_drum_high_floor_tom),
                            activity.getString(R.string.midi_drum_suffix_high), 43, 16);
            editorModel.instrumentSlots[14] =
                    new StyleModel(editorModel.symbolBitmaps[23], activity.getString(R.string.midi_drum_low_floor_tom),
                            activity.getString(R.string.midi_drum_suffix_low), 41, 14);
            editorModel.instrumentSlots[15] =
                    new StyleModel(editorModel.symbolBitmaps[22], activity.getString(R.string.midi_drum_closed_hi_hat),
                            activity.getString(R.string.midi_drum_suffix_closed), 42, 15);
            editorModel.instrumentSlots[16] =
                    new StyleModel(editorModel.symbolBitmaps[22], activity.getString(R.string.midi_drum_pedal_hi_hat),
                            activity.getString(R.string.midi_drum_suffix_pedal), 44, 17);
            editorModel.instrumentSlots[17] =
                    new StyleModel(editorModel.symbolBitmaps[22], activity.getString(R.string.midi_drum_open_hi_hat),
                            activity.getString(R.string.midi_drum_suffix_open), 46, 19);
            editorModel.instrumentSlots[18] =
                    new StyleModel(editorModel.symbolBitmaps[17], activity.getString(R.string.midi_drum_crash_cymbal_1),
                            activity.getString(R.string.midi_drum_suffix_crash_one), 49, 22);
            editorModel.instrumentSlots[19] =
                    new StyleModel(editorModel.symbolBitmaps[17], activity.getString(R.string.midi_drum_crash_cymbal_2),
                            activity.getString(R.string.midi_drum_suffix_crash_two), 57, 30);
            editorModel.instrumentSlots[20] =
                    new StyleModel(editorModel.symbolBitmaps[17], activity.getString(R.string.midi_drum_ride_cymbal_1),
                            activity.getString(R.string.midi_drum_suffix_ride_one), 51, 24);
            editorModel.instrumentSlots[21] =
                    new StyleModel(editorModel.symbolBitmaps[17], activity.getString(R.string.midi_drum_ride_cymbal_2),
                            activity.getString(R.string.midi_drum_suffix_ride_two), 59, 32);
            editorModel.instrumentSlots[22] =
                    new StyleModel(editorModel.symbolBitmaps[17], activity.getString(R.string.midi_drum_splash_cymbal),
                            activity.getString(R.string.midi_drum_suffix_splash), 55, 28);
            editorModel.instrumentSlots[23] =
                    new StyleModel(editorModel.symbolBitmaps[17], activity.getString(R.string.midi_drum_chinese_cymbal),
                            activity.getString(R.string.midi_drum_suffix_chinese), 52, 25);
            editorModel.instrumentSlots[24] =
                    new StyleModel(editorModel.symbolBitmaps[17], activity.getString(R.string.midi_drum_ride_bell),
                            activity.getString(R.string.midi_drum_suffix_bell), 53, 26);
            editorModel.instrumentSlots[25] =
                    new StyleModel(editorModel.symbolBitmaps[16], activity.getString(R.string.midi_drum_hi_bongo),
                            activity.getString(R.string.midi_drum_suffix_hi), 60, 33);
            editorModel.instrumentSlots[26] =
                    new StyleModel(editorModel.symbolBitmaps[16], activity.getString(R.string.midi_drum_low_bongo),
                            activity.getString(R.string.midi_drum_suffix_low), 61, 34);
            editorModel.instrumentSlots[27] =
                    new StyleModel(editorModel.symbolBitmaps[15], activity.getString(R.string.midi_drum_mute_hi_conga),
                            activity.getString(R.string.midi_drum_suffix_mute_hi), 62, 35);
            editorModel.instrumentSlots[28] =
                    new StyleModel(editorModel.symbolBitmaps[15], activity.getString(R.string.midi_drum_open_hi_conga),
                            activity.getString(R.string.midi_drum_suffix_open_hi), 63, 36);
            editorModel.instrumentSlots[29] =
                    new StyleModel(editorModel.symbolBitmaps[15], activity.getString(R.string.midi_drum_low_conga),
                            activity.getString(R.string.midi_drum_suffix_low), 64, 37);
            // Several slots share one bitmap index, for example the toms and the cymbals, so the
            // symbol groups related sounds while the name and suffix tell them apart.
            editorModel.instrumentSlots[30] =
                    new StyleModel(editorModel.symbolBitmaps[4], activity.getString(R.string.midi_drum_shaker), 82, 55);
            editorModel.instrumentSlots[31] =
                    new StyleModel(editorModel.symbolBitmaps[12], activity.getString(R.string.midi_drum_cabasa), 69, 42);
            editorModel.instrumentSlots[32] =
                    new StyleModel(editorModel.symbolBitmaps[11], activity.getString(R.string.midi_drum_maracas), 70, 43);
            editorModel.instrumentSlots[33] =
                    new StyleModel(editorModel.symbolBitmaps[9], activity.getString(R.string.midi_drum_short_guiro),
                            activity.getString(R.string.midi_drum_suffix_short), 73, 46);
            editorModel.instrumentSlots[34] =
                    new StyleModel(editorModel.symbolBitmaps[9], activity.getString(R.string.midi_drum_long_guiro),
                            activity.getString(R.string.midi_drum_suffix_Long), 74, 47);
            editorModel.instrumentSlots[35] =
                    new StyleModel(editorModel.symbolBitmaps[10], activity.getString(R.string.midi_drum_short_whistle),
                            activity.getString(R.string.midi_drum_suffix_short), 71, 44);
            editorModel.instrumentSlots[36] =
                    new StyleModel(editorModel.symbolBitmaps[10], activity.getString(R.string.midi_drum_long_whistle),
                            activity.getString(R.string.midi_drum_suffix_Long), 72, 45);
            editorModel.instrumentSlots[37] =
                    new StyleModel(editorModel.symbolBitmaps[14], activity.getString(R.string.midi_drum_high_timbale),
                            activity.getString(R.string.midi_drum_suffix_high), 65, 38);
            editorModel.instrumentSlots[38] =
                    new StyleModel(editorModel.symbolBitmaps[14], activity.getString(R.string.midi_drum_low_timbale),
                            activity.getString(R.string.midi_drum_suffix_low), 66, 39);
            editorModel.instrumentSlots[39] =
                    new StyleModel(editorModel.symbolBitmaps[13], activity.getString(R.string.midi_drum_high_agogo),
                            activity.getString(R.string.midi_drum_suffix_high), 67, 40);
            editorModel.instrumentSlots[40] =
                    new StyleModel(editorModel.symbolBitmaps[13], activity.getString(R.string.midi_drum_low_agogo),
                            activity.getString(R.string.midi_drum_suffix_low), 68, 41);
            editorModel.instrumentSlots[41] =
                    new StyleModel(editorModel.symbolBitmaps[20], activity.getString(R.string.midi_drum_tambourine), 54, 27);
            editorModel.instrumentSlots[42] =
                    new StyleModel(editorModel.symbolBitmaps[19], activity.getString(R.string.midi_drum_cowbell), 56, 29);
            editorModel.instrumentSlots[43] =
                    new StyleModel(editorModel.symbolBitmaps[5], activity.getString(com.mivatia.pcomposer.R.string.midi_drum_mute_triangle),
                            activity.getString(R.string.midi_drum_suffix_mute), 80, 53);
            editorModel.instrumentSlots[44] =
                    new StyleModel(editorModel.symbolBitmaps[5], activity.getString(R.string.midi_drum_open_triangle),
                            activity.getString(R.string.midi_drum_suffix_open), 81, 54);
            editorModel.instrumentSlots[45] =
                    new StyleModel(editorModel.symbolBitmaps[3], activity.getString(R.string.midi_drum_jingle_bell), 83, 56);
            editorModel.instrumentSlots[46] =
                    new StyleModel(editorModel.symbolBitmaps[2], activity.getString(R.string.midi_drum_bell_tree), 84, 57);
            editorModel.instrumentSlots[47] =
                    new StyleModel(editorModel.symbolBitmaps[8], activity.getString(R.string.midi_drum_claves), 75, 48);
            editorModel.instrumentSlots[48] =
                    new StyleModel(editorModel.symbolBitmaps[7], activity.getString(R.string.midi_drum_hi_wood_block),
                            activity.getString(R.string.midi_drum_suffix_hi), 76, 49);
            editorModel.instrumentSlots[49] =
                    new StyleModel(editorModel.symbolBitmaps[7], activity.getString(R.string.midi_drum_low_wood_block),
                            activity.getString(R.string.midi_drum_suffix_low), 77, 50);
            editorModel.instrumentSlots[50] =
                    new StyleModel(editorModel.symbolBitmaps[1], activity.getString(R.string.midi_drum_castanets), 85, 58);
            editorModel.instrumentSlots[51] =
                    new StyleModel(editorModel.symbolBitmaps[6], activity.getString(R.string.midi_drum_mute_cuica),
                            activity.getString(R.string.midi_drum_suffix_mute2), 78, 51);
            editorModel.instrumentSlots[52] =
                    new StyleModel(editorModel.symbolBitmaps[6], activity.getString(R.string.midi_drum_open_cuica),
                            activity.getString(R.string.midi_drum_suffix_open2), 79, 52);
            editorModel.instrumentSlots[53] =
                    new StyleModel(editorModel.symbolBitmaps[0], activity.getString(R.string.midi_drum_mute_surdo),
                            activity.getString(R.string.midi_drum_suffix_mute), 86, 59);
            editorModel.instrumentSlots[54] =
                    new StyleModel(editorModel.symbolBitmaps[0], activity.getString(R.string.midi_drum_open_surdo),
                            activity.getString(R.string.midi_drum_suffix_open), 87, 60);
            editorModel.instrumentSlots[55] =
                    new StyleModel(editorModel.symbolBitmaps[31], activity.getString(R.string.midi_drum_scratch_push),
                            activity.getString(R.string.midi_drum_suffix_push), 29, 2);
            editorModel.instrumentSlots[56] =
                    new StyleModel(editorModel.symbolBitmaps[31], activity.getString(R.string.midi_drum_scratch_pull),
                            activity.getString(R.string.midi_drum_suffix_pull), 30, 3);
            editorModel.instrumentSlots[57] =
                    new StyleModel(editorModel.symbolBitmaps[28], activity.getString(R.string.midi_drum_metronome_click),
                            activity.getString(R.string.midi_drum_suffix_click), 33, 6);
            editorModel.instrumentSlots[58] =
                    new StyleModel(editorModel.symbolBitmaps[28], activity.getString(R.string.midi_drum_metronome_bell),
                            activity.getString(R.string.midi_drum_suffix_bell), 34, 7);
            editorModel.instrumentSlots[59] =
                    new StyleModel(editorModel.symbolBitmaps[33], activity.getString(R.string.midi_drum_high_q), 27, 0);
            // Slot 60 is the last slot filled, so instrumentSlots must hold at least 61 entries or
            // this assignment throws ArrayIndexOutOfBoundsException. The instrument dialog refresh
            // in onClick covers the same 61 items.
            editorModel.instrumentSlots[60] =
                    new StyleModel(editorModel.symbolBitmaps[29], activity.getString(R.string.midi_drum_square_click), 32, 5);
        }
    
        @Override
        public void run() {
            // Runs after execute on the same Task. Every view reference used below was assigned in
            // onCreateView, so the fragment must still have its view.
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) return;
    
            AppConfig.getInstance();
            
            // The dialog is created before drumListIcon gets its click listener further down, so
            // the drum list branch of onClick never sees a null drumListDialog.
            drumListDialog = new InstrumentSelectDialog(activity, EditorFragment.this);
            
            // popupMenu is created in onViewCreated after this task has been posted, so this line depends on
            // run executing after onViewCreated has returned. Menu item 0 must stay the loop toggle for this
            // check mark to match loopEnabled.
            popupMenu.getMenu().getItem(0).setChecked(editorModel.loopEnabled);
            
            // Setup import buttons
            createLibraryButton.setOnClickListener(EditorFragment.this);
            // Import buttons do nothing until this point, because their listeners are set only
            // once the model has been loaded.
            openLibraryButton.setOnClickListener(EditorFragment.this);
            openTemplateButton.setOnClickListener(EditorFragment.this);
            importExternalButton.setOnClickListener(EditorFragment.this);
            importMidiButton.setOnClickListener(EditorFragment.this);
            importNoteMapButton.setOnClickListener(EditorFragment.this);
            // The label comes from PresetNames indexed by drumSelectionIndex, so that index must
            // lie within the preset array. It is later updated by the ListDialog callback.
            importNoteMapButton.setTextString(PresetNames.presetNames[editorModel.drumSelectionIndex],
                    true, true);
            // The label text may change width, so a layout pass is requested after each
            // setTextString.
            importNoteMapButton.requestLayout();
            
            // Setup time signature button
            Resources resources = activity.getResources();
            timeSignatureButton.setOnClickListener(EditorFragment.this);
            timeSignatureEntries = resources.getStringArray(com.mivatia.pcomposer.R.array.import_midi_duration);
            timeSignatureButton.setTextString(
                            timeSignatureEntries[editorModel.midiTimeSignature], true, true);
            timeSignatureButton.requestLayout();
            
            // Setup instrument channel button
            channelButton.setOnClickListener(EditorFragment.this);
            midiChannelEntries = resources.getStringArray(R.array.import_midi_channel_entries);
            // midiInstrumentChannel indexes the channel entries array the same way
            // midiTimeSignature indexes the duration array above.
            channelButton.setTextString(midiChannelEntries[editorModel.midiInstrumentChannel],
                    true, true);
            channelButton.requestLayout();
            
            // modified is true when a library was created or edited and not yet saved or closed.
            // Because the model is a singleton, a recreated fragment reopens the builder in that
            // case instead of showing the empty placeholder.
            if (editorModel.modified) {
                openBuilder();
                
                // Restore the grid settings of the current style
                ItemList styleMap = editorModel.styleMap;
                // A visibleCount of -1 or lower skips the restore, and currentItem may still
                // return null, which is checked next.
                if (styleMap.visibleCount > -1) {
                    DrumStyle style = (DrumStyle) styleMap.currentItem();
                    if (style != null) {
                        // The style's instrument mask and grid settings are copied into the shared
                        // GridConfig before showStyle. This matters because showStyle itself does
                        // not sync the grid.
                        editorModel.drumSelection = style.instruments;
                        editorModel.styleHelper.beatQuantize = style.beatQuantize;
                        editorModel.styleHelper.beatQuantizeIndex = style.beatQuantizeIndex;
                        editorModel.styleHelper.timeSignatureNumerator = style.timeSignatureNumerator;
                    
                        // Show current style in builder
                        showStyle(style);
                        // The play icon and builder cursor follow model.playing, which may still
                        // be true from before the fragment was recreated.
                        playerIcon.setIcon(editorModel.playing ? 1 : 0, false);
                        drumBuilderView.setPlaying(editorModel.playing);
                    }
                }
                
            } else {
                emptyLibraryLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
            }
            
            // The style menu listener is set here, unlike the other list listeners set in
            // onCreateView, so style menu picks are ignored until setup has finished.
            styleMenuList.setListViewListener(EditorFragment.this);
            
            styleManagerIcon.setOnClickListener(EditorFragment.this);
            // The style menu entries are brought in line with whether any style is currently
            // selected.
            updateLibraryButtons(editorModel.styleMap.selectedCount > 0);
            
            // childrenExp above 0 restores the style manager icon to its open look.
            if (editorModel.childrenExp > 0) {
                // Active icon 1 with selected true is the open look; onExpanded sets the same
                // pair.
                styleManagerIcon.setActiveIcon(1);
                styleManagerIcon.setSelected(true);
            } else {
                styleManagerIcon.setActiveIcon(0);
                styleManagerIcon.setSelected(false);
            }
            
            // Setup action buttons
            playerIcon.setOnClickListener(EditorFragment.this);
            // Action button listeners are attached last, after the dialog, menu and labels they
            // depend on exist.
            drumListIcon.setOnClickListener(EditorFragment.this);
            optionMenuButton.setOnClickListener(EditorFragment.this);
            navigatorButton.setOnClickListener(EditorFragment.this);
            audioSettingIcon.setOnClickListener(EditorFragment.this);
            // The audio setting icon shows the state reported by AudioEngine.getVolumeIcon.
            audioSettingIcon.setActiveIcon(AudioEngine.getVolumeIcon());
            // Releases the layout lock that execute set with layoutDisabled, now that every view
            // has its final content.
            activity.sectionContainer.requestLayoutUnlocked();
            
            // Registers the fragment as the content layout's offset listener; onOffsetChanged
            // itself has an empty body.
            contentLayout.setOffsetListener(EditorFragment.this);
        }
    };
    
    /**
     * Submitted to AudioEngine.threadPool by playPattern each time the pattern must be resent. All
     * of its work happens in execute and run is empty. The same Task instance is reused for every
     * send.
     */
    public final Task playbackTask = new Task() {
        
        @Override
        public void execute(Task task) {
            // Nothing is sent when there is no style map or no current style.
            ItemList styleMap = editorModel.styleMap;
            if (styleMap == null) return;
            DrumStyle style = (DrumStyle) styleMap.currentItem();
            if (style == null) return;
            
            // The first pass only sizes the buffer. It sums the note counts of the unmuted,
            // non-null channels and stops once the sum passes 1000. For example, two unmuted
            // channels of 600 notes each give a count of 1200 after the second channel.
            int numSteps = 0;
            DrumList list = style.list;
            
            // Count active events
            int numChannels = list.inUseCount;
            for (int i = 0; i < numChannels; i++) {
                CyroRioChannel channel = list.get(i);
                if ((channel != null) && (!channel.mute)) {
                    numSteps += channel.styleChildList.inUse;
                    if (numSteps > 1000) break;
                }
            }
            
            // The buffer is grown before the fill pass, so the fill can write at least as many
            // entries as the first pass counted.
            eventBuffer.ensureCapacity(numSteps);
            int index = 0;
            
            // Fill with active events
            for (int i = 0; i < numChannels && index <= 1000; i++) {
                CyroRioChannel channel = list.get(i);
                if ((channel != null) && (!channel.mute)) {
                    for (int j = 0; j < channel.styleChildList.inUse; j++) {
                        StyleChild child = (StyleChild) channel.styleChildList.elements[j];
                        ((long[]) eventBuffer.data)[index++] = child.params;
                        if (index > 1000) break;
                    }
                }
            }
            
            // Send events to engine
            long[] data = (long[]) eventBuffer.data;
            // The local copy shadows the field so that the engine call reads one model reference.
            DrumMachineState editorModel = EditorFragment.this.editorModel;
            // The pattern length is timeSignatureNumerator × 24 × 4, which is 96 per beat; 4 beats
            // give 384, the same per-beat unit used for noteLength and quantize_duration. The last
            // argument is currentStep only when recording is set, otherwise -1. recording is then
            // cleared, so each request to restart from the cursor applies to exactly one send.
            AudioEngine.playEditorPattern(data, index, editorModel.loopEnabled,
                    editorModel.styleHelper.timeSignatureNumerator * 24 * 4,
                    editorModel.recording ? editorModel.currentStep : -1);
        
            // Disable recording
            editorModel.recording = false;
        }

        @Override
        public void run() {}
    };
    
    @Override
    public void onCountUpdate(int count) {
        // Stores the step reported by the audio notifier and asks the builder to redraw with a
        // posted invalidate rather than drawing directly.
        EditorFragment.this.editorModel.currentStep = count;
        EditorFragment.this.drumBuilderView.postInvalidateOnAnimation();
    }
    
    /**
     * Registers this fragment for step counts through a WeakReference, so the singleton notifier
     * does not keep a detached fragment alive. onStop clears the reference again.
     */
    @Override
    public void onResume() {
        super.onResume();
        AudioSyncNotifier notifier = AudioSyncNotifier.getInstance();
        // Only one count listener is held at a time, so registering here replaces any earlier one.
        notifier.countListener = new WeakReference<>(this);
    }
    
    @Override
    public void onItemSelected(ListViewBase listView, ListAdapter adapter, ListItem item, int pos) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        int updateId = listView.getId();
        YesNoDialog dialog;
        String title;
        String message;
    
        // Style manager menu positions: 0 create, 1 remove, 2 add, 3 rename, 4 select all, 5 clear
        // selection, 6 start styleList, 7 stop styleList.
        if (updateId == com.mivatia.pcomposer.R.id.style_manager_menu_list) {
            Resources resources = activity.getResources();
            switch (pos) {
                case 0: {
                    // Runs when the user confirms a name. It either clones the channel layout of
                    // the style under the library cursor or, when there is none, creates a style
                    // from the editor's current instrument mask and grid.
                    TextInputDialog.OnTextEnteredListener createCallback = new TextInputDialog.OnTextEnteredListener() {
                        @Override
                        public void onTextEntered(int requestId, CharSequence text) {
                            EditorFragment fragment = EditorFragment.this;
                            BuilderLibraryView library = fragment.libraryView;
                            DrumMachineState model = fragment.editorModel;
                            GridConfig grid = model.styleHelper;
                            long selection = model.drumSelection;
                            ItemList styles = library.items;
                            DrumStyle source = (DrumStyle) styles.get(styles.cursor);
                            if (source != null) {
                                // Copy the channel setup of the active style without its notes
                                int index = source.position + 1;
                                DrumStyle style = (DrumStyle) library.items.appendItem(index);
                                if (style != null) {
                                    // The library selection is cleared before the new style is
                                    // titled and shown, so the new style is not shown among
                                    // earlier selections.
                                    library.clearSelection(false);
                                    style.updateTitle(library, text);
                                    // The instrument mask and grid settings are copied first, so
                                    // showStyle at the end lays the new style out with the
                                    // source's beats and quantize.
                                    style.instruments = source.instruments;
                                    style.beatQuantize = source.beatQuantize;
                                    style.beatQuantizeIndex = source.beatQuantizeIndex;
                                    style.timeSignatureNumerator = source.timeSignatureNumerator;
                                    DrumList channels = style.list;
                                    DrumList sourceChannels = source.list;
                                    int count = channels.inUseCount;
                                    int sourceCount = sourceChannels.inUseCount;
                                    // If the new style already has more in-use channels than the
                                    // source, the surplus gets flag 1, the same flag the remove
                                    // action sets on a style. If the source has more channels than
                                    // the list can hold, the list is grown and filled with fresh
                                    // CyroRioChannel objects, so the copy loop below never reads a
                                    // null slot.
                                    if (count > sourceCount) {
                                        for (; sourceCount < channels.inUseCount; sourceCount++) {
                                            ((CyroRioChannel) channels.elements[sourceCount]).flags = 1;
                                        }
                                    } else if (sourceCount > channels.size) {
                                        // Capacity is reserved for one more than the source count
                                        // before empty channels are created up to the source's
                                        // in-use count. For example, a source with 5 channels and
                                        // a new style with size 3 ends up with 5 allocated
                                        // channels.
                                        channels.ensureCapacity(sourceCount + 1);
                                        while (channels.size < sourceChannels.inUseCount) {
                                            channels.elements[channels.size] = new CyroRioChannel();
                                            channels.size++;
                                        }
                                    }
                                    int i = 0;
                                    int total;
                                    // The loop copies each source channel's routing and mix
                                    // settings, unmutes the copy and clears its notes.
                                    // sourceChannels.inUseCount is read again on each pass, and
                                    // its last value becomes the new list's inUseCount.
                                    while (true) {
                                        total = sourceChannels.inUseCount;
                                        if (i >= total) {
                                            break;
                                        }
                                        CyroRioChannel channel = (CyroRioChannel) channels.elements[i];
                                        CyroRioChannel sourceChannel = (CyroRioChannel) sourceChannels.elements[i];
                                        channel.styleModelReference = sourceChannel.styleModelReference;
                                        channel.cyroRioIndex = sourceChannel.cyroRioIndex;
                                        channel.instrument = sourceChannel.instrument;
                                        channel.flags = sourceChannel.flags;
                                        channel.volume = sourceChannel.volume;
                                        channel.pan = sourceChannel.pan;
                                        channel.channel = sourceChannel.channel;
                                        channel.program = sourceChannel.program;
                                        channel.mute = false;
                                        channel.styleChildList.clear();
                                        i++;
                                    }
                                    channels.inUseCount = total;
                                    // An activeTrack of -1 leaves no channel selected in the new
                                    // style.
                                    channels.activeTrack = -1;
                                    // needsLayoutUpdate is set before refreshItems so the refresh
                                    // recomputes the library layout that now includes the new
                                    // style. The library then scrolls to the style and shows it.
                                    library.needsLayoutUpdate = true;
                                    library.refreshItems();
                                    library.scrollToItem(style);
                                    ((EditorFragment) library.listener).showStyle(style);
                                    return;
                                }
                            } else {
                                ItemList list = library.items;
                                // When there is no cursor style, the insert position is one past
                                // the item at visibleCount, or 0 when that lookup returns null.
                                TimedItem last = (DrumStyle) list.get(list.visibleCount);
                                int index = last != null ? last.position + 1 : 0;
                                DrumStyle style = (DrumStyle) library.items.appendItem(index);
                                if (style != null) {
                                    library.clearSelection(false);
                                    style.updateTitle(library, text);
                                    // Without a source style, the new style takes the model's
                                    // current drum selection and grid settings and keeps the
                                    // channels appendItem gave it.
                                    style.instruments = selection;
                                    style.beatQuantize = grid.beatQuantize;
                                    style.beatQuantizeIndex = grid.beatQuantizeIndex;
                                    style.timeSignatureNumerator = grid.timeSignatureNumerator;
                                    library.needsLayoutUpdate = true;
                                    library.refreshItems();
                                    library.scrollToItem(style);
                                    ((EditorFragment) library.listener).showStyle(style);
                                }
                            }
                        }
                    };
                    // The title is localized and no text is prefilled for a new style.
                    new TextInputDialog(activity, createCallback)
                            .openWithText(getResources().getString(R.string.midi_drum_editor_create_style), null, 2);
                    return;
                }
                    
                case 1:
                    // The removal runs in onReject and onAccept does nothing; the dialog text is
                    // set after the switch.
                    dialog = YesNoDialog.create(activity, new ActionDialog.Listener() {
                        @Override
                        public void onReject() {
                            DrumStyle activeChild = EditorFragment.this.libraryView.getActiveChild();
                            // Returns early when neither an active nor a selected style exists.
                            if ((activeChild == null ? EditorFragment.this.libraryView.getSelectedChild() : activeChild) == null) {
                                return;
                            }
                            BuilderLibraryView library = EditorFragment.this.libraryView;
                            ItemList styles = library.items;
                            // With nothing selected, only the style under the cursor is removed.
                            // It gets flag 1, the same bit the rename loops stop at, and
                            // refreshItems then rebuilds the visible list.
                            if (styles.selectedCount == 0) {
                                int activeIndex = styles.cursor;
                                app.cyrorio.ListItem removed = (DrumStyle) styles.currentItem();
                                if (removed != null) {
                                    removed.flags = 1;
                                    library.refreshItems();
                                    ItemList remaining = library.items;
                                    // When the last style is gone, the library scrolls home and
                                    // the builder is hidden. Otherwise the cursor is clamped into
                                    // the shorter list and the style there is selected. For
                                    // example, removing the last of 5 styles with the cursor at 4
                                    // selects the new last style if clampCursor limits the cursor
                                    // to the remaining count.
                                    if (remaining.visibleCount == 0) {
                                        library.scrollOffset = 0;
                                        library.scrollTo(0, 0);
                                        ((EditorFragment) library.listener).styleBuilderLayout.setVisibility(View.GONE);
                                    } else {
                                        DrumStyle style = (DrumStyle) remaining.get(remaining.clampCursor(activeIndex));
                                        library.scrollToItem(style);
                                        ((EditorFragment) library.listener).selectStyle(style);
                                    }
                                }
                            } else {
                                library.removeSelected();
                            }
                            EditorFragment fragment = EditorFragment.this;
                            DrumMachineState model = fragment.editorModel;
                            // This check runs after both removal paths, including removeSelected,
                            // so removing a whole selection also resets the builder.
                            if (model.styleMap.visibleCount == 0) {
                                // Library is empty, fall back to the default channels and stop playback
                                DrumBuilderLayout layout = fragment.styleBuilderLayout;
                                StyleModel[] slots = model.instrumentSlots;
                                layout.sequence = layout.emptyTrack;
                                // An instrument mask of 0L gives the channel rack the default
                                // slots with no drums picked.
                                layout.channelRack.setChannels(slots, 0L);
                                layout.listener.onStepsChanged();
                                layout.refreshTrackState();
                                // Stops playback in the same order as the player icon's stop
                                // branch, so the view, icon and engine agree.
                                if (model.playing) {
                                    model.currentStep = -1;
                                    fragment.drumBuilderView.setPlaying(false);
                                    fragment.playerIcon.setSelected(false);
                                    AudioEngine.stop();
                                    model.playing = false;
                                    fragment.playerIcon.setIcon(0, true);
                                }
                            }
                        }

                        @Override
                        public void onAccept() {}
                    });
                    title = resources.getString(R.string.midi_drum_editor_remove_style);
                    message = resources.getString(R.string.midi_drum_editor_remove_message);
                    break;
                    
                // Adding is capped when 119 or more styles are visible. It also needs an active or
                // selected style, as removal does.
                case 2: {
                    DrumStyle activeChild = libraryView.getActiveChild();
                    if ((activeChild == null ? libraryView.getSelectedChild() : activeChild) == null) {
                        return;
                    }
                    BuilderLibraryView library = this.libraryView;
                    ItemList styles = library.items;
                    if (styles.visibleCount >= 119) {
                        return;
                    }
                    if (styles.selectedCount == 0) {
                        // With no selection, a new item is appended and moveItem is called with
                        // the current style and the new item. The style that is current after the
                        // refresh is then scrolled to and selected.
                        DrumStyle style = (DrumStyle) styles.currentItem();
                        if (style != null) {
                            ItemList list = library.items;
                            app.cyrorio.ListItem copy = list.appendItem(8);
                            if (copy != null) {
                                list.moveItem(style, copy);
                            }
                            library.refreshItems();
                            DrumStyle current = (DrumStyle) library.items.currentItem();
                            library.scrollToItem(current);
                            ((EditorFragment) library.listener).selectStyle(current);
                        }
                        return;
                    }
                    // With a selection, the library's own addItem handles the whole operation.
                    library.addItem(false);
                    return;
                }
                    
                case 3: {
                    // The active style wins over the selected one, and its title prefills the
                    // rename dialog.
                    DrumStyle activeChild = libraryView.getActiveChild();
                    if (activeChild == null) {
                        activeChild = libraryView.getSelectedChild();
                    }
                    if (activeChild == null) {
                        return;
                    }
                    TextInputDialog.OnTextEnteredListener renameCallback = new TextInputDialog.OnTextEnteredListener() {
                        @Override
                        public void onTextEntered(int requestId, CharSequence text) {
                            BuilderLibraryView library = EditorFragment.this.libraryView;
                            ItemList styles = library.items;
                            int selectedCount = styles.selectedCount;
                            // With no selection, only the cursor style is renamed.
                            if (selectedCount == 0) {
                                DrumStyle style = (DrumStyle) styles.currentItem();
                                if (style != null) {
                                    style.updateTitle(library, text);
                                    library.refreshItems();
                                    library.scrollToItem(library.getActiveChild());
                                }
                            } else {
                                int i = 0;
                                if (selectedCount > 1) {
                                    // Several styles get the same name followed by a number
                                    int number = 1;
                                    // Walks the styles in list order and stops at the first one
                                    // with flag bit 1. Each style with bit 2 set gets the text
                                    // followed by NoteNames' formatting of a running counter. For
                                    // example, three such styles at positions 0, 2 and 5 get
                                    // counters 1, 2 and 3.
                                    while (true) {
                                        GrowableList list = library.items;
                                        if (i >= list.size) {
                                            break;
                                        }
                                        DrumStyle style = (DrumStyle) list.elements[i];
                                        int flags = style.flags;
                                        if ((flags & 1) == 1) {
                                            break;
                                        }
                                        if ((flags & 2) == 2) {
                                            // library.cache is reused as scratch space: the text
                                            // is written, then the counter characters, and the
                                            // combined buffer becomes the title.
                                            library.cache.writeSequence(text, true);
                                            NoteNames.format(number, true);
                                            library.cache.writeChars(NoteNames.chars, 0, NoteNames.length, false);
                                            style.updateTitle(library, library.cache);
                                            number++;
                                        }
                                        i++;
                                    }
                                } else {
                                    // With exactly one selected style, the same walk gives it the
                                    // plain text without a counter.
                                    while (true) {
                                        GrowableList list = library.items;
                                        if (i >= list.size) {
                                            break;
                                        }
                                        DrumStyle style = (DrumStyle) list.elements[i];
                                        int flags = style.flags;
                                        if ((flags & 1) == 1) {
                                            break;
                                        }
                                        if ((flags & 2) == 2) {
                                            style.updateTitle(library, text);
                                        }
                                        i++;
                                    }
                                }
                                library.refreshItems();
                                library.scrollToItem(library.getActiveChild());
                            }
                        }
                    };
                    new TextInputDialog(activity, renameCallback)
                            .openWithText(getResources().getString(R.string.midi_drum_editor_rename_style),
                                    activeChild.title, 2);
                    return;
                }
                    
                case 4:
                    // Inline form of updateLibraryButtons(true): after selecting all, entry 6 gets
                    // 0, and entry 7 gets 0 or 2 depending on styleList.open.
                    libraryView.selectAll();
                    styleMenuList.scrollByDelta(6, 0);
                    if (editorModel.styleList.open) {
                        styleMenuList.scrollByDelta(7, 0);
                        return;
                    }
                    styleMenuList.scrollByDelta(7, 2);
                    return;
                    
                case 5: {
                    BuilderLibraryView library = this.libraryView;
                    // Inline form of updateLibraryButtons(false) after clearing the selection with
                    // clearSelection(true).
                    library.clearSelection(true);
                    library.postInvalidateOnAnimation();
                    styleMenuList.scrollByDelta(6, 2);
                    if (editorModel.styleList.open) {
                        styleMenuList.scrollByDelta(7, 0);
                        return;
                    }
                    styleMenuList.scrollByDelta(7, 2);
                    return;
                }
                    
                case 6: {
                    DrumMachineState model = this.editorModel;
                    // Starts styleList over the style map, then refreshes the menu entries and
                    // clears the library selection.
                    model.styleList.start(model.styleMap);
                    updateLibraryButtons(editorModel.styleMap.selectedCount > 0);
                    BuilderLibraryView library = this.libraryView;
                    library.clearSelection(true);
                    library.postInvalidateOnAnimation();
                    return;
                }
                    
                case 7: {
                    DrumMachineState model = this.editorModel;
                    // Stops styleList, shows the builder and rebuilds the library view.
                    model.styleList.stop(model.styleMap);
                    updateLibraryButtons(editorModel.styleMap.selectedCount > 0);
                    styleBuilderLayout.setVisibility(View.VISIBLE);
                    libraryView.rebuild();
                    return;
                }
                    
                default:
                    return;
            }
        
        } else if (updateId == com.mivatia.pcomposer.R.id.option_list) {
            // Each option list position opens the option layout child with the same index.
            optionLayout.showChild(pos);
            return;
    
        } else if (updateId == com.mivatia.pcomposer.R.id.style_normalize_list) {
            // The first pass finds the loudest velocity over every channel of the builder's
            // sequence, muted ones included. The second pass multiplies each velocity by target /
            // peak and truncates the result. For example, with a target of 127 and a peak of 100
            // the scale is 1.27, so 80 becomes 101.
            DrumBuilderView builderView = this.drumBuilderView;
            int target = NORMALIZE_VELOCITIES[pos];
            int maxVelocity = 0;
            for (int i = 0; i < builderView.layout.sequence.inUseCount; i++) {
                CyroRioChannel channel = builderView.layout.sequence.get(i);
                if (channel != null) {
                    for (int j = 0; j < channel.styleChildList.inUse; j++) {
                        int velocity = ((StyleChild) channel.styleChildList.elements[j]).getVelocity();
                        if (maxVelocity < velocity) {
                            maxVelocity = velocity;
                        }
                    }
                }
            }
            // Scale all velocities so that the loudest note reaches the target
            float scale = (float) target / maxVelocity;
            for (int i = 0; i < builderView.layout.sequence.inUseCount; i++) {
                CyroRioChannel channel = builderView.layout.sequence.get(i);
                if (channel != null) {
                    for (int j = 0; j < channel.styleChildList.inUse; j++) {
                        StyleChild child = (StyleChild) channel.styleChildList.elements[j];
                        child.setVelocity((int) (child.getVelocity() * scale));
                    }
                }
            }
            // After the velocities are rewritten, the builder is notified and refreshed.
            builderView.layout.notifyAndRefresh();
            return;
    
        } else if (updateId == com.mivatia.pcomposer.R.id.style_limit_list) {
            // The clamp reads the whole builder through clampNoteVelocities, using the bounds
            // described at LIMIT_VELOCITIES.
            if (pos < 8) drumBuilderView.clampNoteVelocities(LIMIT_VELOCITIES[pos], 127);
            else drumBuilderView.clampNoteVelocities(0, LIMIT_VELOCITIES[pos]);
            return;
    
        } else if (updateId == com.mivatia.pcomposer.R.id.main_menu_list) {
            Resources resources;
            // Main menu positions: 0 convert, 1 save, 2 save as, 3 open library, 4 open template,
            // 5 import MIDI, 6 and 7 open without a prompt, 8 close.
            switch (pos) {
                case 0: {
                    // Convert library needs tier 2 or above. The explorer result comes back with
                    // request code 66, which onActivityResultReceived routes to the convert task.
                    if (BillingManager.currentSubscription < 2) {
                        new BillingDialog(activity).open(activity);
                        return;
                    }
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity == null) {
                        return;
                    }
                    if (BillingManager.currentSubscription < 2) {
                        new BillingDialog(mainActivity).open(mainActivity);
                        return;
                    }
                    Intent intent = new Intent(mainActivity, FileExplorerActivity.class);
                    // These extras and request code 66 pair with the code-66 branch of
                    // onActivityResultReceived, whose default directory id of 2 matches the value
                    // sent here.
                    intent.putExtra("file_r_id", 2);
                    intent.putExtra("file_e_m", 2);
                    intent.putExtra("file_extension", 4);
                    intent.putExtra("exp_title",
                            mainActivity.getResources().getString(R.string.midi_drum_explorer_convert_library));
                    intent.putExtra("flags", FileExplorerActivity.packFlags(true, true, false));
                    // When the library has a title, its last path segment without the extension
                    // prefills the file name.
                    if (!editorModel.styleMap.title.isEmpty()) {
                        intent.putExtra("file_e_nm",
                                FileUtils.removeExtension(FileUtils.getFileName(editorModel.styleMap.title.toString())));
                    }
                    mainActivity.launchForResult(intent, 66);
                    return;
                }
    
                case 1:
                    if (BillingManager.currentSubscription < 2) {
                        new BillingDialog(activity).open(activity);
                        return;
                    }
                    // An empty title means the library was never saved, so the flow falls through
                    // to Save As. Otherwise the save task gets the path as payload and state 1 and
                    // is queued with submitOrPost. modified is cleared here, before any save
                    // result comes back.
                    if (editorModel.styleMap.title.isEmpty()) {
                        saveLibraryAs();
                    } else {
                        DrumLibraryManager manager = libraryManager;
                        String path = editorModel.styleMap.title.toString();
                        Task saveTask = manager.saveTask;
                        saveTask.payload = path;
                        saveTask.state = 1;
                        AppConfig.getInstance().taskRunner.submitOrPost(manager.saveTask, true);
                    }
                    editorModel.modified = false;
                    return;
    
                case 2:
                    if (BillingManager.currentSubscription < 2) {
                        new BillingDialog(activity).open(activity);
                        return;
                    }
                    // Save As clears modified before the explorer opens; the write itself starts
                    // from the code-56 result.
                    editorModel.modified = false;
                    saveLibraryAs();
                    return;
    
                case 3:
                    // With unsaved changes, the library explorer opens only from the dialog's
                    // onReject, which also clears modified. Without changes it opens at once.
                    // Directory 25 gives the library title in openFileExplorer.
                    if (editorModel.modified) {
                        resources = getResources();
                        dialog = YesNoDialog.create(activity, new ActionDialog.Listener() {
                            @Override
                            public void onAccept() {}

                            @Override
                            public void onReject() {
                                EditorFragment.this.openFileExplorer(25);
                                EditorFragment.this.editorModel.modified = false;
                            }
                        });
                        title = resources.getString(R.string.app_name);
                        message = resources.getString(R.string.prompt_user_to_save_file);
                        break;
                    }
                    openFileExplorer(25);
                    return;
    
                case 4:
                    // Same prompt flow as case 3, but for directory 23, which gets the template
                    // title.
                    if (editorModel.modified) {
                        resources = getResources();
                        dialog = YesNoDialog.create(activity, new ActionDialog.Listener() {
                            @Override
                            public void onAccept() {}

                            @Override
                            public void onReject() {
                                EditorFragment.this.openFileExplorer(23);
                                EditorFragment.this.editorModel.modified = false;
                            }
                        });
                        title = resources.getString(R.string.app_name);
                        message = resources.getString(R.string.prompt_user_to_save_file);
                        break;
                    }
                    openFileExplorer(23);
                    return;
    
                case 5:
                    // Import MIDI needs tier 4 or above. importing is set before the file is
                    // picked, so a failed load in onFlagChanged does not close the open library.
                    if (BillingManager.currentSubscription < 4) {
                        new BillingDialog(activity).open(activity);
                        return;
                    }
                    // dirty is set before the picker opens. onFlagChanged closes the library after
                    // a failed load only while dirty is false, so a failed import keeps the
                    // current library open.
                    editorModel.dirty = true;
                    importMidiLibrary(null);
                    return;
    
                case 6:
                    // Opens without the unsaved-changes prompt and sets dirty, so a failed load
                    // leaves the open library in place.
                    editorModel.dirty = true;
                    openFileExplorer(25);
                    return;
    
                case 7:
                    editorModel.dirty = true;
                    openFileExplorer(23);
                    return;
    
                case 8:
                    // Closing asks first when there are unsaved changes; closeLibrary then runs
                    // from onReject.
                    if (editorModel.modified) {
                        resources = getResources();
                        dialog = YesNoDialog.create(activity, new ActionDialog.Listener() {
                            @Override
                            public void onAccept() {}

                            @Override
                            public void onReject() {
                                EditorFragment.this.closeLibrary();
                                EditorFragment.this.editorModel.modified = false;
                            }
                        });
                        title = resources.getString(R.string.app_name);
                        message = resources.getString(R.string.prompt_user_to_save_file);
                        break;
                    }
                    closeLibrary();
                    return;
    
                default:
                    return;
            }
            
        } else if (updateId == com.mivatia.pcomposer.R.id.style_beats_list) {
            // The list position is the beat count minus one, so position 3 gives 4 beats. The beat
            // count is written to the shared grid and to the current style, notes past the new
            // length are trimmed, and the steps listener is told about the change.
            int numberOfBeats = pos + 1;
            editorModel.styleHelper.timeSignatureNumerator = numberOfBeats;
            DrumStyle style = (DrumStyle) editorModel.styleMap.currentItem();
            if (style != null) style.timeSignatureNumerator = numberOfBeats;
            drumBuilderView.trimNotes();
            drumBuilderView.layout.listener.onStepsChanged();
            
            int touchSize = drumBuilderView.touchSize;
            // drumBuilderView.delegate is the model's styleHelper, set in onCreateView, so grid
            // already holds the new beat count.
            GridConfig grid = drumBuilderView.delegate;
            // The zoom is rebuilt so that one whole bar fills the view. minZoom is the view width
            // per beat and contentWidth is minZoom times the beats, which equals viewWidth. For
            // example, a width of 1080 with 4 beats gives minZoom 270 and contentWidth 1080.
            // Horizontal scroll is reset and vertical scroll is kept.
            drumBuilderView.maxZoom = touchSize * grid.timeSignatureNumerator * grid.beatQuantize;
            float viewWidth = drumBuilderView.viewWidth;
            drumBuilderView.minZoom = (viewWidth / (float) grid.timeSignatureNumerator);
            drumBuilderView.zoom = drumBuilderView.minZoom;
            drumBuilderView.contentWidth = drumBuilderView.minZoom * grid.timeSignatureNumerator;
            drumBuilderView.layout.scrollX = 0;
            drumBuilderView.scrollTo(0, drumBuilderView.layout.scrollY);
            drumBuilderView.postInvalidateOnAnimation();
            return;
    
        } else if (updateId == com.mivatia.pcomposer.R.id.style_beats_division_list) {
            // beatDivisionValues is loaded in onViewCreated from the beat division resource, and the list
            // position indexes it. Both the value and its index are stored, so selectStyle can
            // restore the list selection later.
            int division = beatDivisionValues[pos];
            editorModel.styleHelper.beatQuantize = division;
            editorModel.styleHelper.beatQuantizeIndex = pos;
            DrumStyle style = (DrumStyle) editorModel.styleMap.currentItem();
            if (style != null) {
                style.beatQuantize = division;
                style.beatQuantizeIndex = pos;
            }
            // noteLength is 96 divided by the division with integer division, so a division of 4
            // gives 24 and a division of 3 gives 32, in the same 96-per-beat unit used for the
            // pattern length.
            drumBuilderView.noteLength = 96 / drumBuilderView.delegate.beatQuantize;
            drumBuilderView.layout.listener.onStepsChanged();
            // The zoom limits are updated before the content width is clamped, because the clamp
            // depends on them.
            drumBuilderView.updateZoomLimits();
            drumBuilderView.clampContentWidth();
            drumBuilderView.postInvalidateOnAnimation();
            return;

        } else {
            return;
        }
        // Reached only from the break paths: style removal and main menu cases 3, 4 and 8 with
        // unsaved changes. Each of those paths assigns dialog, title and message.
        dialog.showWithSummary(title, message);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onResume: the notifier stops sending step counts to this fragment.
        AudioSyncNotifier.getInstance().countListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Sets up the shared activity for the editor: it hides the instrument button, turns off
        // bottom taps and resets the playback controller.
        super.onViewCreated(view, bundle);
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.instrumentButton.setVisibility(View.GONE);
        activity.sectionContainer.bottomTapEnabled = false;
        activity.playbackController.reset();
        // The editor has no progression line: its sheet, whose row stays on screen, goes.
        activity.screenState.detach();
        // The section container is snapped to the bottom section at 0, and settings.section is set
        // to match.
        activity.sectionContainer.snapSectionTo(activity.bottomSection, 0);
        activity.settings.section = 0;
        optionList.setListViewListener(this);
        optionList.scrollTo2(0, 1);
        // settings is set before setupTask is posted, so the base class already sees the model
        // while setup runs.
        settings = editorModel;
        // The task is posted, not run inline, so the rest of this method, including popupMenu
        // creation, completes before setupTask.run uses those fields.
        AppConfig.getInstance().taskRunner.submitOrPost(setupTask, true);
        // Created after the task is posted; setupTask does not use libraryManager.
        libraryManager = new DrumLibraryManager(activity, this);
        beatDivisionValues = activity.getResources().getIntArray(R.array.beat_division_values_entries);
        // The inverse of the beats list handler's pos + 1: a model value of 4 beats selects
        // position 3.
        beatsList.setSelectedPosition(editorModel.styleHelper.timeSignatureNumerator - 1, true);
        beatsList.setListViewListener(this);
        beatsDivisionList.setListViewListener(this);
        // beatQuantizeIndex is the list position stored by the beats division handler, so the list
        // reselects the same entry.
        beatsDivisionList.setSelectedPosition(editorModel.styleHelper.beatQuantizeIndex, true);
        popupMenu = new PopupMenu(activity, optionMenuButton);
        popupMenu.inflate(R.menu.fragment_editor_menu);
        ((androidx.appcompat.view.menu.MenuBuilder) popupMenu.getMenu()).setOptionalIconsVisible(true);
        popupMenu.setOnMenuItemClickListener(this);
    }

    public void closeLibrary() {
        // Playback is stopped before the map is cleared, so the engine never keeps playing notes
        // from a library that no longer exists.
        if (editorModel.playing) {
            AudioEngine.stop();
            editorModel.playing = false;
            drumBuilderView.setPlaying(false);
            playerIcon.setSelected(false);
            playerIcon.setIcon(0, true);
        }
        editorModel.styleMap.clearAll();
        DrumMachineState model = this.editorModel;
        model.modified = false;
        model.recording = false;
        model.currentStep = -1;
        // Resetting the title sends the next Save through Save As, because main menu case 1 checks
        // for an empty title.
        model.styleMap.title.reset();
        emptyLibraryLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        // Restores the empty placeholder state that setupTask.run shows when modified is false.
        styleBuilderLayout.setVisibility(View.GONE);
    }

    /**
     * Gated on subscription tier 4 here as well, so the import_midi button in onClick is gated
     * too. The system document picker is restricted to audio/midi, and the result goes to the
     * activity's openFileLauncher rather than to onActivityResultReceived.
     */
    public final void importMidiLibrary(String name) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (BillingManager.currentSubscription < 4) {
            new BillingDialog(activity).open(activity);
        } else {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            int sdkVersion = Build.VERSION.SDK_INT;
            intent.setType("audio/midi");
            activity.openFileLauncher.launch(intent, null);
        }
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Dispatches on the clicked view's id. Ids without a branch, including navigator_menu,
        // fall through to super.onClick.
        int id = view.getId();
        if (id == R.id.open_library) {
            openFileExplorer(25);
        } else if (id == R.id.option_menu) {
            popupMenu.show();
        } else if (id == R.id.open_template) {
            openFileExplorer(23);
        } else if (id == R.id.navigator_menu2) {
            activity.menuHelper.show();
        } else if (id == R.id.import_midi) {
            importMidiLibrary(null);
        } else if (id == R.id.quantize_start) {
            // Each channel of the builder's current sequence has its note widths snapped with the
            // current beatQuantize, and then the builder is refreshed.
            DrumBuilderView builderView = this.drumBuilderView;
            for (int i = 0; i < builderView.layout.sequence.inUseCount; i++) {
                CyroRioChannel channel = builderView.layout.sequence.get(i);
                if (channel != null) {
                    channel.styleChildList.snapWidths(builderView.delegate.beatQuantize);
                }
            }
            builderView.layout.notifyAndRefresh();
        } else if (id == R.id.quantize_duration) {
            DrumBuilderView builderView = this.drumBuilderView;
            // The measure length is beats × 96, so 4 beats give 384. It is passed with
            // beatQuantize to expandWidths for each channel.
            int measureLength = builderView.delegate.timeSignatureNumerator * 96;
            for (int i = 0; i < builderView.layout.sequence.inUseCount; i++) {
                CyroRioChannel channel = builderView.layout.sequence.get(i);
                if (channel != null) {
                    channel.styleChildList.expandWidths(builderView.delegate.beatQuantize, measureLength);
                }
            }
            builderView.layout.notifyAndRefresh();
        } else if (id == R.id.import_external) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) {
                return;
            }
            // Importing an external library needs tier 2. The picker accepts any MIME type and
            // returns through the activity's drumLibraryLauncher.
            if (BillingManager.currentSubscription < 2) {
                new BillingDialog(mainActivity).open(mainActivity);
                return;
            }
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("*/*");
            mainActivity.drumLibraryLauncher.launch(intent, null);
        } else if (id == R.id.create_library) {
            // Starts a new empty library. modified is set to true so a recreated fragment reopens
            // the builder in setupTask.run.
            editorModel.styleMap.clearAll();
            editorModel.modified = true;
            emptyLibraryLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            contentLayout.expandChild(styleManagerLayout);
        } else if (id == R.id.player_icon) {
            DrumMachineState model = this.editorModel;
            // Toggles playback. The stop path resets currentStep to -1 and updates the view, icon
            // and engine together, matching onStateChanged.
            if (model.styleMap.visibleCount > -1) {
                if (model.playing) {
                    model.currentStep = -1;
                    drumBuilderView.setPlaying(false);
                    playerIcon.setSelected(false);
                    AudioEngine.stop();
                    editorModel.playing = false;
                    playerIcon.setIcon(0, true);
                    return;
                }
                // On start, the view is marked as playing before the pattern is sent. playbackTask
                // does not read model.playing, so setting the flag afterwards does not change what
                // is sent.
                drumBuilderView.setPlaying(true);
                playPattern();
                playerIcon.setSelected(true);
                editorModel.playing = true;
                playerIcon.setIcon(1, true);
            }
        } else if (id == R.id.drum_list_icon) {
            InstrumentSelectDialog dialog = this.drumListDialog;
            long selection = editorModel.drumSelection;
            // A second click while the dialog is open does nothing.
            if (!dialog.isShowing()) {
                dialog.show();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(window.getAttributes());
                // The full-screen size is applied after show(), using a copy of the window's
                // current attributes.
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(params);
                InstrumentSelectDialog.DrumInstrumentAdapter adapter = dialog.adapter;
                // The adapter's mask is loaded from the model's drum selection, and all 61 rows,
                // one per instrument slot, are refreshed with the adapter's selectionLock as
                // payload.
                adapter.selectedMask = selection;
                Object payload = adapter.selectionLock;
                adapter.notifyItemRangeChanged(0, 61, payload);
            }
        } else if (id == R.id.style_manager_icon) {
            if ((MainActivity) getActivity() == null) {
                return;
            }
            contentLayout.toggleChild(styleManagerLayout);
            ExpandableIcon icon = this.styleManagerIcon;
            // Flips the manager icon between 0 and 1 to follow the toggled layout.
            icon.setActiveIcon(icon.activeIcon == 0 ? 1 : 0);
        } else if (id == R.id.import_midi_note_map) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) {
                return;
            }
            Resources resources = activity.getResources();
            ListDialog dialog = new ListDialog(mainActivity);
            // The three import settings share one ListDialog flow. The button's view id is passed
            // as the request id, and onItemSelected uses it to tell the answers apart.
            dialog.listener = this;
            // The current index from the model is passed so the dialog opens on the present
            // choice.
            dialog.showList(PresetNames.presetNames, null, R.id.import_midi_note_map,
                    resources.getString(R.string.midi_drum_editor_note_map), editorModel.drumSelectionIndex, null);
        } else if (id == R.id.import_midi_channel) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) {
                return;
            }
            Resources resources = activity.getResources();
            ListDialog dialog = new ListDialog(mainActivity);
            dialog.listener = this;
            dialog.showList(midiChannelEntries, null, R.id.import_midi_channel,
                    resources.getString(R.string.midi_drum_editor_midi_channel), editorModel.midiInstrumentChannel,
                    null);
        } else if (id == R.id.import_midi_time_signature) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) {
                return;
            }
            Resources resources = activity.getResources();
            ListDialog dialog = new ListDialog(mainActivity);
            dialog.listener = this;
            dialog.showList(timeSignatureEntries, null, R.id.import_midi_time_signature,
                    resources.getString(R.string.midi_drum_editor_midi_time_signature),
                    editorModel.midiTimeSignature, null);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        AppConfig config = AppConfig.getInstance();
        if (activity == null) {
            return false;
        }
        // Only navigator_menu2 shows a hint, and only while hints are enabled. The bar is raised
        // by a quarter of the view height, so a height of 96 gives an offset of -24. Inside this
        // branch iconState is always 1.
        if (view.getId() == R.id.navigator_menu2 && config.hintsEnabled) {
            HintBar hintBar = activity.hintPopup;
            String text = activity.getResources().getString(R.string.hint_summary_navigate);
            int offset = -(view.getHeight() >> 2);
            int iconState = config.hintsEnabled ? 1 : 0;
            hintBar.messageView.setText(text);
            hintBar.iconView.setActiveIcon(iconState);
            hintBar.showAt(view, offset);
            hintBar.hintId = 11;
            return true;
        }
        return super.onLongClick(view);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if ((MainActivity) getActivity() == null) {
            return false;
        }
        if (item.getItemId() == R.id.builder_loop) {
            // loopEnabled ^= true flips the flag, and the new value becomes the item's check
            // state. recording is set so that the next send carries the current step, and the
            // pattern is resent right away only while playing.
            item.setChecked(editorModel.loopEnabled ^= true);
            DrumMachineState model = this.editorModel;
            model.recording = true;
            if (model.playing) {
                playPattern();
            }
            return true;
        }
        // Other menu items go to the base class, and this method then returns false for them.
        super.onMenuItemClick(item);
        return false;
    }

    @Override
    public boolean handleBack() {
        // Back is consumed by the first state it can undo, in this order: a selected channel,
        // selected library styles, an active pitch cursor, then an expanded style manager. It
        // returns false only when none of these applies.
        DrumBuilderLayout layout = this.styleBuilderLayout;
        boolean channelSelected = layout.sequence.activeElement() != null;
        if (channelSelected) {
            layout.channelRack.clearSelection();
            return true;
        }
        BuilderLibraryView library = this.libraryView;
        boolean stylesSelected = library.items.selectedCount > 0;
        if (stylesSelected) {
            library.clearSelection(false);
            library.postInvalidateOnAnimation();
            return true;
        }
        DrumBuilderLayout builderLayout = this.styleBuilderLayout;
        DrumCursor selection = builderLayout.sequence.activePitch;
        if (selection.index > -1) {
            selection.reset();
            builderLayout.refreshTrackState();
            return true;
        }
        if (styleManagerLayout.isExpanded()) {
            styleManagerIcon.setActiveIcon(1);
            styleManagerIcon.setSelected(false);
            ExpandableCoordinatorLayout2 coordinator = contentLayout;
            ExpandableChildrenLayout managerLayout = this.styleManagerLayout;
            if (managerLayout != null) {
                // Clear the layout's expanded bit and animate it closed
                int bit = 1 << managerLayout.childIndex;
                // bit ^ (mask | bit) always clears the manager's bit, whether or not it was set.
                // For example, childIndex 1 and mask 0b111 give 0b101.
                coordinator.expandedMask = bit ^ (coordinator.expandedMask | bit);
                SimpleAnimator animator = managerLayout.animator;
                // The close animation starts only when the layout is not already fully closed and
                // is not already in animation state 2.
                if (animator.value != 0.0F && managerLayout.animationState != 2) {
                    managerLayout.animationState = 2;
                    animator.finishOrRestart(false);
                    ExpandableIcon icon = managerLayout.icon;
                    if (icon != null) {
                        icon.animateToCollapsed();
                    }
                    managerLayout.postInvalidateOnAnimation();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResultReceived(MainActivity activity, Intent intent, int requestCode) {
        TrackingTextBuffer path;
        // Dispatches on the request code: 56 comes from saveLibraryAs, 64 from openFileExplorer
        // for both libraries and templates, and 66 from the convert menu item. Other codes are
        // ignored.
        if (requestCode == 56) {
            // Save library under the chosen name
            int directoryId = intent.getIntExtra("file_r_id", 25);
            path = ProjectDirectories.getInstance(activity).getDirectory(directoryId);
            DrumLibraryManager manager = libraryManager;
            String file = path.toString();
            Task saveTask = manager.saveTask;
            saveTask.payload = file;
            saveTask.state = 1;
            AppConfig.getInstance().taskRunner.submitOrPost(manager.saveTask, true);
        } else if (requestCode == 64) {
            // Open library or template
            int directoryId = intent.getIntExtra("file_r_id", 25);
            path = ProjectDirectories.getInstance(activity).getDirectory(directoryId);
            // Libraries and templates are loaded the same way, with mode 1.
            libraryManager.scheduleLoad(path.toString(), 1);
        } else {
            if (requestCode != 66) {
                return;
            }
            // Convert library
            int directoryId = intent.getIntExtra("file_r_id", 2);
            path = ProjectDirectories.getInstance(activity).getDirectory(directoryId);
            DrumLibraryManager manager = libraryManager;
            String file = path.toString();
            // Conversion reuses the save queuing pattern with the manager's exportTask: the path
            // goes in payload and state is set to 1.
            Task convertTask = manager.exportTask;
            convertTask.payload = file;
            convertTask.state = 1;
            AppConfig.getInstance().taskRunner.submitOrPost(manager.exportTask, true);
        }
        // Each branch turns the path into a String before this undo, which drops the file name
        // the explorer appended, so the queued tasks do not depend on the buffer.
        path.undo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return null;
        }
        // The model singleton is created on first use and reused afterwards, so edits survive
        // fragment recreation.
        setHasOptionsMenu(true);
        if (DrumMachineState.instance == null) {
            DrumMachineState.instance = new DrumMachineState(activity);
        }
        editorModel = DrumMachineState.instance;
        View view = inflater.inflate(R.layout.fragment_editor, group, false);
        contentLayout = (ExpandableCoordinatorLayout2) view.findViewById(R.id.content_view);
        styleManagerLayout = (ExpandableChildrenLayout) view.findViewById(R.id.style_manager_layout);
        styleBuilderLayout = (DrumBuilderLayout) view.findViewById(R.id.style_builder_layout);
        styleBuilderLayout.setListener(this);
        drumBuilderView = styleBuilderLayout.getStyleBuilderView();
        // The builder view shares the model's GridConfig object, so writes to
        // editorModel.styleHelper are visible through drumBuilderView.delegate.
        drumBuilderView.setDelegate(editorModel.styleHelper);
        playerIcon = (IconButton4) view.findViewById(R.id.player_icon);
        drumListIcon = (IconButton) view.findViewById(R.id.drum_list_icon);
        audioSettingIcon = (IconButton4) view.findViewById(R.id.audio_setting_icon);
        styleManagerIcon = (ExpandableIcon) view.findViewById(R.id.style_manager_icon);
        optionMenuButton = (IconButton) view.findViewById(R.id.option_menu);
        navigatorButton = (IconButton) view.findViewById(R.id.navigator_menu);
        optionList = (ListViewBase) view.findViewById(R.id.option_list);
        libraryView = (BuilderLibraryView) view.findViewById(R.id.library_view);
        // The library view reports to this fragment through its listener.
        libraryView.setListener(this);
        createLibraryButton = (LabelButton) view.findViewById(R.id.create_library);
        openLibraryButton = (LabelButton) view.findViewById(R.id.open_library);
        openTemplateButton = (LabelButton) view.findViewById(R.id.open_template);
        importExternalButton = (LabelButton) view.findViewById(R.id.import_external);
        importMidiButton = (LabelButton) view.findViewById(R.id.import_midi);
        importNoteMapButton = (LabelButton) view.findViewById(R.id.import_midi_note_map);
        timeSignatureButton = (LabelButton) view.findViewById(R.id.import_midi_time_signature);
        channelButton = (LabelButton) view.findViewById(R.id.import_midi_channel);
        emptyLibraryLayout = view.findViewById(R.id.library_empty_layout);
        styleMenuList = (HorizontalListView) view.findViewById(R.id.style_manager_menu_list);
        ((HorizontalListView) view.findViewById(R.id.main_menu_list)).setListViewListener(this);
        ((ListViewBase) view.findViewById(R.id.style_normalize_list)).setListViewListener(this);
        ((ListViewBase) view.findViewById(R.id.style_limit_list)).setListViewListener(this);
        ((LabelButton) view.findViewById(R.id.quantize_start)).setOnClickListener(this);
        ((LabelButton) view.findViewById(R.id.quantize_duration)).setOnClickListener(this);
        optionLayout = (OptionCoordinatorLayout) view.findViewById(R.id.option_coordinator_layout);
        // navigator_menu2 has both a click and a long-click handler; the long click shows the
        // navigation hint in onLongClick.
        View navigatorMenu = (IconButton) view.findViewById(R.id.navigator_menu2);
        navigatorMenu.setOnClickListener(this);
        navigatorMenu.setOnLongClickListener(this);
        beatsList = (ListViewBase) view.findViewById(R.id.style_beats_list);
        beatsDivisionList = (ListViewBase) view.findViewById(R.id.style_beats_division_list);
        return view;
    }

    @Override
    public void onNameUpdated(String path, boolean success) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        Resources resources = getResources();
        String message;
        // On success the saved path becomes the library title, so a later plain Save writes to the
        // same file. The toast names the path either way.
        if (success) {
            message = resources.getString(R.string.save_external_file_success);
            editorModel.styleMap.title.writeString(path, true);
        } else {
            message = resources.getString(R.string.save_external_file_error);
        }
        Toast.makeText(activity, message + " " + path, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNameAdded(String path, boolean success) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity,
                getResources()
                .getString(success ? R.string.save_external_file_success
                : R.string.save_external_file_error) + " " + path, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onOffsetChanged(float offset, View view) {}

    /**
     * Always returns false.
     */
    public boolean isScrollLocked() {
        return false;
    }

    @Override
    public void onRangeChanged(RangeSliderView view, int low, int high) {}

    @Override
    public void onConfirm(int index, int note, int channel) {}

    @Override
    public void onItemLongPress(ListViewBase listView, ListAdapter adapter, ListItem item, int pos) {}

    @Override
    public void onPositionChanged() {
        DrumMachineState model = this.editorModel;
        // recording is set so the next send starts the engine from currentStep. When not playing,
        // the flag stays set until the next playPattern call.
        model.recording = true;
        if (model.playing) {
            playPattern();
        }
    }

    @Override
    public void onStepsChanged() {
        // Any step edit resends the pattern while playing and marks the library as unsaved.
        if (editorModel.playing) {
            playPattern();
        }
        editorModel.modified = true;
    }

    @Override
    public void onFlagChanged(boolean success) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // On success the builder opens on the current style and modified is cleared, because the
        // content now matches the file.
        if (success) {
            openBuilder();
            editorModel.modified = false;
        } else {
            Resources resources = getResources();
            InfoDialog.create(activity, new ActionDialog.Listener() {
                @Override
                public void onAccept() {}

                @Override
                public void onReject() {}
            }).showInfo(resources.getString(R.string.app_name),
                    resources.getString(R.string.open_external_file_error));
            // After a failure, the library is closed only when dirty is false. The import and
            // open-without-prompt menu items set dirty to true before their pickers open.
            if (!editorModel.dirty) {
                closeLibrary();
            }
        }
    }

    @Override
    public void onItemClick(ListViewBase listView, ListAdapter adapter, ListItem item, int pos) {}

    @Override
    public void onStateChanged(int index, View view, int position, boolean selected) {}

    @Override
    public void onStateChanged(int first, int second) {
        if ((MainActivity) getActivity() == null) {
            return;
        }
        // Resets the same model flags and icons as the player icon's stop branch, but does not
        // call AudioEngine.stop.
        editorModel.currentStep = -1;
        drumBuilderView.setPlaying(false);
        playerIcon.setSelected(false);
        editorModel.playing = false;
        playerIcon.setIcon(0, true);
    }

    @Override
    public void onValueChanged(AbstractCircularSlider slider, int value) {}

    @Override
    public void onItemSelected(String label, int index, int requestId) {
        // The request id is the view id of the import button that opened the ListDialog. The
        // picked label goes on that button and the index goes into the matching model field.
        if (requestId == R.id.import_midi_note_map) {
            importNoteMapButton.setTextString(label, true, true);
            importNoteMapButton.requestLayout();
            editorModel.drumSelectionIndex = index;
        } else if (requestId == R.id.import_midi_channel) {
            channelButton.setTextString(label, true, true);
            channelButton.requestLayout();
            editorModel.midiInstrumentChannel = index;
        } else if (requestId == R.id.import_midi_time_signature) {
            timeSignatureButton.setTextString(label, true, true);
            timeSignatureButton.requestLayout();
            editorModel.midiTimeSignature = index;
        }
    }

    public void updateLibraryButtons(boolean hasSelection) {
        // Entry 6 gets 0 when there is a selection and 2 otherwise. Entry 7 gets 0 while styleList
        // is open and 2 otherwise.
        styleMenuList.scrollByDelta(6, hasSelection ? 0 : 2);
        if (editorModel.styleList.open) {
            styleMenuList.scrollByDelta(7, 0);
            return;
        }
        styleMenuList.scrollByDelta(7, 2);
    }

    /**
     * The order matters: the library is rebuilt before the content is shown and the manager
     * expanded, and the builder is made visible before the current style is selected. A null
     * current item is allowed, because selectStyle ignores null.
     */
    public void openBuilder() {
        emptyLibraryLayout.setVisibility(View.GONE);
        libraryView.rebuild();
        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.expandChild(styleManagerLayout);
        styleBuilderLayout.setVisibility(View.VISIBLE);
        selectStyle((DrumStyle) editorModel.styleMap.currentItem());
    }

    public void showStyle(DrumStyle style) {
        // Only loads the style into the builder and resets the zoom. Unlike selectStyle, it does
        // not copy grid settings or move the beat lists, so callers set the grid first.
        styleBuilderLayout.setVisibility(View.VISIBLE);
        styleBuilderLayout.setTrack(style, editorModel.instrumentSlots);
        drumBuilderView.trimNotes();
        drumBuilderView.resetZoom();
        styleBuilderLayout.notifyAndRefresh();
    }

    public void selectStyle(DrumStyle style) {
        if (style != null) {
            DrumMachineState model = this.editorModel;
            // The style's instrument mask and quantize settings are copied into the shared model
            // first.
            model.drumSelection = style.instruments;
            GridConfig grid = model.styleHelper;
            grid.beatQuantize = style.beatQuantize;
            grid.beatQuantizeIndex = style.beatQuantizeIndex;
            int currentBeats = grid.timeSignatureNumerator;
            int beats = style.timeSignatureNumerator;
            // When the new style has fewer beats, for example going from 4 to 2, playback is set
            // to restart at step 0 on the next send, so the cursor is not left past the shorter
            // pattern's end.
            if (currentBeats > beats) {
                // Restart playback from the beginning when the pattern gets shorter
                model.recording = true;
                model.currentStep = 0;
            }
            grid.timeSignatureNumerator = beats;
            styleBuilderLayout.setTrack(style, model.instrumentSlots);
            drumBuilderView.trimNotes();
            drumBuilderView.resetZoom();
            // fitZoom runs after resetZoom, so the fitted zoom is the one that stays.
            styleBuilderLayout.fitZoom();
            styleBuilderLayout.notifyAndRefresh();
            // The beat lists are moved to match the grid that was just loaded.
            beatsList.setSelectedPosition(this.editorModel.styleHelper.timeSignatureNumerator - 1, true);
            beatsDivisionList.setSelectedPosition(this.editorModel.styleHelper.beatQuantizeIndex, true);
        }
    }

    public void openFileExplorer(int directoryId) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, FileExplorerActivity.class);
        intent.putExtra("file_r_id", directoryId);
        intent.putExtra("file_e_m", 1);
        Resources resources;
        int titleId;
        // Directory 25 gets the open-library title and any other id gets the open-template title.
        // Both kinds return with request code 64.
        if (directoryId == 25) {
            resources = activity.getResources();
            titleId = R.string.file_explorer_open_library;
        } else {
            resources = activity.getResources();
            titleId = R.string.file_explorer_open_template;
        }
        intent.putExtra("exp_title", resources.getString(titleId));
        intent.putExtra("flags", FileExplorerActivity.packFlags(true, true, false));
        activity.launchForResult(intent, 64);
    }

    @Override
    public void onNameRemoved(String status) {}

    public void playPattern() {
        // Each call submits the same playbackTask object, which reads the current style at the
        // moment it executes.
        AudioEngine.threadPool.submit(playbackTask);
    }

    public void saveLibraryAs() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Save As needs tier 2, and its result returns with request code 56. The current title's
        // file name without its extension is offered as the default name.
        if (BillingManager.currentSubscription < 2) {
            new BillingDialog(activity).open(activity);
        } else {
            Intent intent = new Intent(activity, FileExplorerActivity.class);
            intent.putExtra("file_r_id", 25);
            intent.putExtra("file_e_m", 2);
            intent.putExtra("file_extension", 3);
            intent.putExtra("exp_title",
                    activity.getResources().getString(R.string.midi_drum_explorer_save_library));
            intent.putExtra("flags", FileExplorerActivity.packFlags(true, true, false));
            if (!editorModel.styleMap.title.isEmpty()) {
                intent.putExtra("file_e_nm",
                        FileUtils.removeExtension(FileUtils.getFileName(editorModel.styleMap.title.toString())));
            }
            activity.launchForResult(intent, 56);
        }
    }

    @Override
    public void onValueChanging(SliderView view, int value) {}

    @Override
    public void onCollapsed(View view) {
        // Only the style manager layout drives the manager icon; collapsing it shows icon 0,
        // unselected.
        if (view.getId() == R.id.style_manager_layout) {
            styleManagerIcon.setActiveIcon(0);
            styleManagerIcon.setSelected(false);
        }
    }

    @Override
    public void onExpanded(View view) {
        // Expanding the style manager shows icon 1 and selects it, matching the open look restored
        // in setupTask.run.
        if (view.getId() == R.id.style_manager_layout) {
            styleManagerIcon.setActiveIcon(1);
            styleManagerIcon.setSelected(true);
        }
    }

    @Override
    public void onValueChangeFinished(SliderView view, int value) {}

    @Override
    public void onRangeChangeFinished(RangeSliderView view, int low, int high) {}

    @Override
    public void onStopTracking(AbstractCircularSlider slider, int value) {}
}
