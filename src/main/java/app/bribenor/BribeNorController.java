/*
 * Drives the chord-progression timeline screen. It binds widgets from the host fragment and from a
 * bottom section it inflates into the activity, then turns clicks, long clicks, list picks, slider
 * moves and switch changes into chord edits and playback. Edits reach the chords through the
 * layout view's per-channel setters and its chordSummary. Playback goes through reusable Task
 * objects whose payload and state are filled just before each submit. The current channel, tabs,
 * play states, mixer bits and undo history live in the shared AppSettings singleton. attach must
 * run first, because it assigns the widget fields the handlers use; after detach most handlers
 * return without acting.
 */
package app.bribenor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audiopanel.AudioPanelDialog;
import app.audiopanel.InstrumentTrack;
import app.audiopanel.TickLabels;
import app.audiopanel.TrackManager;
import app.billing.BillingManager;
import app.chord.Chord;
import app.chord.ChordCache;
import app.bravaro.ChordActionHandler;
import app.bravaro.ChordList;
import app.bravaro.ChordTimelineView;
import app.bravaro.GrooveList;
import app.bravaro.History;
import app.bravaro.ChordSummary;
import app.bravaro.OnChordActionListener;
import app.bravaro.PackedChordData;
import app.bravaro.Preset;
import app.bravaro.PresetList;
import app.bravaro.SongSections;
import app.bravaro.TimelineChord;
import app.bravaro.TimelineGroove;
import app.bravaro.TimelineItem;
import app.dialog.ActionDialog;
import app.dialog.ExpandedBottomSheetDialog;
import app.dialog.GrooveTextInputDialog;
import app.dialog.ListDialog;
import app.dialog.TextInputDialog;
import app.dialog.YesNoDialog;
import app.cyrorio.ItemList;
import app.notes.NoteNames;
import app.hint.HintBar;
import app.io.FileUtils;
import app.io.ProjectDirectories;
import listmodel.ListItem;
import listmodel.ListAdapter;
import data.scale.ScaleState;
import data.scale.ScaleTables;
import app.popup.PopupBase;
import app.piano.InversionListAdapter;
import app.project.ExternalFileController;
import app.project.SharedState;
import app.sheet.SheetStateListener;
import style.persist.StyleLibraryInfo;
import style.persist.StyleListAdapter;
import app.util.Clipboard;
import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import threads.Task;

import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.main.BaseMainFragment;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.MainPanelController;
import com.mivatia.pocketcomposer.activity.main.chord.ChordFragment;
import com.mivatia.pocketcomposer.activity.main.harmony.HarmonyFragment;
import com.mivatia.pocketcomposer.activity.main.librarymanager.StyleLibraryAdapter;
import com.mivatia.pocketcomposer.activity.main.librarymanager.StyleManager;
import com.mivatia.pocketcomposer.activity.main.wheel.WheelFragment;
import com.mivatia.pocketcomposer.audio.AbsTrack;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.GrooveLayoutView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.PresetLibraryView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorThemeButton;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorView;
import com.mivatia.pocketcomposer.widget.drummachine.BuilderThemeView;
import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;
import com.mivatia.pocketcomposer.widget.layout.BottomSectionLayout;
import com.mivatia.pocketcomposer.widget.layout.OptionCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.layout.ToolbarLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.slider.SliderView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;

/**
 * One instance is the listener for every widget bound in attach, so each callback branches on the
 * view or list id before acting. The progression layout and the host fragment are held only
 * through WeakReferences. Handlers that need the layout fetch it first and return quietly when the
 * reference is null or its referent is gone, which is the state after detach. Several interface
 * callbacks (onItemClick, onItemLongPress, onCollapsed, onExpanded, onOffsetChanged,
 * onValueChanging) are left empty because only the callbacks wired below carry behaviour.
 */
public class BribeNorController implements ChordActionHandler, SheetStateListener, View.OnClickListener,
        View.OnLongClickListener, ListViewBase.ListViewListener, StyleLibraryAdapter.StyleSelectionListener,
        AudioPanelDialog.VolumeIconListener, AudioSyncNotifier.RangeListener, SliderView.SliderChangeListener,
        CompoundButton.OnCheckedChangeListener, ListDialog.Callback, PresetLibraryView.Listener {
    /**
     * Fills progressionStyleList with the styles of whichever library is chosen in
     * styleLibraryAdapter. The StyleLibraryInfo overload of onItemSelected repopulates it every
     * time a library is picked, whether by the user or by a setSelection call from
     * refreshChannelPanel, styleLoadTask or the channel-function dialog.
     */
    public StyleListAdapter styleAdapter;
    public ListViewBase modifierOptionsList;
    /**
     * Holds the eight modifier tab items that refreshModifierOptions reads by position: 0 octave,
     * 1 inversion, 2 start, 3 tick, 4 signature, 5 duration, 6 velocity, 7 fill. The same
     * numbering is used for state.modifierTab, for the child index of modifierCoordinator and for
     * the case labels of the reset_params switch in onClick. Reordering the items would mislabel
     * the summary texts and reset the wrong modifier, so all four uses must stay aligned.
     */
    public TrackOptionList optionsAdapter;
    /**
     * Shows one child panel per modifier tab. refreshModifierOptions switches it to
     * state.modifierTab after that value may have been moved away from a tab that the channel's
     * instrument function does not allow.
     */
    public OptionCoordinatorLayout modifierCoordinator;
    public ListViewBase octaveOffsetList;
    public ListViewBase inversionList;
    public ListViewBase startAtList;
    public ListViewBase tickIndexList;
    public ListViewBase signatureList;
    public ListViewBase durationList;
    public SliderView velocitySlider;
    public SwitchCompat fillSwitch;
    public TextView modifierSummaryText;
    /**
     * List shown in place of mainToolbar while no project is loaded and nothing has changed.
     * initTimeline swaps the visibility of the two views, and onItemSelected maps its positions to
     * opening a template, opening a progression or reloading the recent file.
     */
    public ListViewBase presetInitialMenu;
    public View mainToolbar;
    public View presetPanel;
    public ProgressBar progressBar;
    public HorizontalListView presetsGroupList;
    public InversionListAdapter presetsAdapter;
    public PresetLibraryView presetLibraryView;
    /**
     * Its selected flag and icon index (1 while playing, 0 otherwise) are kept in step with
     * state.playState by startPlayback, by the play and channel-player branches of onClick and by
     * onStateChanged(int, int). attach restores the playing look when playState is above 0 at bind
     * time.
     */
    public IconButton4 playButton;
    public IconButton4 addGrooveButton;
    public IconButton addChordButton;
    public IconButton editModeButton;
    public View pasteButton;
    public LabelButton tempoButton;
    public IconButton4 playerChannelButton;
    public IconButton progressionMenuButton;
    /**
     * Bottom sheet holding the project menu items. onClick dismisses it after menu actions that
     * fall out of its if-chain; branches that return early, such as the info-mode toggle, leave it
     * open.
     */
    public ExpandedBottomSheetDialog progressionMenuDialog;
    public LabelButton muteButton;
    public LabelButton soloButton;
    public ViewGroup templateHelpLayout;
    public ViewGroup modifiersPanel;
    public BottomSectionLayout bottomSection;
    public LabelButton channelFunctionButton;
    public ToolbarLayout editToolbar;
    public View loopToggle;
    public IconButton mixerButton;
    public View soundOnTouchToggle;
    public IconButton mixerToggleButton;
    public View playAsProgressionToggle;
    public BribeNorThemeButton themeButton;
    public View followPositionToggle;
    public ListViewBase quickTickIndexList;
    /**
     * Loaded in attach from channel_function_entries. Entry 0 stands for instrument function 15,
     * and entry function + 1 for every other function, so function 0 shows entry 1.
     * refreshChannelPanel, the channel_function dialog in onClick and onItemSelected(String, int,
     * int) all rely on this same one-step shift.
     */
    public String[] channelFunctionNames;
    public ListViewBase quickStartOffsetList;
    public ChannelOptionList generalTabAdapter;
    public OptionCoordinatorLayout optionsCoordinator;
    /**
     * Holds the tempo AudioPanelDialog while it is open; onVolumeIconChanged sets it back to null
     * when the dialog reports a change.
     */
    public AudioPanelDialog editNameDialog;
    /**
     * Set by attach and nulled by detach. Every handler that edits or reads the timeline
     * dereferences it first and stops when either the reference or the layout it points to is
     * null.
     */
    public WeakReference<BribeNorLayoutView> progressionViewRef;
    public ToolbarMenu toolbarMenuPopup;
    /**
     * Created on the first history or transpose click and then shared by both. The undo and redo
     * branches of onClick enable its redo and undo buttons after each step.
     */
    public ProgressionMenu historyPopup;
    /**
     * Popup inflated once in attach. It carries the theme picker and the quick tick-index and
     * start-offset lists, and each of those dismisses the popup right after applying a choice.
     */
    public PopupBase quickModifierPanel;
    /**
     * Host fragment, checked with instanceof against the chord, wheel and harmony fragments to
     * read their panel section in initTimeline, to refresh the chord view in onChordSelected and
     * to forward volume changes in onVolumeIconChanged.
     */
    public WeakReference<BaseMainFragment> activityRef;
    public ListViewBase chordRepeatList;
    public ListViewBase timeModifierList;
    public RecyclerView styleLibraryView;
    public StyleLibraryAdapter styleLibraryAdapter;
    public ListViewBase progressionStyleList;
    /**
     * True only from the last statement of attach until detach. onStateChanged(int, int) returns
     * while it is false, because the play and channel-player buttons it updates are assigned
     * inside attach and would otherwise be null or stale.
     */
    public boolean isReady = false;

    // Plays the whole progression from the packed groove/chord position in arg.
    public final Task progressionPlaybackTask = new Task() {
        @Override
        public void execute(Task task) {
            // startPlayback writes the packed groove and chord position into this task's state
            // field right before submitting it; execute reads that value back together with the
            // sound pool and the current loop flag from AppSettings.
            BribeNorController controller = BribeNorController.this;
            AppSettings settings = controller.state;
            AudioEngine.playBribeNor(settings.soundPool, controller.progressionPlaybackTask.state, settings.loop);
        }

        @Override
        public void run() {
            // playState 2 marks playback as running. From then on the play button in onClick acts
            // as a stop button, and onChordSelected restarts playback from a tapped chord instead
            // of loading it. Until this runs, playState keeps whatever the caller left, which
            // onChordSelected sets to 1 so further taps and range updates are ignored meanwhile.
            BribeNorController.this.state.playState = 2;
        }
    };
    /**
     * Scratch chord reused by every previewChord call. Its pitch fields, channel cells and
     * spanCount are overwritten each time before it is handed to chordPlaybackTask, so no new
     * chord object is built per preview.
     */
    public final TimelineChord previewTimelineChord = new TimelineChord();

    // Plays one chord; arg is the channel to sound, or -1 for all channels.
    public final Task chordPlaybackTask = new Task() {
        @Override
        public void execute(Task task) {
            // payload must be a TimelineChord and state a channel from -1 to 4. Callers set both
            // fields on this single shared task object just before submitting it. Any other
            // channel value, such as the -2 used for the template tab, makes execute return
            // without sound.
            TimelineChord timelineChord = (TimelineChord) payload;
            int channel = state;
            if (channel < -1 || channel > 4) {
                return;
            }
            Chord chord = timelineChord.shape;
            int count = chord.scaleIntervalCode;
            // A scale interval code of 0 falls back to the interval code, as playBribeNor sends it.
            long noteCount = count == 0 ? chord.intervalCode : count;
            long handle = AudioEngine.trackManager.getHandle();
            long[] values = chord.channel.cells;
            // Each channel cell is passed on only when state is -1 or names that channel; the
            // other cells go to the engine as 0L. For example state 3 sends values[3] and zero for
            // channels 0, 1, 2 and 4, while -1 sends all five cells so every channel sounds.
            long channel0 = channel == -1 || channel == 0 ? values[0] : 0L;
            long channel1 = channel == -1 || channel == 1 ? values[1] : 0L;
            long channel2 = channel == -1 || channel == 2 ? values[2] : 0L;
            long channel3 = channel == -1 || channel == 3 ? values[3] : 0L;
            long channel4 = channel == -1 || channel == 4 ? values[4] : 0L;
            // The octave argument is octave plus its offset, so the stored octave itself is never
            // changed.
            AudioEngine.nPlayChordChannel(chord.pitches1, chord.bass, chord.voicingCode, noteCount, handle, channel0, channel1,
                    channel2, channel3, channel4, chord.code, chord.tonalityIndex, chord.bassIndex, timelineChord.spanCount,
                    chord.octave + chord.octaveOffset);
        }

        @Override
        public void run() {}
    };

    // Exports the progression as MIDI into the cache, then copies it to the descriptor in data.
    public final Task exportMidiTask = new Task() {
        // Written by execute and read by run to choose between the success and the error toast. It
        // stays false when the cache directory's parent cannot be created, when the cache file
        // cannot be opened, or when transfer reports failure.
        public boolean success;

        @Override
        public void execute(Task task) {
            ParcelFileDescriptor descriptor = (ParcelFileDescriptor) payload;
            BribeNorController controller = BribeNorController.this;
            // AudioEngine writes the MIDI data to a file named exported in the app cache
            // directory; that file is then streamed into the descriptor the caller placed in
            // payload, which must be a ParcelFileDescriptor.
            String path = controller.mainActivity.getCacheDir().getAbsolutePath() + "/exported";
            AudioEngine.exportMidiBribeNor(controller.state.soundPool, path);
            FileUtils copier = ProjectDirectories.getInstance(controller.mainActivity).store;
            File file = new File(path);
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            File parentFile = file.getParentFile();
            boolean copied = false;
            // The copy runs only when the cache file's parent is null, already exists or can be
            // created. Otherwise copied stays false and run shows the error toast, without any
            // stream being opened.
            if (parentFile == null || file.getParentFile().exists() || file.getParentFile().mkdirs()) {
                FileOutputStream output = new FileOutputStream(fileDescriptor);
                FileInputStream input = null;
                try {
                    input = new FileInputStream(file);
                    // transfer's boolean result becomes the outcome. An IOException, including a
                    // missing cache file when FileInputStream opens it, is printed and leaves
                    // copied false, which run reports as an error.
                    copied = copier.transfer(input, output);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed in the finally block whether or not the copy worked.
                    // An IOException while closing is ignored, so it never changes the success
                    // flag that was already decided.
                    try {
                        output.close();
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            success = copied;
        }

        @Override
        public void run() {
            Resources resources;
            int messageId;
            // Only the string id differs between outcomes. The toast uses duration 0, which is
            // Toast.LENGTH_SHORT, and is shown with the activity as context.
            if (success) {
                resources = BribeNorController.this.mainActivity.getResources();
                messageId = com.mivatia.pcomposer.R.string.export_midi_file_success;
            } else {
                resources = BribeNorController.this.mainActivity.getResources();
                messageId = com.mivatia.pcomposer.R.string.export_midi_file_error;
            }
            String string = resources.getString(messageId);
            Toast.makeText(BribeNorController.this.mainActivity, string, 0).show();
        }
    };

    // Loads the style library file in data into the pending track slot.
    public final Task styleLoadTask = new Task() {
        @Override
        public void execute(Task task) {
            try {
                InstrumentTrack[] tracks = AudioEngine.trackManager.instrumentTracks;
                AppSettings settings = BribeNorController.this.state;
                // libraryTrack and librarySlot were stored by onOpenLibrary before the file picker
                // opened, so this task fills the slot the user started from; payload is the chosen
                // file path.
                AbsTrack track = tracks[settings.libraryTrack];
                track.styles[settings.librarySlot] = StyleManager.loadStyle((String) payload);
                StyleLibraryInfo[] libraries = track.styles;
                AppSettings settings1 = BribeNorController.this.state;
                int slot = settings1.librarySlot;
                // The native library is loaded only when loadStyle produced a non-null entry for
                // the slot. Any exception, such as an unreadable file or an out-of-range track
                // index, is printed and swallowed, and run still refreshes the selection
                // afterwards.
                if (libraries[slot] != null) {
                    StyleManager.nLoadLibrary((String) payload, 1, settings1.libraryTrack, slot);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            BribeNorController controller = BribeNorController.this;
            StyleLibraryAdapter adapter = controller.styleLibraryAdapter;
            RecyclerView libraryView = controller.styleLibraryView;
            AppSettings settings = controller.state;
            // The library strip is refreshed for state.channel, with the stored slot as library
            // and style position 0.
            adapter.setSelection(libraryView, settings.channel, settings.librarySlot, 0, false);
        }
    };
    public final MainActivity mainActivity;
    public AppSettings state;

    /**
     * The AppSettings singleton is created from the first activity that builds a controller and
     * reused afterwards, so saved tabs, play states, history and toggles outlive any single
     * controller instance.
     */
    public BribeNorController(MainActivity activity) {
        mainActivity = activity;
        if (AppSettings.instance == null) {
            AppSettings.instance = new AppSettings(activity);
        }
        state = AppSettings.instance;
    }

    @Override
    public void onRangeUpdate(int grooveIndex, int chordIndex) {
        AppSettings settings = this.state;
        if (settings.playState != 1 && settings.followPosition) {
            WeakReference<BribeNorLayoutView> ref = progressionViewRef;
            if (ref == null) {
                return;
            }
            BribeNorLayoutView view = ref.get();
            if (view == null) {
                return;
            }
            ItemList grooves = view.grooves;
            // grooveChanged is computed before the cursor is overwritten. If the new index has no
            // groove, the cursor is still moved but nothing is scrolled or rebound.
            boolean grooveChanged = grooves.cursor != grooveIndex;
            TimelineGroove groove = (TimelineGroove) grooves.get(grooveIndex);
            if (grooveChanged) {
                view.grooves.cursor = grooveIndex;
                if (groove == null) {
                    return;
                }
                view.grooveLayout.scrollToItem(groove);
                view.grooveLayout.postInvalidateOnAnimation();
                ChordList chords = groove.chords;
                chords.cursor = 0;
                BribeNorView builderView = view.timelineView;
                builderView.beatMapper = chords;
                builderView.clearSelection(false);
                builderView.updateLayout();
                builderView.postInvalidateOnAnimation();
                view.timelineView.scrollToChord((TimelineChord) groove.chords.get(0));
            } else {
                // A missing groove, or a chord cursor already at chordIndex, ends the update
                // without a selection or redraw.
                if (groove == null || groove.chords.cursor == chordIndex) {
                    return;
                }
                ChordList chords = view.timelineView.beatMapper;
                chords.cursor = chordIndex;
                TimelineChord chord = (TimelineChord) chords.get(chordIndex);
                OnChordActionListener listener = view.progressionListener;
                // fromUser false keeps onChordSelected from restarting playback and from sounding
                // the chord on touch. scrolled true keeps the instrument layout enabled and leaves
                // the chord info display mode unchanged.
                if (listener != null && chord != null) {
                    ((BribeNorController) listener).onChordSelected(chord, chordIndex, false, true);
                }
                view.timelineView.scrollToChord(chord);
            }
            view.timelineView.postInvalidateOnAnimation();
        }
    }

    /**
     * Prepares the timeline for the current project. With nothing loaded, nothing changed and no
     * reset, it empties the pool, zeroes the history bounds and shows the initial menu instead of
     * the toolbar. Otherwise it optionally clears pool and history, re-measures and scrolls the
     * groove strip, binds the current groove's chords, shows the toolbar and may post one
     * first-use hint when the host fragment's panel is at its last section.
     */
    public final void initTimeline(ExternalFileController project, BribeNorLayoutView view, boolean reset) {
        SharedState status = project.store;
        boolean hasTemplate = status.loaded;
        boolean expanded = false;
        if (!hasTemplate && !status.changed && !reset) {
            state.soundPool.clearAll();
            view.timelineView.setChordList(((TimelineGroove) state.soundPool.currentItem()).chords);
            History history = state.history;
            history.index = 0;
            history.start = 0;
            history.end = 0;
            presetInitialMenu.setVisibility(0);
            mainToolbar.setVisibility(8);
        } else {
            if (reset) {
                state.soundPool.clearAll();
                History history = state.history;
                history.index = 0;
                history.start = 0;
                history.end = 0;
            }
            GrooveLayoutView grooveLayout = view.grooveLayout;
            grooveLayout.clearSelection(false);
            // The groove strip's content width is recomputed from its items before it scrolls to
            // the current groove, so the scroll uses the groove list as it is now, after any reset
            // above.
            grooveLayout.contentWidth = ((DrumGridView.LayoutHelper) grooveLayout.items).measureContentWidth(grooveLayout);
            grooveLayout.scrollToItem((TimelineGroove) grooveLayout.items.currentItem());
            grooveLayout.postInvalidateOnAnimation();
            TimelineGroove groove = (TimelineGroove) view.grooves.currentItem();
            if (groove != null) {
                view.timelineView.setChordList(groove.chords);
            }
            mainToolbar.setVisibility(0);
            presetInitialMenu.setVisibility(8);
            AppConfig config = AppConfig.getInstance();
            WeakReference<BaseMainFragment> ref = this.activityRef;
            // expanded stays false when the fragment reference is gone or the host is none of the
            // three known fragment types, and then every hint test below fails and nothing is
            // posted.
            if (ref != null) {
                BaseMainFragment fragment = ref.get();
                if (fragment instanceof ChordFragment) {
                    expanded = ((ChordFragment) fragment).collapsingLayout.isAtLastSection();
                } else if (fragment instanceof WheelFragment) {
                    expanded = ((WheelFragment) fragment).panelLayout.isAtLastSection();
                } else if (fragment instanceof HarmonyFragment) {
                    expanded = ((HarmonyFragment) fragment).collapsingToolbar.isAtLastSection();
                }
            }
            View anchor;
            Runnable runnable;
            // At most one hint is posted, tried in the order 1, 7, 2, 3: the first id that
            // shouldShowHint accepts and whose anchor view is bound wins. Each runnable passes a
            // quarter of its button's height, negated, as the popup offset, for example -12 for a
            // 48 px button.
            if (expanded && config.shouldShowHint(1) && addChordButton != null) {
                anchor = presetInitialMenu;
                // The runnables are posted rather than run here, so each hint is built after this
                // call returns and reads its button height at that later time.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        BribeNorController controller = BribeNorController.this;
                        MainActivity activity = controller.mainActivity;
                        activity.hintPopup.show(controller.addChordButton,
                                activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_addChord),
                                -(BribeNorController.this.addChordButton.getHeight() >> 2), 1);
                    }
                };
            } else {
                if (expanded && config.shouldShowHint(7) && view.getTimelineView() != null) {
                    presetInitialMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            BribeNorController.this.mainActivity.hintPopup.show(view.getTimelineView(),
                                    BribeNorController.this.mainActivity.getResources()
                                    .getString(com.mivatia.pcomposer.R.string.hint_summary_grayChord), 0, 7);
                        }
                    });
                    // The grey-chord hint posts its own runnable, anchored to the timeline view,
                    // and returns, skipping the shared anchor.post at the end of the method.
                    return;
                }
                if (expanded && config.shouldShowHint(2) && editModeButton != null) {
                    anchor = presetInitialMenu;
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            BribeNorController controller = BribeNorController.this;
                            MainActivity activity = controller.mainActivity;
                            activity.hintPopup.show(controller.editModeButton,
                                    activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_edit_mode),
                                    -(BribeNorController.this.editModeButton.getHeight() >> 2), 2);
                        }
                    };
                } else {
                    // With no hint due, the method ends here and nothing is posted.
                    if (!expanded || !config.shouldShowHint(3) || addGrooveButton == null) {
                        return;
                    }
                    anchor = presetInitialMenu;
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            BribeNorController controller = BribeNorController.this;
                            MainActivity activity = controller.mainActivity;
                            activity.hintPopup.show(controller.addGrooveButton,
                                    activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_add_groove),
                                    -(BribeNorController.this.addGrooveButton.getHeight() >> 2), 3);
                        }
                    };
                }
            }
            // anchor is presetInitialMenu in every branch that reaches this line. It only supplies
            // the message queue; each runnable anchors its popup to its own button.
            anchor.post(runnable);
        }
    }

    @Override
    public void onItemSelected(ListViewBase list, ListAdapter adapter, ListItem item, int position) {
        WeakReference<BribeNorLayoutView> ref = progressionViewRef;
        if (ref == null) {
            return;
        }
        BribeNorLayoutView view = ref.get();
        if (view == null) {
            return;
        }
        int id = list.getId();
        // Position 0 opens the template picker (type 20) and 1 the progression picker (type 24).
        // Any later position reloads state.lastProgression through the playback controller, or
        // shows a short toast when no recent project is stored.
        if (id == com.mivatia.pcomposer.R.id.progression_initial_menu) {
            int fileType;
            if (position == 0) {
                fileType = 20;
            } else {
                if (position != 1) {
                    if (this.state.lastProgression != null) {
                        // The progress bar is only turned on here; nothing in this method hides it
                        // again.
                        progressBar.setVisibility(0);
                        mainActivity.playbackController.setRecentFile(this.state.lastProgression);
                        return;
                    }
                    Toast.makeText(mainActivity, com.mivatia.pcomposer.R.string.timeline_no_recent_project, 0).show();
                    return;
                }
                fileType = 24;
            }
            openFileExplorer(fileType);
        } else if (id == com.mivatia.pcomposer.R.id.general_tab_list) {
            // The tab is stored before selectGeneralTab runs, so state.channel and the panels
            // follow the saved tab. Tab n maps to channel n - 1, and tab 6 to the template help.
            this.state.generalTab = position;
            selectGeneralTab(view, position);
        } else {
            updateModifiers: {
                if (id == com.mivatia.pcomposer.R.id.time_modifier_list) {
                    // One pick is written to several places: the view's tick index, the channel
                    // mask for state.channel, and both timeModifier and tickIndex in chordSummary.
                    // The quick popup list and the theme button label are then synced so both show
                    // the same value, before the chord plays on state.channel.
                    view.setTickIndex(position);
                    view.setChannelMask(this.state.channel, (byte) position);
                    ChordSummary values = view.chordSummary;
                    values.timeModifier = position;
                    values.tickIndex = position;
                    refreshModifierOptions(view);
                    quickTickIndexList.setSelectedPosition(view.chordSummary.timeModifier, true);
                    themeButton.setTextString(TickLabels.NAMES[view.chordSummary.timeModifier], true, true);
                } else if (id == com.mivatia.pcomposer.R.id.timeline_chord_repeat_list) {
                    // Repeat picks go to the selected grooves when any exist, otherwise to the
                    // selected chords of the cursor groove. With neither selected nothing is
                    // pushed or changed, but the chord still plays when the block ends.
                    ItemList grooves = view.grooves;
                    if (grooves.selectedCount > 0) {
                        view.pushHistory();
                        for (int i = 0; i < view.grooves.visibleCount; i++) {
                            TimelineGroove groove = (TimelineGroove) view.grooves.get(i);
                            // Flag 2 picks the selected items, matching selectedCount above. The
                            // inner pass over grooveLayout.items sets activeIndex on every
                            // selected groove, and it repeats once for each selected groove the
                            // outer loop finds, giving the same result each time.
                            if (groove != null && (groove.flags & 2) == 2) {
                                GrooveLayoutView grooveLayout = view.grooveLayout;
                                grooveLayout.selectedIndex = position;
                                for (int j = 0; j < grooveLayout.items.visibleCount; j++) {
                                    TimelineGroove selected = (TimelineGroove) grooveLayout.items.elements[j];
                                    int flags = selected.flags;
                                    // flag 1 marks the end of the used items
                                    if ((flags & 1) == 1) {
                                        break;
                                    }
                                    if ((flags & 2) == 2) {
                                        selected.activeIndex = position;
                                    }
                                }
                                grooveLayout.postInvalidateOnAnimation();
                            }
                        }
                        // Leaving the labelled block skips the chord branch below but still
                        // reaches playActiveChord at the end.
                        break updateModifiers;
                    }
                    TimelineGroove groove = (TimelineGroove) grooves.get(grooves.cursor);
                    if (groove != null && groove.chords.selectedCount > 0) {
                        view.pushHistory();
                        BribeNorView builderView = view.timelineView;
                        builderView.lastDegree = position;
                        for (int i = 0; i < builderView.beatMapper.visibleCount; i++) {
                            TimelineChord chord = (TimelineChord) builderView.beatMapper.elements[i];
                            if ((chord.flags & 2) == 2) {
                                chord.activeIndex = position;
                            }
                        }
                        builderView.postInvalidateOnAnimation();
                    }
                } else {
                    if (id == com.mivatia.pcomposer.R.id.progression_style_list) {
                        TimelineItem activeChild = view.getActiveChild();
                        if (activeChild != null) {
                            // The library index comes from the library strip's current selection
                            // and the style from this list's position, both narrowed to bytes.
                            // When an item is active its chord is then played on state.channel
                            // alone, and the method returns, so the modifier tab texts are not
                            // refreshed here.
                            view.setChannelPair(this.state.channel, (byte) styleLibraryAdapter.selectedIndex, (byte) position);
                            if (activeChild instanceof TimelineGroove) {
                                TimelineChord firstChord = view.getFirstChord();
                                if (firstChord != null) {
                                    int channel = this.state.channel;
                                    Task task = this.chordPlaybackTask;
                                    task.payload = firstChord;
                                    task.state = channel;
                                    AudioEngine.threadPool.submit(task);
                                }
                                return;
                            }
                            TimelineChord chord = (TimelineChord) activeChild;
                            int channel = this.state.channel;
                            Task task = this.chordPlaybackTask;
                            task.payload = chord;
                            task.state = channel;
                            AudioEngine.threadPool.submit(task);
                        }
                        return;
                    }
                    if (id == com.mivatia.pcomposer.R.id.modifier_options_tab_list) {
                        // The picked tab is stored first because refreshModifierOptions and
                        // refreshModifierPanel both read state.modifierTab rather than the
                        // position argument.
                        this.state.modifierTab = position;
                        refreshModifierOptions(view);
                        refreshModifierPanel(view);
                        modifierCoordinator.showChild(position);
                        return;
                    }
                    // The per-channel modifier lists apply to state.channel and store the same
                    // value in chordSummary. They then fall through to refresh and playback.
                    if (id == com.mivatia.pcomposer.R.id.channel_octave_offset) {
                        // These setter pairings match the ones the reset_params branch of onClick
                        // uses for the same tabs: octave with toggleChannelValue, inversion with
                        // clearChannelMask, start with setChannelValue, tick with setChannelMask,
                        // signature with setChannelGate and duration with setChannelLevel. A
                        // change to one pairing has to be made in both places, or a reset would
                        // write a different field than the list does.
                        view.toggleChannelValue(this.state.channel, (byte) position);
                        view.chordSummary.octave = position;
                    } else if (id == com.mivatia.pcomposer.R.id.timeline_style_inversion_list) {
                        view.clearChannelMask(this.state.channel, (byte) position);
                        view.chordSummary.inversion = position;
                    } else if (id == com.mivatia.pcomposer.R.id.timeline_start_at_list) {
                        view.setChannelValue(this.state.channel, (byte) position);
                        view.chordSummary.startOffset = position;
                        // The start-offset pick also moves the quick popup's start list, so the
                        // popup opens on the same value next time.
                        quickStartOffsetList.setSelectedPosition(position, true);
                    } else if (id == com.mivatia.pcomposer.R.id.timeline_tick_index_list) {
                        view.setChannelMask(this.state.channel, (byte) position);
                        view.chordSummary.tickIndex = position;
                    } else if (id == com.mivatia.pcomposer.R.id.quick_modifier_tick_index_list) {
                        // Quick picks write through channel -1, so the tick index, mask and both
                        // summary fields change on every channel at once and the chord plays on
                        // all channels. The method then returns, skipping the final
                        // playActiveChord for state.channel.
                        view.setTickIndex(position);
                        view.setChannelMask(-1, (byte) position);
                        ChordSummary values = view.chordSummary;
                        values.timeModifier = position;
                        values.tickIndex = position;
                        playActiveChord(-1);
                        refreshModifierOptions(view);
                        refreshTimeModifiers(view);
                        themeButton.setTextString(TickLabels.NAMES[view.chordSummary.timeModifier], true, true);
                        this.quickModifierPanel.dismiss();
                        return;
                    } else if (id == com.mivatia.pcomposer.R.id.quick_modifier_start_offset_list) {
                        // Like the quick tick list, this writes through channel -1 and plays every
                        // channel, but leaves the time-modifier list and the theme label as they
                        // are.
                        view.setChannelValue(-1, (byte) position);
                        view.chordSummary.startOffset = position;
                        playActiveChord(-1);
                        refreshModifierOptions(view);
                        this.quickModifierPanel.dismiss();
                        return;
                    } else if (id == com.mivatia.pcomposer.R.id.signature_modifier) {
                        view.setChannelGate(this.state.channel, (byte) position);
                        view.chordSummary.signature = position;
                    } else if (id == com.mivatia.pcomposer.R.id.duration_modifier) {
                        view.setChannelLevel(this.state.channel, (byte) position);
                        view.chordSummary.duration = position;
                    } else {
                        if (id == com.mivatia.pcomposer.R.id.transpose_list) {
                            // The view receives the position plus one, so the first entry passes
                            // 1. No history is pushed here and nothing plays.
                            view.updateChordWidths(position + 1);
                            return;
                        }
                        if (id == com.mivatia.pcomposer.R.id.presets_menu_list) {
                            // Position 0 removes the selected presets after confirmation. The
                            // removal sits in onReject and onAccept is empty; in the
                            // unsaved-changes prompts of onClick the action is likewise carried by
                            // onReject.
                            if (position == 0) {
                                if (presetLibraryView.getActiveChild() == null) {
                                    return;
                                }
                                Resources resources = mainActivity.getResources();
                                YesNoDialog.create(mainActivity, new ActionDialog.Listener() {
                                    @Override
                                    public void onAccept() {}

                                    @Override
                                    public void onReject() {
                                        BribeNorController.this.presetLibraryView.removeSelected();
                                        BribeNorController.this.refreshPresetGroups();
                                    }
                                }).showWithSummary(resources.getString(com.mivatia.pcomposer.R.string.progression_presets_remove_preset),
                                        resources.getString(com.mivatia.pcomposer.R.string.progression_presets_remove_message));
                            } else if (position == 1) {
                                // Rename needs an active preset: its title prefills the dialog,
                                // request id 2 is passed, and the entered text is applied only
                                // when the callback runs.
                                Preset activeChild = presetLibraryView.getActiveChild();
                                if (activeChild == null) {
                                    return;
                                }
                                MainActivity activity = mainActivity;
                                TextInputDialog.OnTextEnteredListener callback = new TextInputDialog.OnTextEnteredListener() {
                                    @Override
                                    public void onTextEntered(int requestId, CharSequence text) {
                                        PresetLibraryView library = BribeNorController.this.presetLibraryView;
                                        int selected = library.items.selectedCount;
                                        // With more than one preset selected, each selected preset
                                        // gets the entered text followed by a running number from
                                        // 1, assembled in the library's shared labelBuffer. With
                                        // one selected it gets the text as entered. Both scans
                                        // stop at the first item whose flags contain 1.
                                        if (selected > 1) {
                                            // several presets renamed at once get a running number
                                            int number = 1;
                                            for (int i = 0; i < library.items.visibleCount; i++) {
                                                Preset preset = (Preset) library.items.elements[i];
                                                int flags = preset.flags;
                                                if ((flags & 1) == 1) {
                                                    break;
                                                }
                                                if ((flags & 2) == 2) {
                                                    library.labelBuffer.writeSequence(text, true);
                                                    NoteNames.format(number, true);
                                                    library.labelBuffer.writeChars(NoteNames.chars, 0,
                                                            NoteNames.length, false);
                                                    preset.measureTitle(library, library.labelBuffer);
                                                    number++;
                                                }
                                            }
                                        } else {
                                            for (int i = 0; i < library.items.visibleCount; i++) {
                                                Preset preset = (Preset) library.items.elements[i];
                                                int flags = preset.flags;
                                                if ((flags & 1) == 1) {
                                                    break;
                                                }
                                                if ((flags & 2) == 2) {
                                                    preset.measureTitle(library, text);
                                                }
                                            }
                                        }
                                        library.refreshItems();
                                        library.scrollToItem(library.getActiveChild());
                                    }
                                };
                                new TextInputDialog(activity, callback)
                                        .openWithText(mainActivity.getResources()
                                        .getString(com.mivatia.pcomposer.R.string.progression_presets_rename_preset),
                                        activeChild.title, 2);
                            } else if (position == 2) {
                                // Position 2 adds an item through the library's addItem(true);
                                // position 3 clears the selection and redraws.
                                presetLibraryView.addItem(true);
                            } else if (position == 3) {
                                PresetLibraryView library = presetLibraryView;
                                library.clearSelection(false);
                                library.postInvalidateOnAnimation();
                            } else if (position == 4 || position == 5) {
                                if (position == 5) {
                                    // presets grouped by section type, labelled by letter and count
                                    AppSettings settings = this.state;
                                    ItemList grooves = settings.soundPool;
                                    // Section types index sectionRows, sectionSlots and the second
                                    // dimension of labelCounters, all eight wide, so
                                    // groove.rowIndex must be below 8. setLocked(true) is called
                                    // before filling; refreshPresetGroups and setEditMode act on
                                    // presets only while clock.sectionLocked is set.
                                    settings.clock.sections.ensureCapacity(8);
                                    this.state.clock.setLocked(true);
                                    GrowableList collected = new PresetList(48);
                                    int[] sectionRows = new int[8];
                                    for (int g = 0; g < grooves.visibleCount; g++) {
                                        TimelineGroove groove = (TimelineGroove) grooves.get(g);
                                        if (groove != null) {
                                            ItemList chords = groove.chords;
                                            if (chords != null) {
                                                for (int c = 0; c < chords.visibleCount; c++) {
                                                    TimelineChord chord = (TimelineChord) chords.get(c);
                                                    if (chord != null) {
                                                        Preset preset = new Preset();
                                                        preset.rowSpan = chord.spanCount;
                                                        preset.columnSpan = g;
                                                        int section = groove.rowIndex;
                                                        // sortOrder first holds how many earlier grooves of
                                                        // the same section type had a chord list, so chords
                                                        // of the second groove of a type get 1. columnSpan
                                                        // is then set to the section type, replacing the
                                                        // groove index written just above it.
                                                        preset.sortOrder = sectionRows[section];
                                                        preset.columnSpan = section;
                                                        preset.chordData.copyFrom(chord.shape.channel);
                                                        collected.add(preset);
                                                    }
                                                }
                                                // The occurrence count advances once per groove that
                                                // has a chord list, even when that list has no
                                                // chords.
                                                sectionRows[groove.rowIndex]++;
                                            }
                                        }
                                    }
                                    int[] rowIndices = new int[64];
                                    int[] lastRows = new int[64];
                                    int usedSections = 0;
                                    // This pass renumbers occurrences so that ones whose chords
                                    // were all duplicates leave no gap, and it flags later
                                    // duplicates of each kept preset. For example, if a section
                                    // type has occurrences 0, 1 and 2 and every chord of
                                    // occurrence 1 repeats occurrence 0, occurrence 2 gets row
                                    // index 1 and later the label B rather than C. usedSections
                                    // gains one bit per section type that keeps a preset.
                                    for (int i = 0; i < collected.size; i++) {
                                        Preset preset = (Preset) collected.elements[i];
                                        if ((preset.flags & 1) != 1) {
                                            int section = preset.columnSpan;
                                            usedSections |= 1 << section;
                                            int row = preset.sortOrder;
                                            if (row > lastRows[section]) {
                                                lastRows[section] = row;
                                                rowIndices[section]++;
                                            }
                                            preset.sortOrder = rowIndices[section];
                                            for (int j = i + 1; j < collected.size; j++) {
                                                Preset other = (Preset) collected.elements[j];
                                                if (other.rowSpan == preset.rowSpan) {
                                                    boolean differs = false;
                                                    for (int k = 0; k < 5; k++) {
                                                        if (other.chordData.cells[k] != preset.chordData.cells[k]) {
                                                            differs = true;
                                                            break;
                                                        }
                                                    }
                                                    // duplicates are flagged and skipped
                                                    if (!differs) {
                                                        other.flags = 1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // preset.sortOrder indexes this table, so a row must be below 27,
                                    // its length.
                                    String[] labels = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                                            "K", "L", "M", "N", "\u00d1", "O", "P", "Q", "R", "S",
                                            "T", "U", "V", "W", "X", "Y", "Z"};
                                    // sectionSlots gives each used section type a compact group
                                    // index in type order: with types 1 and 4 in use, type 1 maps
                                    // to group 0 and type 4 to group 1.
                                    int[] sectionSlots = new int[8];
                                    int slot = 0;
                                    for (int i = 0; i < 8; i++) {
                                        if ((1 << i & usedSections) != 0) {
                                            sectionSlots[i] = slot;
                                            slot++;
                                        }
                                    }
                                    // labelCounters[row][type] counts presets per label within one
                                    // section type, so titles run A1, A2 and then B1 for the next
                                    // distinct occurrence. Its 64 rows exceed the 27 labels, so
                                    // the labels table is the tighter limit on rows.
                                    int[][] labelCounters = (int[][]) Array.newInstance(int.class, 64, 8);
                                    int createdGroups = 0;
                                    int presetPosition = 0;
                                    for (int i = 0; i < collected.size; i++) {
                                        Preset preset = (Preset) collected.elements[i];
                                        if ((preset.flags & 1) != 1) {
                                            int groupIndex = sectionSlots[preset.columnSpan];
                                            int groupBit = 1 << groupIndex;
                                            // A group is created the first time one of its presets
                                            // is met. createdGroups records the slots already
                                            // filled, so later presets of that type reuse the
                                            // stored list, whose name is the section type's entry
                                            // in SECTION_NAMES.
                                            if ((groupBit & createdGroups) == 0) {
                                                GrowableList<PresetList> groups = this.state.clock.sections;
                                                PresetList newGroup = new PresetList(40);
                                                int size = groupIndex + 1;
                                                // size is raised to cover the slot before the group
                                                // is stored at that index.
                                                if (size > groups.size) {
                                                    groups.size = size;
                                                }
                                                groups.ensureCapacity(size);
                                                groups.elements[groupIndex] = newGroup;
                                                PresetList created = this.state.clock.sections.get(groupIndex);
                                                createdGroups |= groupBit;
                                                if (created != null) {
                                                    created.buffer.writeString(SongSections.SECTION_NAMES[preset.columnSpan], true);
                                                }
                                            }
                                            PresetList group = this.state.clock.sections.get(groupIndex);
                                            if (group != null) {
                                                // presetPosition numbers the kept presets across all
                                                // groups, in the order they were collected.
                                                preset.position = presetPosition;
                                                preset.measureTitle(presetLibraryView,
                                                        labels[preset.sortOrder] + ++labelCounters[preset.sortOrder][preset.columnSpan]);
                                                group.add(preset);
                                                group.visibleCount++;
                                                presetPosition++;
                                            }
                                        }
                                    }
                                } else {
                                    // one preset group per groove
                                    AppSettings settings = this.state;
                                    ItemList grooves = settings.soundPool;
                                    // As in the section build, setLocked(true) comes first; here
                                    // the groups are appended with add, one per groove that keeps
                                    // at least one preset.
                                    settings.clock.setLocked(true);
                                    GrowableList collected = new PresetList(48);
                                    for (int g = 0; g < grooves.visibleCount; g++) {
                                        TimelineGroove groove = (TimelineGroove) grooves.get(g);
                                        if (groove != null) {
                                            ItemList chords = groove.chords;
                                            if (chords != null) {
                                                for (int c = 0; c < chords.visibleCount; c++) {
                                                    TimelineChord chord = (TimelineChord) chords.get(c);
                                                    if (chord != null) {
                                                        Preset preset = new Preset();
                                                        preset.rowSpan = chord.spanCount;
                                                        preset.columnSpan = g;
                                                        preset.chordData.copyFrom(chord.shape.channel);
                                                        collected.add(preset);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    for (int i = 0; i < collected.size; i++) {
                                        Preset preset = (Preset) collected.elements[i];
                                        if ((preset.flags & 1) != 1) {
                                            for (int j = i + 1; j < collected.size; j++) {
                                                Preset other = (Preset) collected.elements[j];
                                                if (other.rowSpan == preset.rowSpan) {
                                                    boolean differs = false;
                                                    for (int k = 0; k < 5; k++) {
                                                        if (other.chordData.cells[k] != preset.chordData.cells[k]) {
                                                            differs = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!differs) {
                                                        other.flags = 1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    PresetList group = null;
                                    int presetPosition = 0;
                                    int lastGroove = -1;
                                    for (int i = 0; i < collected.size; i++) {
                                        Preset preset = (Preset) collected.elements[i];
                                        if ((preset.flags & 1) != 1) {
                                            int grooveIndex = preset.columnSpan;
                                            // Presets arrive in groove order, so a rising groove
                                            // index starts a new group named after that groove's
                                            // title. A groove whose chords were all duplicates
                                            // gets no group at all.
                                            if (grooveIndex > lastGroove) {
                                                group = new PresetList(40);
                                                this.state.clock.sections.add(group);
                                                TimelineGroove groove = (TimelineGroove) grooves.get(preset.columnSpan);
                                                if (groove != null) {
                                                    group.buffer.writeBuffer(groove.title, true);
                                                }
                                                lastGroove = grooveIndex;
                                            }
                                            preset.position = presetPosition++;
                                            // Each title is the group name followed by the group's
                                            // visibleCount before this preset is counted.
                                            preset.measureTitle(presetLibraryView, group.buffer.toString() + group.visibleCount);
                                            group.add(preset);
                                            group.visibleCount++;
                                        }
                                    }
                                }
                                // After either build, the group strip is rebuilt and the library
                                // is cleared of selection, scrolled back to offset 0 and redrawn.
                                refreshPresetGroups();
                                PresetLibraryView library = presetLibraryView;
                                library.scrollOffset = 0;
                                library.clearSelection(false);
                                library.refreshItems();
                                library.scrollTo(library.scrollOffset, 0);
                                library.postInvalidateOnAnimation();
                            }
                            return;
                        }
                        if (id == com.mivatia.pcomposer.R.id.presets_group_list) {
                            // Picking a group makes it the current section and shows its presets
                            // in the library.
                            SongSections presets = this.state.clock;
                            presets.currentIndex = position;
                            presetLibraryView.setModel(presets.getCurrentSection());
                        }
                        return;
                    }
                    // Reached only by the per-channel modifier lists: the tab texts are refreshed
                    // before the chord is played below.
                    refreshModifierOptions(view);
                }
            }
            playActiveChord(this.state.channel);
        }
    }

    /**
     * Rebuilds the eight modifier tabs from chordSummary and the current channel's function,
     * then shows the chosen tab.
     */
    public final void refreshModifierOptions(BribeNorLayoutView view) {
        // The item enabling below applies only when this is non-null and state.channel is not -1;
        // the cast assumes any non-null result is a chord.
        TimelineChord singleActiveChildOrNull = (TimelineChord) view.getSingleActiveChildOrNull();
        AppSettings settings = this.state;
        TrackOptionList options = optionsAdapter;
        ChordSummary values = view.chordSummary;
        int channel = settings.channel;
        int tab = settings.modifierTab;
        ListItem octaveItem = options.getItem(0);
        ListItem inversionItem = options.getItem(1);
        ListItem startItem = options.getItem(2);
        ListItem tickItem = options.getItem(3);
        ListItem signatureItem = options.getItem(4);
        ListItem durationItem = options.getItem(5);
        ListItem velocityItem = options.getItem(6);
        ListItem fillItem = options.getItem(7);
        itemStates: {
            // With a single chord on a channel, the item states follow that channel's instrument
            // index: 0, 1, 3 and 4 enable all eight items, 2 is handled just below, and any other
            // index leaves the states from the previous call untouched. Without a single chord, or
            // on channel -1, all eight items are enabled.
            if (singleActiveChildOrNull != null && channel != -1) {
                int function = AudioEngine.trackManager.instrumentTracks[channel].getInstrumentIndex();
                if (function != 0 && function != 1) {
                    if (function == 2) {
                        // octave, inversion and duration are disabled for this function
                        if (tab == 0 || tab == 1 || tab == 4) {
                            tab = 2;
                        }
                        // When the current tab is 0, 1 or 4 it is moved to tab 2, and that value
                        // is written back to state.modifierTab at the end.
                        octaveItem.state = 2;
                        inversionItem.state = 2;
                        startItem.state = 0;
                        tickItem.state = 0;
                        signatureItem.state = 0;
                        durationItem.state = 2;
                        velocityItem.state = 0;
                        fillItem.state = 0;
                        break itemStates;
                    }
                    if (function != 3 && function != 4) {
                        break itemStates;
                    }
                }
                for (int i = 0; i < 8; i++) {
                    options.getItem(i).state = 0;
                }
            } else {
                octaveItem.state = 0;
                inversionItem.state = 0;
                startItem.state = 0;
                tickItem.state = 0;
                signatureItem.state = 0;
                durationItem.state = 0;
                velocityItem.state = 0;
                fillItem.state = 0;
            }
        }
        // A summary value of -1 is shown as three dots. Any other value indexes the entry table
        // named on its line, so it must lie inside that table. Velocity is printed as digits
        // through NoteNames instead of from a table.
        int octave = values.octave;
        if (octave == -1) {
            octaveItem.setText("...", true);
        } else {
            octaveItem.setText(options.octaveOffsetEntries[octave], true);
        }
        int inversion = values.inversion;
        if (inversion == -1) {
            inversionItem.setText("...", true);
        } else {
            inversionItem.setText(options.timeModifierEntries[inversion], true);
        }
        int startOffset = values.startOffset;
        if (startOffset == -1) {
            startItem.setText("...", true);
        } else {
            startItem.setText(options.trackStartEntries[startOffset], true);
        }
        int tickIndex = values.tickIndex;
        if (tickIndex == -1) {
            tickItem.setText("...", true);
        } else {
            tickItem.setText(options.trackStartEntries[tickIndex], true);
        }
        int signature = values.signature;
        if (signature == -1) {
            signatureItem.setText("...", true);
        } else {
            signatureItem.setText(options.beatEntries[signature], true);
        }
        int duration = values.duration;
        if (duration == -1) {
            durationItem.setText("...", true);
        } else {
            durationItem.setText(options.durationModifierEntries[duration], true);
        }
        int velocity = values.velocity;
        if (velocity == -1) {
            velocityItem.setText("...", true);
        } else {
            NoteNames.format(velocity, false);
            velocityItem.setText(NoteNames.chars, 0, NoteNames.length, true);
        }
        int fill = values.fill;
        if (fill == -1) {
            fillItem.setText("...", true);
        } else {
            fillItem.setText(options.repeatEntries[fill], true);
        }
        // Only the current tab gets state 1, and only when it lies in 0..7; a tab outside that
        // range marks nothing. select falls back to 0 only for negative tabs.
        for (int i = 0; i < 8; i++) {
            if (i == tab) {
                options.getItem(i).state = 1;
                break;
            }
        }
        options.select(tab > -1 ? tab : 0);
        settings.modifierTab = tab;
        // showChild reads state.modifierTab after the store above, so a tab moved away from a
        // disabled one is the one shown.
        modifierCoordinator.showChild(this.state.modifierTab);
    }

    /**
     * Rebuilds the group strip from clock.sections and points the preset library at the current
     * section, but only while clock.sectionLocked is set; otherwise nothing changes.
     */
    public void refreshPresetGroups() {
        SongSections presets = state.clock;
        boolean enabled = presets.sectionLocked;
        if (enabled) {
            ListAdapter adapter = presetsAdapter;
            int selected = presets.currentIndex;
            GrowableList items = adapter.items;
            // The item list is emptied by setting its size to 0. Each group then takes the item
            // peekNext returns, and a new ListItem is allocated only when that is null.
            items.size = 0;
            if (!enabled) {
                adapter.select(0);
            } else {
                items.ensureCapacity(presets.sections.size);
                for (int i = 0; i < presets.sections.size; i++) {
                    ListItem item = (ListItem) adapter.items.peekNext();
                    if (item == null) {
                        item = new ListItem();
                    }
                    PresetList group = (PresetList) presets.sections.elements[i];
                    // Null groups are skipped and add no strip item. The item whose section index
                    // equals the current index gets state 1, all others 0.
                    if (group != null) {
                        TextBuffer name = group.buffer;
                        int itemState = 1;
                        item.setText(name, true);
                        if (selected != i) {
                            itemState = 0;
                        }
                        item.state = itemState;
                        adapter.items.add(item);
                    }
                }
                // A negative current index selects the first strip item.
                adapter.select(selected <= -1 ? 0 : selected);
            }
            presetLibraryView.setModel(state.clock.getCurrentSection());
        }
    }

    /**
     * Updates mute, solo, the function label and the style pickers for state.channel, which
     * indexes instrumentTracks and so must be 0 to 4. selectGeneralTab calls it only for tabs
     * other than 0 and 6, and selectChannel only for channels of 0 or more.
     */
    public final void refreshChannelPanel(BribeNorLayoutView view) {
        TimelineChord singleActiveChildOrNull = (TimelineChord) view.getSingleActiveChildOrNull();
        TrackManager trackManager = AudioEngine.trackManager;
        AbsTrack track = trackManager.instrumentTracks[state.channel];
        int function = track.getInstrumentIndex();
        muteButton.setSelected(trackManager.isMuted(state.channel));
        soloButton.setSelected(trackManager.isSolo(state.channel));
        // Function 15 shows the first function name and hides both style pickers with INVISIBLE
        // (4), which keeps their space in the layout; any other function shows name function + 1.
        if (function == 15) {
            this.styleLibraryView.setVisibility(4);
            progressionStyleList.setVisibility(4);
            channelFunctionButton.setTextString(channelFunctionNames[0], true, true);
        } else {
            this.styleLibraryView.setVisibility(0);
            progressionStyleList.setVisibility(0);
            channelFunctionButton.setTextString(channelFunctionNames[function + 1], true, true);
            if (singleActiveChildOrNull != null) {
                int channel = state.channel;
                // With one chord active, library and style are unpacked from its cell for this
                // channel; for example a cell of 0x0305 gives library 3 and style 5.
                long[] values = singleActiveChildOrNull.shape.channel.cells;
                // library in bits 8..15, style in bits 0..7
                styleLibraryAdapter.setSelection(this.styleLibraryView, channel, (int) (values[channel] >> 8) & 0xff,
                        (int) (values[channel] & 0xffL), false);
            } else {
                int channel = state.channel;
                int library = view.chordSummary.library;
                int firstLibrary = -1;
                // Otherwise the summary's library is used. When that is -1, the first of the
                // track's six slots holding a style library is chosen, and -1 is passed on when
                // all six are empty.
                if (library <= -1) {
                    for (int i = 0; i < 6; i++) {
                        if (track.styles[i] != null) {
                            firstLibrary = i;
                            break;
                        }
                    }
                    library = firstLibrary;
                }
                styleLibraryAdapter.setSelection(this.styleLibraryView, channel, library, view.chordSummary.style, false);
            }
        }
    }

    @Override
    public void onChordSelected(TimelineChord timelineChord, int index, boolean fromUser, boolean scrolled) {
        int playState = state.playState;
        if (playState == 1) {
            return;
        }
        if (playState == 2 && fromUser) {
            WeakReference<BribeNorLayoutView> ref = progressionViewRef;
            if (ref != null) {
                BribeNorLayoutView view = ref.get();
                if (view != null) {
                    state.playState = 1;
                    // playState 1 is set before startPlayback so further selections are ignored
                    // until progressionPlaybackTask.run sets 2. The position packs the cursor
                    // groove with the tapped chord index.
                    startPlayback(view, packPosition(-1, index));
                    return;
                }
            }
        }
        Chord chord = timelineChord.shape;
        Chord current = ChordCache.current;
        // Voicing ids 7 and 8 are replaced by -3 on ChordCache.current before the cache is updated
        // and its listeners notified; the timeline chord itself is not written here.
        current.copyFrom(chord, false);
        byte inversion = current.voicingId;
        if (inversion == 7 || inversion == 8) {
            current.voicingId = -3;
        }
        ChordCache.update(current);
        ChordCache.notifyChanged(current);
        // The chord sounds on all channels only for user taps with sound-on-touch enabled;
        // selections made by onRangeUpdate pass fromUser false and stay silent.
        if (state.soundOnTouch && fromUser) {
            Task task = this.chordPlaybackTask;
            task.payload = timelineChord;
            task.state = -1;
            AudioEngine.threadPool.submit(task);
        }
        MainActivity activity = mainActivity;
        byte octave = chord.octave;
        activity.settings.octave = octave;
        activity.instrumentController.onPanelSwitched(octave);
        MainActivity activity2 = mainActivity;
        activity2.omissionView.refresh();
        activity2.instrumentController.refreshLayout();
        MainPanelController panel = activity2.instrumentController;
        ScaleState scale = ScaleTables.state;
        panel.setPanelPosition(scale.step, scale.keyMask);
        activity2.instrumentController.setLayoutEnabled(scrolled);
        // A selection that did not come from scrolling switches the chord info display to mode 3.
        if (!scrolled) {
            activity2.settings.displayMode = 3;
            activity2.instrumentController.getPanelController().setChordInfoDisplay(activity2.settings.displayMode);
        }
        WeakReference<BaseMainFragment> ref = this.activityRef;
        if (ref != null) {
            BaseMainFragment fragment = ref.get();
            // Only a chord fragment host gets its chord view refreshed; other hosts get nothing
            // here.
            if (fragment instanceof ChordFragment) {
                ((ChordFragment) fragment).refreshChordView(true);
            }
        }
    }

    /**
     * Binds every widget this controller listens to, from the fragment's view, the activity and
     * the inflated bottom section, registers this as their listener, and restores saved toggles,
     * tabs and icons from state. It must run before the other handlers, which dereference these
     * fields, and isReady is set only at its very end.
     */
    public void attach(BaseMainFragment fragment, View view) {
        ExternalFileController project = mainActivity.playbackController;
        (presetInitialMenu = (ListViewBase) view.findViewById(com.mivatia.pcomposer.R.id.progression_initial_menu))
                .setListViewListener(this);
        // presetInitialMenu and mainToolbar are bound before initTimeline because that call
        // switches the visibility of both.
        mainToolbar = view.findViewById(com.mivatia.pcomposer.R.id.progression_main_toolbar);
        view.findViewById(com.mivatia.pcomposer.R.id.progression_line_panel);
        presetPanel = view.findViewById(com.mivatia.pcomposer.R.id.progression_preset_panel);
        BribeNorLayoutView layoutView = (BribeNorLayoutView) view.findViewById(com.mivatia.pcomposer.R.id.bribeNorLayoutView);
        progressionViewRef = new WeakReference<>(layoutView);
        initTimeline(project, layoutView, false);
        // The five saved per-channel values seed the cells of the timeline's gestureDetector, the
        // same cells the reset_all_params branch of onClick later resets.
        long[] defaults = state.channelPositions;
        long[] values = layoutView.timelineView.gestureDetector.channel.cells;
        values[0] = defaults[0];
        values[1] = defaults[1];
        values[2] = defaults[2];
        values[3] = defaults[3];
        values[4] = defaults[4];
        layoutView.setBribeNorListener2(this);
        activityRef = new WeakReference<>(fragment);
        addChordButton = (IconButton) view.findViewById(com.mivatia.pcomposer.R.id.progression_line_add_chord);
        editModeButton = (IconButton) view.findViewById(com.mivatia.pcomposer.R.id.edit_mode);
        addGrooveButton = (IconButton4) view.findViewById(com.mivatia.pcomposer.R.id.progression_line_add_groove);
        (pasteButton = view.findViewById(com.mivatia.pcomposer.R.id.prog_menu_paste_2)).setVisibility(state.clipboard.hasContent ? 0 : 4);
        progressionMenuButton = (IconButton) view.findViewById(com.mivatia.pcomposer.R.id.progression_menu);
        View quickSaveButton = (IconButton) view.findViewById(com.mivatia.pcomposer.R.id.quick_save_icon);
        playButton = (IconButton4) view.findViewById(com.mivatia.pcomposer.R.id.progression_line_play_icon);
        addChordButton.setOnClickListener(this);
        addChordButton.setOnLongClickListener(this);
        editModeButton.setOnClickListener(this);
        editModeButton.setOnLongClickListener(this);
        pasteButton.setOnClickListener(this);
        addGrooveButton.setOnClickListener(this);
        addGrooveButton.setOnLongClickListener(this);
        progressionMenuButton.setOnClickListener(this);
        progressionMenuButton.setOnLongClickListener(this);
        quickSaveButton.setOnClickListener(this);
        quickSaveButton.setOnLongClickListener(this);
        playButton.setOnClickListener(this);
        // Play state lives in the AppSettings singleton, so playback still running when the screen
        // is rebuilt shows the playing icon and selection at once.
        if (state.playState > 0) {
            playButton.setIcon(1, true);
            playButton.setSelected(true);
        }
        (progressBar = (ProgressBar) view.findViewById(com.mivatia.pcomposer.R.id.progress_bar)).setIndeterminate(true);
        // The group strip's adapter is created here and refreshed by refreshPresetGroups, which
        // runs near the end of attach once presetLibraryView is bound too.
        presetsAdapter = new InversionListAdapter();
        (presetsGroupList = (HorizontalListView) view.findViewById(com.mivatia.pcomposer.R.id.presets_group_list)).setAdapter(presetsAdapter);
        presetsGroupList.setListViewListener(this);
        (presetLibraryView = (PresetLibraryView) view.findViewById(com.mivatia.pcomposer.R.id.preset_library_view)).setListener(this);
        // The bottom section is inflated without attaching and then added to the activity's
        // section container at index 1, starting at section 0; detach removes it again.
        BottomSectionLayout layout = bottomSection = (BottomSectionLayout) mainActivity.getLayoutInflater()
                .inflate(com.mivatia.pcomposer.R.layout.section_option_progression_line, mainActivity.sectionContainer, false);
        mainActivity.sectionContainer.addSectionView(layout, 1);
        bottomSection.setSection(0);
        layoutView.setInfoMode(state.infoMode);
        View resetParamsButton = (IconButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.reset_params);
        resetParamsButton.setOnClickListener(this);
        resetParamsButton.setOnLongClickListener(this);
        View resetAllParamsButton = (IconButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.reset_all_params);
        resetAllParamsButton.setOnClickListener(this);
        resetAllParamsButton.setOnLongClickListener(this);
        modifierSummaryText = (TextView) mainActivity.findViewById(com.mivatia.pcomposer.R.id.modifier_description_summary);
        (optionsCoordinator = (OptionCoordinatorLayout) mainActivity.findViewById(com.mivatia.pcomposer.R.id.timeline_option_coordinator_layout))
                .setToggleInvisible(false);
        optionsCoordinator.setSwitchable(false);
        templateHelpLayout = (ViewGroup) mainActivity.findViewById(com.mivatia.pcomposer.R.id.template_help_layout);
        modifiersPanel = (ViewGroup) mainActivity.findViewById(com.mivatia.pcomposer.R.id.modifiers_panel);
        ListViewBase generalTabList = (ListViewBase) mainActivity.findViewById(com.mivatia.pcomposer.R.id.general_tab_list);
        generalTabList.setAdapter(generalTabAdapter = new ChannelOptionList(mainActivity));
        generalTabList.setListViewListener(this);
        generalTabList.scrollTo2(state.generalTab, 1);
        IconButton4 tickVisibilityButton = (IconButton4) mainActivity.findViewById(com.mivatia.pcomposer.R.id.timeline_tick_value_visibility);
        tickVisibilityButton.setOnClickListener(this);
        // Icon 0 means the values are visible and 1 hidden; the visibility toggles in onClick use
        // the same mapping.
        tickVisibilityButton.setActiveIcon(!state.tickVisible ? 1 : 0);
        IconButton4 repeatVisibilityButton = (IconButton4) mainActivity.findViewById(com.mivatia.pcomposer.R.id.timeline_repeat_visibility);
        repeatVisibilityButton.setOnClickListener(this);
        repeatVisibilityButton.setActiveIcon(!state.repeatVisible ? 1 : 0);
        layoutView.setTickIndexVisible(state.tickVisible);
        layoutView.setRepeatVisible(state.repeatVisible);
        (chordRepeatList = (ListViewBase) mainActivity.findViewById(com.mivatia.pcomposer.R.id.timeline_chord_repeat_list))
                .scrollTo2(0, 1);
        chordRepeatList.setListViewListener(this);
        (timeModifierList = (ListViewBase) mainActivity.findViewById(com.mivatia.pcomposer.R.id.time_modifier_list))
                .setSelectedPosition(3, true);
        timeModifierList.setListViewListener(this);
        styleLibraryAdapter = new StyleLibraryAdapter(mainActivity, this, 1);
        (styleLibraryView = (RecyclerView) mainActivity.findViewById(com.mivatia.pcomposer.R.id.style_library2)).setAdapter(styleLibraryAdapter);
        styleLibraryView.setHasFixedSize(true);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, so the library strip scrolls sideways;
        // setHasFixedSize tells the RecyclerView its size does not depend on the adapter contents.
        styleLibraryView.setLayoutManager(new LinearLayoutManager(mainActivity, 0, false));
        styleAdapter = new StyleListAdapter(mainActivity, 1);
        (progressionStyleList = (ListViewBase) mainActivity.findViewById(com.mivatia.pcomposer.R.id.progression_style_list))
                .setListViewListener(this);
        progressionStyleList.setAdapter(styleAdapter);
        (playerChannelButton = (IconButton4) mainActivity.findViewById(com.mivatia.pcomposer.R.id.player_channel_icon)).setOnClickListener(this);
        playerChannelButton.setOnLongClickListener(this);
        View toolbarMenuButton = (IconButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.progression_toolbar_menu);
        toolbarMenuButton.setOnClickListener(this);
        toolbarMenuButton.setOnLongClickListener(this);
        (channelFunctionButton = (LabelButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.channel_function)).setOnClickListener(this);
        channelFunctionButton.setOnLongClickListener(this);
        (muteButton = (LabelButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.prog_mute_icon)).setOnClickListener(this);
        muteButton.setOnLongClickListener(this);
        (soloButton = (LabelButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.prog_solo_icon)).setOnClickListener(this);
        soloButton.setOnLongClickListener(this);
        // The options adapter is created before its list is bound, and the list is preselected
        // from state.modifierTab so it opens on the saved tab.
        optionsAdapter = new TrackOptionList(mainActivity);
        (modifierOptionsList = (ListViewBase) bottomSection.findViewById(com.mivatia.pcomposer.R.id.modifier_options_tab_list))
                .setAdapter(optionsAdapter);
        modifierOptionsList.setSelectedPosition(state.modifierTab, true);
        modifierOptionsList.setListViewListener(this);
        (modifierCoordinator = (OptionCoordinatorLayout) bottomSection.findViewById(com.mivatia.pcomposer.R.id.modifier_options_coordinator_layout))
                .setSwitchable(false);
        (octaveOffsetList = (ListViewBase) bottomSection.findViewById(com.mivatia.pcomposer.R.id.channel_octave_offset))
                .setListViewListener(this);
        (inversionList = (ListViewBase) bottomSection.findViewById(com.mivatia.pcomposer.R.id.timeline_style_inversion_list))
                .setListViewListener(this);
        (startAtList = (ListViewBase) bottomSection.findViewById(com.mivatia.pcomposer.R.id.timeline_start_at_list))
                .setListViewListener(this);
        (tickIndexList = (ListViewBase) bottomSection.findViewById(com.mivatia.pcomposer.R.id.timeline_tick_index_list))
                .setListViewListener(this);
        (signatureList = (ListViewBase) bottomSection.findViewById(com.mivatia.pcomposer.R.id.signature_modifier))
                .setListViewListener(this);
        (durationList = (ListViewBase) bottomSection.findViewById(com.mivatia.pcomposer.R.id.duration_modifier))
                .setListViewListener(this);
        (velocitySlider = (SliderView) bottomSection.findViewById(com.mivatia.pcomposer.R.id.velocity_modifier)).setSliderChangeListener(this);
        (fillSwitch = (SwitchCompat) bottomSection.findViewById(com.mivatia.pcomposer.R.id.fill_modifier)).setOnCheckedChangeListener(this);
        ((HorizontalListView) bottomSection.findViewById(com.mivatia.pcomposer.R.id.presets_menu_list)).setListViewListener(this);
        toolbarMenuPopup = new ToolbarMenu(mainActivity);
        editToolbar = (ToolbarLayout) mainActivity.findViewById(com.mivatia.pcomposer.R.id.progression_line_edit_toolbar);
        View cancelActionsButton = (IconButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.progression_line_cancel_actions);
        mixerToggleButton = (IconButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.show_mixer);
        LabelButton tempo = (LabelButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.tempo2);
        tempoButton = tempo;
        // The tempo button may be absent, hence the null check. When present it shows the engine
        // tempo digits followed by " bpm", the same text onVolumeIconChanged rewrites after the
        // audio panel reports back.
        if (tempo != null) {
            tempo.setOnClickListener(this);
            tempoButton.setOnLongClickListener(this);
            NoteNames.format(AudioEngine.tempo, true);
            tempoButton.setTextChars(NoteNames.chars, 0, NoteNames.length, true, true);
            tempoButton.setTextString(" bpm", false, true);
        }
        ((IconButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.progression_line_play_icon2)).setOnClickListener(this);
        MainActivity activity = mainActivity;
        quickModifierPanel = new PopupBase(activity, com.mivatia.pcomposer.R.layout.progression_line_quick_modifier_panel);
        BribeNorThemeButton themeButton1 = themeButton = (BribeNorThemeButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.timeline_theme);
        ChordTimelineView timelineView = layoutView.getTimelineView();
        byte theme = state.theme;
        // The button takes the fill colour of the saved theme's colour scheme, so state.theme must
        // index chordColorSchemes.
        themeButton1.setColor(timelineView.chordColorSchemes[theme].fillPaint.getColor());
        themeButton.setOnLongClickListener(this);
        themeButton.setOnClickListener(this);
        BuilderThemeView themeView = (BuilderThemeView) quickModifierPanel.panel.findViewById(com.mivatia.pcomposer.R.id.theme_view);
        ChordTimelineView timelineView1 = layoutView.getTimelineView();
        themeView.themes = timelineView1.chordColorSchemes;
        themeView.invalidate();
        // A picked theme is stored in state and on ChordCache.current, then applied to every chord
        // of each selected groove, or else to the selected chords of the cursor groove, with
        // history pushed only in those cases. The gestureDetector theme is set alongside. With
        // nothing selected only the stored theme and the button colour change, and the popup
        // closes either way.
        themeView.setListener(new BuilderThemeView.OnColumnSelectedListener() {
            @Override
            public void onColumnSelected(int index) {
                AppSettings settings = BribeNorController.this.state;
                byte selectedTheme = (byte) index;
                settings.theme = selectedTheme;
                ChordCache.current.theme = selectedTheme;
                BribeNorLayoutView target = layoutView;
                ItemList grooves = target.grooves;
                int selectedCount = grooves.selectedCount;
                if (selectedCount > 0) {
                    target.pushHistory();
                    for (int i = 0; i < target.grooves.visibleCount; i++) {
                        TimelineGroove groove = (TimelineGroove) target.grooves.get(i);
                        if (groove != null && (groove.flags & 2) == 2) {
                            BribeNorView builderView = target.timelineView;
                            ChordList chords = groove.chords;
                            builderView.gestureDetector.theme = selectedTheme;
                            for (int j = 0; j < chords.visibleCount; j++) {
                                ((TimelineChord) chords.elements[j]).shape.theme = selectedTheme;
                            }
                            builderView.postInvalidateOnAnimation();
                        }
                    }
                } else {
                    TimelineGroove groove = (TimelineGroove) grooves.get(grooves.cursor);
                    if (groove != null && groove.chords.selectedCount > 0) {
                        target.pushHistory();
                        BribeNorView builderView = target.timelineView;
                        builderView.gestureDetector.theme = selectedTheme;
                        for (int j = 0; j < builderView.beatMapper.visibleCount; j++) {
                            TimelineChord chord = (TimelineChord) builderView.beatMapper.elements[j];
                            if ((chord.flags & 2) == 2) {
                                chord.shape.theme = selectedTheme;
                            }
                        }
                        builderView.postInvalidateOnAnimation();
                    }
                }
                BribeNorController.this.themeButton.setColor(layoutView.getTimelineView().chordColorSchemes[selectedTheme].fillPaint.getColor());
                BribeNorController.this.quickModifierPanel.dismiss();
            }
        });
        (quickTickIndexList = (ListViewBase) quickModifierPanel.panel.findViewById(com.mivatia.pcomposer.R.id.quick_modifier_tick_index_list))
                .setListViewListener(this);
        (quickStartOffsetList = (ListViewBase) quickModifierPanel.panel.findViewById(com.mivatia.pcomposer.R.id.quick_modifier_start_offset_list))
                .setListViewListener(this);
        // The mixer button and mixer toggle share onClick and onLongClick, and their long press
        // shows the same hint.
        mixerButton = (IconButton) mainActivity.findViewById(com.mivatia.pcomposer.R.id.progression_mixer);
        mixerToggleButton.setOnClickListener(this);
        mixerToggleButton.setOnLongClickListener(this);
        cancelActionsButton.setOnClickListener(this);
        cancelActionsButton.setOnLongClickListener(this);
        mixerButton.setOnClickListener(this);
        mixerButton.setOnLongClickListener(this);
        ToolbarLayout toolbar = editToolbar;
        if (toolbar != null) {
            // The edit toolbar starts hidden; setEditMode(true) animates it back in.
            toolbar.hideAnimated(4);
        }
        (progressionMenuDialog = new ExpandedBottomSheetDialog(mainActivity)).setContentView(com.mivatia.pcomposer.R.layout.bottom_sheet_dialog_progression_menu);
        View newItem = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_new);
        newItem.setOnClickListener(this);
        newItem.setOnLongClickListener(this);
        // The info-mode item's top icon is chosen from state.infoMode below, 0 for the notes icon
        // and 1 for the grades icon, matching the toggle in onClick.
        TextView infoModeItem = (TextView) progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.progression_line_info_mode);
        infoModeItem.setOnClickListener(this);
        infoModeItem.setOnLongClickListener(this);
        View resetItem = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_reset);
        resetItem.setOnClickListener(this);
        resetItem.setOnLongClickListener(this);
        View openItem = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_open);
        openItem.setOnClickListener(this);
        openItem.setOnLongClickListener(this);
        View openTemplateItem = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_open_template);
        openTemplateItem.setOnClickListener(this);
        openTemplateItem.setOnLongClickListener(this);
        View saveItem = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_save);
        saveItem.setOnClickListener(this);
        saveItem.setOnLongClickListener(this);
        View saveAsItem = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_save_as);
        saveAsItem.setOnClickListener(this);
        saveAsItem.setOnLongClickListener(this);
        View exportMidiItem = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_export_midi);
        exportMidiItem.setOnClickListener(this);
        exportMidiItem.setOnLongClickListener(this);
        MainActivity iconContext;
        int iconId;
        if (state.infoMode == 0) {
            iconContext = mainActivity;
            iconId = com.mivatia.pcomposer.R.drawable.ic_notes_24px;
        } else {
            iconContext = mainActivity;
            iconId = com.mivatia.pcomposer.R.drawable.ic_grades_24px;
        }
        infoModeItem.setCompoundDrawablesWithIntrinsicBounds(null, androidx.appcompat.content.res.AppCompatResources.getDrawable(iconContext, iconId), null, null);
        View historyItem = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_history);
        historyItem.setOnClickListener(this);
        historyItem.setOnLongClickListener(this);
        View transposeItem = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_transpose);
        transposeItem.setOnClickListener(this);
        transposeItem.setOnLongClickListener(this);
        (loopToggle = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_loop)).setOnClickListener(this);
        loopToggle.setOnLongClickListener(this);
        loopToggle.setSelected(state.loop);
        (soundOnTouchToggle = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_sound_on_touch)).setOnClickListener(this);
        soundOnTouchToggle.setOnLongClickListener(this);
        soundOnTouchToggle.setSelected(state.soundOnTouch);
        (playAsProgressionToggle = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_play_as_prog)).setOnClickListener(this);
        playAsProgressionToggle.setOnLongClickListener(this);
        playAsProgressionToggle.setSelected(state.playAsProgression);
        (followPositionToggle = progressionMenuDialog.findViewById(com.mivatia.pcomposer.R.id.prog_menu_follow_position)).setOnClickListener(this);
        followPositionToggle.setOnLongClickListener(this);
        followPositionToggle.setSelected(state.followPosition);
        // channelFunctionNames must be loaded before selectGeneralTab, because tabs 1 to 5 reach
        // refreshChannelPanel, which reads it.
        channelFunctionNames = mainActivity.getResources().getStringArray(com.mivatia.pcomposer.R.array.channel_function_entries);
        selectGeneralTab(layoutView, state.generalTab);
        refreshPresetGroups();
        // The screen starts with the groove strip visible and the preset library hidden, the same
        // layout setEditMode uses outside preset mode.
        presetPanel.setVisibility(4);
        layoutView.presetLibrary.setVisibility(4);
        layoutView.grooveLayout.setVisibility(0);
        layoutView.timelineView.clearOnOutsideTap = true;
        isReady = true;
    }

    @Override
    public void onOpenLibrary(int track, int slot) {
        if (mainActivity == null) {
            return;
        }
        AppSettings settings = this.state;
        settings.libraryTrack = track;
        settings.librarySlot = slot;
        int function = AudioEngine.trackManager.instrumentTracks[track].getInstrumentIndex();
        Intent intent = new Intent(mainActivity, FileExplorerActivity.class);
        intent.putExtra("file_r_id", function);
        intent.putExtra("file_e_m", 1);
        intent.putExtra("exp_title", mainActivity.getResources().getString(com.mivatia.pcomposer.R.string.file_explorer_open_library));
        intent.putExtra("flags",
                function == 2 ? FileExplorerActivity.packFlags(true, true, false) : FileExplorerActivity.packFlags(false, false, false));
        mainActivity.drumStyleImportLauncher.launch(intent, null);
    }

    /**
     * Clears any groove or chord selection, forwards a pending notifier state to its listener,
     * gives the notifier phase 3 and state 0 and posts it, then submits progressionPlaybackTask
     * with the packed position and switches the play button to its playing look. It does not set
     * playState; onChordSelected and the task's run do.
     */
    public final void startPlayback(BribeNorLayoutView view, int position) {
        ItemList grooves = view.grooves;
        if (grooves.selectedCount > 0) {
            GrooveLayoutView grooveLayout = view.grooveLayout;
            grooveLayout.clearSelection(true);
            grooveLayout.postInvalidateOnAnimation();
        } else {
            TimelineGroove groove = (TimelineGroove) grooves.get(grooves.cursor);
            if (groove != null && groove.chords.selectedCount > 0) {
                BribeNorView builderView = view.timelineView;
                builderView.clearSelection(true);
                builderView.postInvalidateOnAnimation();
            }
        }
        AudioSyncNotifier notifier = AudioSyncNotifier.getInstance();
        WeakReference<AudioSyncNotifier.NotifyListener> listenerRef = notifier.target;
        if (listenerRef != null) {
            AudioSyncNotifier.NotifyListener listener = listenerRef.get();
            if (listener != null) {
                int groove = notifier.pendingX;
                // A pending state is forwarded only when pendingX is non-zero or pendingY is 0 or
                // more; the channel-player branch of onClick does the same before posting phase 4.
                if (groove != 0 || notifier.pendingY > -1) {
                    listener.onStateChanged(groove, notifier.pendingY);
                }
            }
        }
        notifier.phase = 3;
        notifier.state = 0;
        notifier.handler.post(notifier);
        Task task = this.progressionPlaybackTask;
        task.state = position;
        AudioEngine.threadPool.submitOrPost(task, true);
        playButton.setSelected(true);
        playButton.setIcon(1, true);
    }

    /**
     * Hides the mixer toggle, clears the shown bit 0x20 and any other bits above the low four
     * while keeping the section state, and snaps the bottom section to 0; for example 0x23 becomes
     * 0x03.
     */
    public final void hideMixer() {
        mixerToggleButton.setVisibility(4);
        state.mixerSection &= 0xf;
        mainActivity.sectionContainer.snapSectionTo(bottomSection, 0);
    }

    /**
     * Switches the controls between edit and view mode for the current layout. Entering stops
     * either player if it is running, refreshes the panels for state.channel, animates the edit
     * toolbar in and reopens the mixer when its shown bit is set; leaving hides both. The preset
     * library replaces the groove strip only in edit mode with no groove selected and presets
     * built.
     */
    public void setEditMode(boolean enabled) {
        WeakReference<BribeNorLayoutView> ref = progressionViewRef;
        if (ref == null) {
            return;
        }
        BribeNorLayoutView view = ref.get();
        if (view == null) {
            return;
        }
        if (enabled) {
            AppSettings settings = this.state;
            if (settings.playState == 2 || settings.channelPlayState == 2) {
                AudioEngine.stop();
            }
            // selectChannel ignores -2, the channel selectGeneralTab stores for tab 6, so the
            // panels are left as they are on the template tab.
            selectChannel(view, this.state.channel);
        }
        if (enabled) {
            ToolbarLayout toolbar = editToolbar;
            // Any running toolbar animation is cancelled first. A new 120 ms animation then brings
            // translation to 0 and alpha to 1, drawn on a hardware layer, with the toolbar as its
            // listener and pendingVisibilityChange set to 2.
            ViewPropertyAnimatorCompat running = toolbar.runningAnimator;
            if (running != null) {
                running.cancel();
            }
            toolbar.pendingVisibilityChange = 2;
            toolbar.setVisibility(0);
            ViewPropertyAnimatorCompat animation = ViewCompat.animate(toolbar);
            animation.translationY(0.0F);
            animation.translationX(0.0F);
            animation.alpha(1.0F);
            animation.withLayer();
            animation.setInterpolator(null);
            animation.setDuration(120L);
            animation.setListener(toolbar);
            toolbar.runningAnimator = animation;
            animation.start();
            mixerToggleButton.setVisibility(0);
            if (AppConfig.getInstance().shouldShowHint(4)) {
                MainActivity activity = mainActivity;
                activity.hintPopup.show(mixerButton, activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_progression_mixer),
                        -(mixerButton.getHeight() >> 2), 4);
            }
            // Only when the shown bit is set does entering reopen the mixer: the low nibble names
            // the section to snap to, and 0 means section 3.
            int section = this.state.mixerSection;
            // bit 0x20: mixer shown, low bits: section state
            if ((section & 0x20) == 32) {
                int sectionState = section & 0xf;
                if (sectionState == 0) {
                    mainActivity.sectionContainer.snapSectionTo(bottomSection, 3);
                } else {
                    mainActivity.sectionContainer.snapSectionTo(bottomSection, sectionState);
                }
            }
            generalTabAdapter.select(this.state.generalTab);
        } else {
            hideMixer();
            editToolbar.hideAnimated(4);
        }
        // groovesSelected is read once so the preset-panel test and the add-groove icon below use
        // the same value.
        boolean groovesSelected = view.grooves.selectedCount > 0;
        if (enabled && !groovesSelected && this.state.clock.sectionLocked) {
            view.getPresetsParams();
            ui.view.ChordParams params = view.selection;
            // groupIndex -1 leaves the library selection alone. Otherwise the selection's preset
            // is highlighted when its group is the current one, and the library selection is
            // cleared when it is not.
            int group = params.groupIndex;
            if (group > -1) {
                if (this.state.clock.currentIndex == group) {
                    presetLibraryView.setSelected(params.presetIndex);
                } else {
                    presetLibraryView.setSelected(-1);
                }
            }
            presetPanel.setVisibility(0);
            view.presetLibrary.setVisibility(0);
            view.grooveLayout.setVisibility(4);
            view.timelineView.clearOnOutsideTap = false;
        } else {
            presetPanel.setVisibility(4);
            view.presetLibrary.setVisibility(4);
            view.grooveLayout.setVisibility(0);
            view.timelineView.clearOnOutsideTap = true;
        }
        // Icon 1 while grooves are selected turns the add-groove button into rename, since its
        // onClick branch checks getActiveIcon.
        IconButton4 button = addGrooveButton;
        if (groovesSelected) {
            button.setActiveIcon(1);
        } else {
            button.setActiveIcon(0);
        }
    }

    @Override
    public void onClick(View view) {
        WeakReference<BribeNorLayoutView> ref = progressionViewRef;
        if (ref == null) {
            return;
        }
        BribeNorLayoutView layoutView = ref.get();
        if (layoutView == null) {
            return;
        }
        int id = view.getId();
        // A new project starts at once when nothing is modified. Otherwise a prompt asks first;
        // the new project is created in its onReject callback, which also clears modified.
        if (id == com.mivatia.pcomposer.R.id.prog_menu_new) {
            if (!this.state.modified) {
                stopAndReset();
                mainActivity.playbackController.newProject();
                initTimeline(mainActivity.playbackController, layoutView, true);
            } else {
                Resources resources = mainActivity.getResources();
                YesNoDialog.create(mainActivity, new ActionDialog.Listener() {
                    @Override
                    public void onReject() {
                        BribeNorController controller = BribeNorController.this;
                        controller.stopAndReset();
                        controller.mainActivity.playbackController.newProject();
                        controller.initTimeline(controller.mainActivity.playbackController, layoutView, true);
                        controller.state.modified = false;
                    }

                    @Override
                    public void onAccept() {}
                }).showWithSummary(resources.getString(com.mivatia.pcomposer.R.string.app_name),
                        resources.getString(com.mivatia.pcomposer.R.string.prompt_user_to_save_file));
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_reset) {
            // Reset goes further than new: it unlocks the preset groups, resets the layout view
            // and notifies the track manager, on both the direct and the prompted path.
            if (!this.state.modified) {
                stopAndReset();
                mainActivity.playbackController.newProject();
                this.state.clock.setLocked(false);
                TrackManager trackManager = AudioEngine.trackManager;
                trackManager.resetTracks();
                initTimeline(mainActivity.playbackController, layoutView, true);
                layoutView.resetView();
                trackManager.notifyChanged();
            } else {
                Resources resources = mainActivity.getResources();
                YesNoDialog.create(mainActivity, new ActionDialog.Listener() {
                    @Override
                    public void onReject() {
                        BribeNorController controller = BribeNorController.this;
                        controller.stopAndReset();
                        controller.mainActivity.playbackController.newProject();
                        controller.state.clock.setLocked(false);
                        controller.initTimeline(controller.mainActivity.playbackController, layoutView, true);
                        controller.state.modified = false;
                        ChordCache.reset();
                        controller.mainActivity.refreshChordState(false, true);
                        layoutView.resetView();
                        AudioEngine.trackManager.notifyChanged();
                    }

                    @Override
                    public void onAccept() {}
                }).showWithSummary(resources.getString(com.mivatia.pcomposer.R.string.app_name),
                        resources.getString(com.mivatia.pcomposer.R.string.prompt_user_to_save_file));
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_open) {
            // Open and open template pass 24 and 20 to openFileExplorer. With unsaved changes the
            // picker opens only from the prompt's onReject, which also clears modified.
            if (this.state.modified) {
                Resources resources = mainActivity.getResources();
                YesNoDialog.create(mainActivity, new ActionDialog.Listener() {
                    @Override
                    public void onAccept() {}

                    @Override
                    public void onReject() {
                        BribeNorController.this.openFileExplorer(24);
                        BribeNorController.this.state.modified = false;
                    }
                }).showWithSummary(resources.getString(com.mivatia.pcomposer.R.string.app_name),
                        resources.getString(com.mivatia.pcomposer.R.string.prompt_user_to_save_file));
            } else {
                openFileExplorer(24);
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_open_template) {
            if (this.state.modified) {
                Resources resources = mainActivity.getResources();
                YesNoDialog.create(mainActivity, new ActionDialog.Listener() {
                    @Override
                    public void onAccept() {}

                    @Override
                    public void onReject() {
                        BribeNorController.this.openFileExplorer(20);
                        BribeNorController.this.state.modified = false;
                    }
                }).showWithSummary(resources.getString(com.mivatia.pcomposer.R.string.app_name),
                        resources.getString(com.mivatia.pcomposer.R.string.prompt_user_to_save_file));
            } else {
                openFileExplorer(20);
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_save || id == com.mivatia.pcomposer.R.id.quick_save_icon) {
            // Saving needs subscription level 2 or more. A titled project is saved through the
            // playback controller's saveTask with the title as payload and state 1, submitted to
            // AppConfig's task runner; an untitled one opens the save picker instead. modified is
            // cleared as soon as either is started, not when the save completes.
            if (BillingManager.currentSubscription >= 2) {
                if (this.state.soundPool.titleBuffer.isEmpty()) {
                    openSaveDialog();
                } else {
                    ExternalFileController project = mainActivity.playbackController;
                    String name = this.state.soundPool.titleBuffer.toString();
                    Task saveTask = project.saveTask;
                    saveTask.payload = name;
                    saveTask.state = 1;
                    AppConfig.getInstance().taskRunner.submitOrPost(project.saveTask, true);
                }
                this.state.modified = false;
            } else {
                BillingManager billing = BillingManager.getInstance(AppConfig.getInstance());
                billing.showUpgradeDialog(mainActivity);
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_save_as) {
            if (BillingManager.currentSubscription >= 2) {
                this.state.modified = false;
                openSaveDialog();
            } else {
                BillingManager billing = BillingManager.getInstance(AppConfig.getInstance());
                billing.showUpgradeDialog(mainActivity);
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_export_midi) {
            if (mainActivity != null) {
                // MIDI export needs level 4 or more. It asks the system for a new openable
                // document of type audio/midi through the activity's saveFileLauncher.
                if (BillingManager.currentSubscription < 4) {
                    BillingManager.getInstance(AppConfig.getInstance()).showUpgradeDialog(mainActivity);
                } else {
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("audio/midi");
                    mainActivity.saveFileLauncher.launch(intent, null);
                }
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_history) {
            if (this.historyPopup == null) {
                this.historyPopup = new ProgressionMenu(mainActivity, this);
            }
            // History and transpose open the same popup anchored below the timeline; they differ
            // only in the last showAtAnchor argument.
            this.historyPopup.showAtAnchor(layoutView, 0, layoutView.getHeight(), 0, 2, 0);
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_transpose) {
            if (this.historyPopup == null) {
                this.historyPopup = new ProgressionMenu(mainActivity, this);
            }
            this.historyPopup.showAtAnchor(layoutView, 0, layoutView.getHeight(), 0, 2, 1);
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_loop) {
            // loop is flipped in place with ^= true, and the new value goes both to the engine and
            // to the clicked view's selected state.
            AudioEngine.nUpdateProgressionLoop(this.state.loop ^= true);
            view.setSelected(this.state.loop);
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_sound_on_touch) {
            AppSettings settings = this.state;
            boolean selected = !settings.soundOnTouch;
            settings.soundOnTouch = selected;
            view.setSelected(selected);
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_play_as_prog) {
            AppSettings settings = this.state;
            boolean selected = !settings.playAsProgression;
            settings.playAsProgression = selected;
            view.setSelected(selected);
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_follow_position) {
            AppSettings settings = this.state;
            boolean selected = !settings.followPosition;
            settings.followPosition = selected;
            view.setSelected(selected);
        } else if (id == com.mivatia.pcomposer.R.id.progression_line_info_mode) {
            TextView infoModeView = (TextView) view;
            AppSettings settings = this.state;
            // Info mode flips between 0 and 1 and updates the layout and the item's icon. This
            // branch returns, so the sheet stays open.
            int infoMode = settings.infoMode != 0 ? 0 : 1;
            settings.infoMode = infoMode;
            layoutView.setInfoMode(infoMode);
            MainActivity iconContext;
            int iconId;
            if (this.state.infoMode == 0) {
                iconContext = mainActivity;
                iconId = com.mivatia.pcomposer.R.drawable.ic_notes_24px;
            } else {
                iconContext = mainActivity;
                iconId = com.mivatia.pcomposer.R.drawable.ic_grades_24px;
            }
            infoModeView.setCompoundDrawablesWithIntrinsicBounds(null, androidx.appcompat.content.res.AppCompatResources.getDrawable(iconContext, iconId), null, null);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_copy) {
            TimelineGroove groove = layoutView.getGroove();
            if (groove == null) {
                return;
            }
            Clipboard clipboard = this.state.clipboard;
            // notifyEdited runs even when copy stored nothing; the paste button appears only when
            // the clipboard now holds content.
            clipboard.copy(groove.chords);
            layoutView.notifyEdited(0);
            if (!clipboard.hasContent) {
                return;
            }
            pasteButton.setVisibility(0);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_cut) {
            TimelineGroove groove = layoutView.getGroove();
            if (groove == null) {
                return;
            }
            Clipboard clipboard = this.state.clipboard;
            ChordList chords = groove.chords;
            // Cut pushes history before the groove changes, marks the clipboard as filled and
            // refreshes with no chord to keep, so the paste button is then shown.
            layoutView.pushHistory();
            clipboard.content.onChange(chords);
            clipboard.hasContent = true;
            layoutView.refreshAfterEdit(null);
            if (!clipboard.hasContent) {
                return;
            }
            pasteButton.setVisibility(0);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_paste
                || id == com.mivatia.pcomposer.R.id.prog_menu_paste_2) {
            TimelineGroove groove = layoutView.getGroove();
            if (groove == null) {
                return;
            }
            Clipboard<ChordList> clipboard = this.state.clipboard;
            // The cursor chord is taken before pasting and handed to refreshAfterEdit afterwards.
            // The paste button is hidden after the paste whatever the clipboard now holds.
            TimelineChord current = (TimelineChord) groove.chords.currentItem();
            layoutView.pushHistory();
            clipboard.pasteInto(groove.chords);
            layoutView.refreshAfterEdit(current);
            pasteButton.setVisibility(4);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.progression_line_cancel_actions) {
            layoutView.setHighlightVisible(true);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.player_channel_icon) {
            IconButton4 button;
            if (this.state.channelPlayState == 2) {
                this.playerChannelButton.setSelected(false);
                AudioEngine.stop();
                this.state.channelPlayState = 0;
                button = this.playerChannelButton;
            } else {
                AudioSyncNotifier notifier = AudioSyncNotifier.getInstance();
                WeakReference<AudioSyncNotifier.NotifyListener> listenerRef = notifier.target;
                if (listenerRef != null) {
                    AudioSyncNotifier.NotifyListener listener = listenerRef.get();
                    if (listener != null) {
                        int groove = notifier.pendingX;
                        if (groove != 0 || notifier.pendingY > -1) {
                            listener.onStateChanged(groove, notifier.pendingY);
                        }
                    }
                }
                notifier.phase = 4;
                notifier.state = 0;
                notifier.handler.post(notifier);
                this.state.channelPlayState = 2;
                TimelineItem activeChild = layoutView.getActiveChild();
                if (activeChild != null) {
                    TimelineChord firstChord;
                    if (activeChild instanceof TimelineGroove) {
                        firstChord = layoutView.getFirstChord();
                    } else {
                        firstChord = (TimelineChord) activeChild;
                    }
                    if (firstChord != null) {
                        Task task = this.chordPlaybackTask;
                        task.payload = firstChord;
                        task.state = -1;
                        AudioEngine.threadPool.submit(task);
                    }
                }
                this.playerChannelButton.setSelected(true);
                this.playerChannelButton.setIcon(1, true);
                this.state.playState = 0;
                playButton.setSelected(false);
                button = playButton;
            }
            button.setIcon(0, true);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.progression_line_play_icon
                || id == com.mivatia.pcomposer.R.id.progression_line_play_icon2) {
            // While playState is 1 the play buttons do nothing. Otherwise they start from the
            // cursor groove and chord and clear the channel player, or stop when running;
            // playState becomes 2 only when progressionPlaybackTask.run executes.
            int playState = this.state.playState;
            if (playState == 1) {
                return;
            }
            IconButton4 button;
            if (playState != 2) {
                startPlayback(layoutView, packPosition(-1, -1));
                this.state.channelPlayState = 0;
                this.playerChannelButton.setSelected(false);
                button = this.playerChannelButton;
            } else {
                playButton.setSelected(false);
                AudioEngine.stop();
                this.state.playState = 0;
                button = playButton;
            }
            button.setIcon(0, true);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.progression_line_add_chord) {
            Chord current = ChordCache.current;
            layoutView.pushHistory();
            BribeNorView builderView = layoutView.timelineView;
            if (current != null) {
                // The gestureDetector template is refreshed from ChordCache.current when one
                // exists, so the inserted chord starts from the cached chord.
                builderView.gestureDetector.copyFrom(current, false);
            }
            ChordList chords = builderView.beatMapper;
            TimelineChord cursorChord = (TimelineChord) chords.get(chords.cursor);
            builderView.clearSelection(false);
            // A new chord goes in at the cursor chord's position, or at the end when there is no
            // cursor chord: with three chords and no cursor it goes to position 3.
            builderView.insertChord(builderView.gestureDetector, cursorChord != null ? cursorChord.position : builderView.beatMapper.visibleCount);
            layoutView.notifyEdited(0);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.timeline_theme) {
            // The quick lists are synced to chordSummary before the popup opens, with -1 clearing
            // the list selection instead of picking an entry.
            int timeModifier = layoutView.chordSummary.timeModifier;
            if (timeModifier == -1) {
                quickTickIndexList.clearSelection();
            } else {
                quickTickIndexList.setSelectedPosition(timeModifier, true);
            }
            int startOffset = layoutView.chordSummary.startOffset;
            if (startOffset == -1) {
                quickStartOffsetList.clearSelection();
            } else {
                quickStartOffsetList.setSelectedPosition(startOffset, true);
            }
            // Unary minus binds before the shift here, so a 50 px button gives (-50) >> 2 = -13,
            // where the -(h >> 2) form used elsewhere gives -12.
            this.quickModifierPanel.showAt(view, -view.getHeight() >> 2);
            hideMixer();
            return;
        } else if (id == com.mivatia.pcomposer.R.id.show_mixer) {
            // Opening sets the shown bit and, when the low nibble is 0, defaults the section to 3:
            // 0x00 becomes 0x23 and snaps to 3, while 0x02 becomes 0x22 and snaps to 2.
            AppSettings settings = this.state;
            int section = settings.mixerSection | 0x20;
            settings.mixerSection = section;
            if ((section & 0xf) == 0) {
                settings.mixerSection = section | 3;
            }
            mainActivity.sectionContainer.snapSectionTo(bottomSection, settings.mixerSection & 0xf);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.edit_mode) {
            AppSettings playback = this.state;
            if (playback.playState == 2 || playback.channelPlayState == 2) {
                AudioEngine.stop();
            }
            // When the layout is not yet in edit mode and the cursor groove has chords, the cursor
            // chord is selected (chord 0 when the cursor is -1) and the timeline touch is marked
            // active. The mixer section then opens exactly as in show_mixer.
            if (!layoutView.isEditMode()) {
                ItemList grooves = layoutView.grooves;
                if ((TimelineGroove) grooves.get(grooves.cursor) != null) {
                    BribeNorView builderView = layoutView.timelineView;
                    ChordList chords = builderView.beatMapper;
                    if (chords.visibleCount != 0) {
                        int index = Math.max(chords.cursor, 0);
                        builderView.clearSelection(false);
                        ChordList chords1 = builderView.beatMapper;
                        chords1.anchorIndex = index;
                        chords1.select(index);
                        builderView.selectChord((TimelineChord) builderView.beatMapper.get(index), index, false, false);
                        builderView.touchActive = true;
                        builderView.layoutView.notifyHasChords();
                        builderView.postInvalidateOnAnimation();
                    }
                }
            }
            AppSettings settings = this.state;
            int section = settings.mixerSection | 0x20;
            settings.mixerSection = section;
            if ((section & 0xf) == 0) {
                settings.mixerSection = section | 3;
            }
            mainActivity.sectionContainer.snapSectionTo(bottomSection, settings.mixerSection & 0xf);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.progression_mixer) {
            AppSettings settings = this.state;
            int section = settings.mixerSection;
            // The mixer button toggles: with the shown bit set it closes to section 0 keeping only
            // the low nibble, otherwise it opens like show_mixer.
            if ((section & 0x20) == 32) {
                mainActivity.sectionContainer.snapSectionTo(bottomSection, 0);
                this.state.mixerSection &= 0xf;
                return;
            }
            int updated = section | 0x20;
            settings.mixerSection = updated;
            if ((updated & 0xf) == 0) {
                settings.mixerSection = updated | 3;
            }
            mainActivity.sectionContainer.snapSectionTo(bottomSection, settings.mixerSection & 0xf);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.progression_line_add_groove) {
            // Active icon 0 adds a section after the cursor groove. Icon 1, set by setEditMode
            // while grooves are selected, renames the active groove instead.
            if (((IconButton4) view).getActiveIcon() == 0) {
                layoutView.pushHistory();
                GrooveLayoutView grooveLayout = layoutView.grooveLayout;
                ItemList grooves = grooveLayout.items;
                TimelineGroove current = (TimelineGroove) grooves.get(grooves.cursor);
                if (current == null) {
                    ItemList grooves1 = grooveLayout.items;
                    // With no cursor groove, the last groove is used. If that is absent
                    // too, insertion starts at 0.
                    current = (TimelineGroove) grooves1.get(grooves1.visibleCount - 1);
                    if (current == null) {
                        grooveLayout.insertPosition = 0;
                    } else {
                        // The new groove starts where the reference groove ends: a groove at
                        // position 8 with duration 4 gives insertPosition 12.
                        grooveLayout.insertPosition = (int) (current.position + current.duration);
                    }
                } else {
                    grooveLayout.insertPosition = (int) (current.position + current.duration);
                }
                grooveLayout.clearSelection(false);
                grooveLayout.postInvalidateOnAnimation();
                // A dialog the groove layout still shows is dismissed before a new one replaces
                // it. dialogMode is 0 here and 1 in the rename branch.
                Dialog dialog = grooveLayout.dialog;
                if (dialog != null && dialog.isShowing()) {
                    grooveLayout.dialog.dismiss();
                }
                grooveLayout.dialogMode = 0;
                Context context = grooveLayout.getContext();
                (grooveLayout.dialog = new GrooveTextInputDialog(context, grooveLayout))
                        .openWithText(grooveLayout.getResources()
                        .getString(com.mivatia.pcomposer.R.string.timeline_add_section),
                        null, 2);
            } else {
                layoutView.pushHistory();
                GrooveLayoutView grooveLayout = layoutView.grooveLayout;
                TimelineGroove activeChild = grooveLayout.getActiveChild();
                Dialog dialog = grooveLayout.dialog;
                if (dialog != null && dialog.isShowing()) {
                    grooveLayout.dialog.dismiss();
                }
                grooveLayout.dialogMode = 1;
                // Without an active groove the rename branch still opens the add-section title
                // with no preset text, while dialogMode stays 1.
                if (activeChild == null) {
                    Context context = grooveLayout.getContext();
                    (grooveLayout.dialog = new GrooveTextInputDialog(context, grooveLayout))
                            .openWithText(grooveLayout.getResources()
                            .getString(com.mivatia.pcomposer.R.string.timeline_add_section),
                            null, 2);
                } else {
                    Context context = grooveLayout.getContext();
                    (grooveLayout.dialog = new GrooveTextInputDialog(context, grooveLayout))
                            .openWithText(grooveLayout.getResources()
                            .getString(com.mivatia.pcomposer.R.string.timeline_rename_section),
                            activeChild.title, 2);
                }
            }
            layoutView.notifyEdited(0);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.progression_menu) {
            progressionMenuDialog.show();
            return;
        } else if (id == com.mivatia.pcomposer.R.id.progression_line_delete) {
            ItemList grooves = layoutView.grooves;
            // Grooves take priority over chords: with grooves selected they are removed, otherwise
            // only the selected chords of the cursor groove are.
            if (grooves.selectedCount > 0) {
                layoutView.pushHistory();
                layoutView.grooveLayout.removeSelected();
                return;
            }
            TimelineGroove groove = (TimelineGroove) grooves.get(grooves.cursor);
            if (groove != null && groove.chords.selectedCount > 0) {
                // The history is pushed when the fling ends (BribeNorView.onFinish).
                BribeNorView builderView = layoutView.timelineView;
                builderView.snapPending = true;
                builderView.animateFling(false, builderView.chordHeight, builderView.rowTop);
            }
            return;
        } else if (id == com.mivatia.pcomposer.R.id.timeline_select_all) {
            ItemList grooves = layoutView.grooves;
            if (grooves.selectedCount > 0) {
                GrooveLayoutView grooveLayout = layoutView.grooveLayout;
                // Select all only widens an existing selection: grooves when some are selected and
                // the layout is editable, otherwise chords when some in the cursor groove are
                // selected.
                if (grooveLayout.editable) {
                    grooveLayout.items.selectAll();
                    grooveLayout.postInvalidateOnAnimation();
                }
                return;
            }
            TimelineGroove groove = (TimelineGroove) grooves.get(grooves.cursor);
            if (groove != null && groove.chords.selectedCount > 0) {
                BribeNorView builderView = layoutView.timelineView;
                builderView.beatMapper.selectAll();
                builderView.postInvalidateOnAnimation();
            }
            return;
        } else if (id == com.mivatia.pcomposer.R.id.tempo2) {
            // Registering this as volumeIconListener makes onVolumeIconChanged refresh the tempo
            // label and mute and solo buttons when the dialog reports back.
            AudioPanelDialog dialog = new AudioPanelDialog(mainActivity);
            editNameDialog = dialog;
            dialog.volumeIconListener = this;
            dialog.show();
            return;
        } else if (id == com.mivatia.pcomposer.R.id.timeline_duplicate) {
            ItemList grooves = layoutView.grooves;
            boolean duplicated = false;
            // Duplicating grooves or chords pushes history first. A chord duplicate that succeeds
            // also relays out the timeline and scrolls to the last chord.
            if (grooves.selectedCount > 0) {
                layoutView.pushHistory();
                duplicated = layoutView.grooveLayout.addItem(true);
            } else {
                TimelineGroove groove = (TimelineGroove) grooves.get(grooves.cursor);
                if (groove != null && groove.chords.selectedCount > 0) {
                    layoutView.pushHistory();
                    BribeNorView builderView = layoutView.timelineView;
                    if (builderView.beatMapper.moveSelectedToEnd(true)) {
                        builderView.updateLayout();
                        ChordList chords = builderView.beatMapper;
                        builderView.scrollToChord((TimelineChord) chords.get(chords.visibleCount - 1));
                        duplicated = true;
                    }
                } else {
                    // Nothing selected: nothing was pushed, so the history bounds stay.
                    return;
                }
            }
            if (!duplicated) {
                // nothing changed, so drop the history entry saved above
                History history = this.state.history;
                history.end = history.savedEnd;
                history.start = history.savedStart;
                history.index = history.savedIndex;
            }
            return;
        } else if (id == com.mivatia.pcomposer.R.id.timeline_tick_value_visibility) {
            IconButton4 button = (IconButton4) view;
            // The flag flips in place and the new value goes to the layout; icon 0 means visible
            // and 1 hidden.
            layoutView.setTickIndexVisible(this.state.tickVisible ^= true);
            if (this.state.tickVisible) {
                button.setActiveIcon(0);
                return;
            }
            button.setActiveIcon(1);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.timeline_repeat_visibility) {
            IconButton4 button = (IconButton4) view;
            layoutView.setRepeatVisible(this.state.repeatVisible ^= true);
            if (this.state.repeatVisible) {
                button.setActiveIcon(0);
                return;
            }
            button.setActiveIcon(1);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.progression_toolbar_menu) {
            // The toolbar menu popup is offset by minus half the button height.
            toolbarMenuPopup.showAt(view, -(view.getHeight() >> 1));
            return;
        } else if (id == com.mivatia.pcomposer.R.id.reset_all_params) {
            // Resets the per-channel cells to their defaults for state.channel, or all five when
            // it is -1, on the gestureDetector template and on every chord of the selected
            // grooves, or else on the selected chords of the cursor groove. The chord then plays,
            // chordSummary is reset and both modifier views refresh, even when nothing was
            // selected.
            int channel = this.state.channel;
            ItemList grooves = layoutView.grooves;
            if (grooves.selectedCount > 0) {
                layoutView.pushHistory();
                for (int i = 0; i < layoutView.grooves.visibleCount; i++) {
                    TimelineGroove groove = (TimelineGroove) layoutView.grooves.get(i);
                    if (groove != null && (groove.flags & 2) == 2) {
                        BribeNorView builderView = layoutView.timelineView;
                        ChordList chords = groove.chords;
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++) {
                                builderView.gestureDetector.channel.resetCell(c);
                            }
                        } else {
                            builderView.gestureDetector.channel.resetCell(channel);
                        }
                        for (int j = 0; j < chords.visibleCount; j++) {
                            TimelineChord chord = (TimelineChord) chords.elements[j];
                            if (channel == -1) {
                                for (int c = 0; c < 5; c++) {
                                    chord.shape.channel.resetCell(c);
                                }
                            } else {
                                chord.shape.channel.resetCell(channel);
                            }
                        }
                        builderView.postInvalidateOnAnimation();
                    }
                }
            } else {
                TimelineGroove groove = (TimelineGroove) grooves.get(grooves.cursor);
                if (groove != null && groove.chords.selectedCount > 0) {
                    layoutView.pushHistory();
                    BribeNorView builderView = layoutView.timelineView;
                    if (channel == -1) {
                        for (int c = 0; c < 5; c++) {
                            builderView.gestureDetector.channel.resetCell(c);
                        }
                    } else {
                        builderView.gestureDetector.channel.resetCell(channel);
                    }
                    for (int j = 0; j < builderView.beatMapper.visibleCount; j++) {
                        TimelineChord chord = (TimelineChord) builderView.beatMapper.elements[j];
                        if ((chord.flags & 2) == 2) {
                            if (channel == -1) {
                                for (int c = 0; c < 5; c++) {
                                    chord.shape.channel.resetCell(c);
                                }
                            } else {
                                chord.shape.channel.resetCell(channel);
                            }
                        }
                    }
                    builderView.postInvalidateOnAnimation();
                }
            }
            playActiveChord(this.state.channel);
            layoutView.chordSummary.reset();
            refreshModifierOptions(layoutView);
            refreshModifierPanel(layoutView);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.reset_params) {
            AppSettings settings = this.state;
            // Only the current tab's modifier is reset: to position 3 for octave, tick and
            // signature, 0 for inversion and start, 4 for duration, 100 for velocity and 1 for
            // fill, through the same setters the lists use. A tab outside 0..7 changes nothing but
            // still plays and refreshes.
            switch (settings.modifierTab) {
                case 0:
                    layoutView.chordSummary.octave = 3;
                    layoutView.toggleChannelValue(settings.channel, (byte) 3);
                    break;
                case 1:
                    layoutView.chordSummary.inversion = 0;
                    layoutView.clearChannelMask(settings.channel, (byte) 0);
                    break;
                case 2:
                    layoutView.chordSummary.startOffset = 0;
                    layoutView.setChannelValue(settings.channel, (byte) 0);
                    break;
                case 3:
                    layoutView.chordSummary.tickIndex = 3;
                    layoutView.setChannelMask(settings.channel, (byte) 3);
                    break;
                case 4:
                    layoutView.chordSummary.signature = 3;
                    layoutView.setChannelGate(settings.channel, (byte) 3);
                    break;
                case 5:
                    layoutView.chordSummary.duration = 4;
                    layoutView.setChannelLevel(settings.channel, (byte) 4);
                    break;
                case 6:
                    layoutView.chordSummary.velocity = 100;
                    layoutView.setChannelOffset(settings.channel, (byte) 100);
                    break;
                case 7:
                    layoutView.chordSummary.fill = 1;
                    layoutView.clearChannelValue(settings.channel, (byte) 1);
                    break;
                default:
                    break;
            }
            playActiveChord(this.state.channel);
            refreshModifierOptions(layoutView);
            refreshModifierPanel(layoutView);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.progression_undo || id == com.mivatia.pcomposer.R.id.progression_redo) {
            // Undo and redo act only while the project store reports changes.
            if (!mainActivity.playbackController.store.changed) {
                return;
            }
            GrooveList snapshot = null;
            if (id == com.mivatia.pcomposer.R.id.progression_undo) {
                AppSettings settings = this.state;
                History history = settings.history;
                GrooveList grooves = settings.soundPool;
                if (grooves != null) {
                    // dirty is cleared after the live pool is saved, so a second undo in a row
                    // steps back without saving again. Slots wrap over a 32-entry ring through &
                    // 0x1f, so index 37 uses slot 5, and history.start bounds how far back a step
                    // may go.
                    if (history.dirty) {
                        // keep the current state so it can be redone, one past the last
                        // snapshot, which holds the state before the last edit
                        int slot = ++history.index & 0x1f;
                        GrooveList[] snapshots = history.snapshots;
                        if (snapshots[slot] == null) {
                            snapshots[slot] = new GrooveList(grooves.visibleCount, grooves.capacity);
                        }
                        history.snapshots[slot].copyFrom(grooves);
                        history.end = history.index;
                        history.dirty = false;
                    }
                    int index = history.index;
                    if (index > history.start) {
                        int slot = (history.index = index - 1) & 0x1f;
                        snapshot = history.snapshots[slot];
                    }
                }
                this.historyPopup.redoButton.setEnabled(true);
            } else {
                History history = this.state.history;
                int index = history.index;
                // Redo steps forward only while index is below end, the bound set by the last save
                // that an undo made.
                if (index < history.end) {
                    int slot = (history.index = index + 1) & 0x1f;
                    snapshot = history.snapshots[slot];
                }
                this.historyPopup.undoButton.setEnabled(true);
            }
            // With no snapshot in that direction the clicked button is disabled and nothing else
            // changes.
            if (snapshot == null) {
                view.setEnabled(false);
                return;
            }
            progressBar.setVisibility(0);
            // The snapshot's content goes into the live sound pool, the project is marked
            // modified, and the layout scrolls to the current item.
            this.state.soundPool.copyFrom(snapshot);
            progressBar.setVisibility(4);
            this.state.modified = true;
            layoutView.scrollToCurrent();
            return;
        } else if (id == com.mivatia.pcomposer.R.id.channel_function) {
            AbsTrack track = AudioEngine.trackManager.instrumentTracks[this.state.channel];
            ListDialog dialog = new ListDialog(mainActivity);
            dialog.listener = this;
            Resources resources = mainActivity.getResources();
            int function = track.getInstrumentIndex();
            // The dialog preselects entry 0 for function 15 and function + 1 otherwise. The answer
            // arrives in onItemSelected(String, int, int) under the channel_function request id.
            dialog.showList(resources.getStringArray(com.mivatia.pcomposer.R.array.channel_function_entries),
                    null,
                    com.mivatia.pcomposer.R.id.channel_function,
                    resources.getString(com.mivatia.pcomposer.R.string.channel_function),
                    function != 15 ? function + 1 : 0, null);
            return;
        } else if (id == com.mivatia.pcomposer.R.id.prog_mute_icon || id == com.mivatia.pcomposer.R.id.prog_solo_icon) {
            TrackManager trackManager = AudioEngine.trackManager;
            if (id == com.mivatia.pcomposer.R.id.prog_mute_icon) {
                trackManager.toggleMute(this.state.channel);
            } else {
                trackManager.toggleSolo(this.state.channel);
            }
            // Both buttons are re-read from the track manager after either toggle.
            muteButton.setSelected(trackManager.isMuted(this.state.channel));
            soloButton.setSelected(trackManager.isSolo(this.state.channel));
            return;
        } else {
            return;
        }
        // Only menu-sheet branches reach this line; all others returned above.
        progressionMenuDialog.dismiss();
    }

    @Override
    public boolean onLongClick(View view) {
        if (mainActivity == null) {
            return false;
        }
        int id = view.getId();
        AppConfig config = AppConfig.getInstance();
        if (id == com.mivatia.pcomposer.R.id.progression_line_add_chord) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_addChord);
                int offset = -(view.getHeight() >> 2);
                // Inside this check hintsEnabled is already true, so icon is 1 in every branch
                // that shows a hint.
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                // The add-chord, edit-mode, add-groove and mixer hints use ids 1, 2, 3 and 4, the
                // same ids initTimeline and setEditMode pass to shouldShowHint; every other hint
                // uses 62.
                hint.hintId = 1;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.tempo2) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_audio_setting);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.edit_mode) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_edit_mode);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 2;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.progression_line_add_groove) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_add_groove);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 3;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.progression_menu) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_progression_menu);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.quick_save_icon) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_quick_save);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.reset_params) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_reset_modifier);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.reset_all_params) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_reset_all_modifier);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.player_channel_icon) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_channel_player);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.progression_toolbar_menu) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_toolbar_panel);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.channel_function) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_channel_function);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_mute_icon) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_mute_icon);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_solo_icon) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_solo_icon);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.show_mixer || id == com.mivatia.pcomposer.R.id.progression_mixer) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_progression_mixer);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 4;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.progression_line_cancel_actions) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_line_cancel_actions);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.progression_line_delete) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_remove);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.timeline_select_all) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_select_all);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.timeline_duplicate) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_duplicate);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.timeline_theme) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_theme);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_new) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_new_keep_template);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_reset) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_new_remove_template);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_open) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_my_progressions);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_open_template) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_open_template);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.progression_line_info_mode) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_chord_info);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_save) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_save);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_save_as) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_save_as);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_export_midi) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_export_midi);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_copy) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_copy);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_cut) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources().getString(com.mivatia.pcomposer.R.string.hint_summary_progression_cut);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_paste) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_paste);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_history) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_history);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_transpose) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_transpose);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_loop) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_loop);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_sound_on_touch) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_play_on_touch);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_play_as_prog) {
            if (config.hintsEnabled) {
                MainActivity activity = mainActivity;
                HintBar hint = activity.hintPopup;
                String string = activity.getResources()
                        .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_play_as_progression);
                int offset = -(view.getHeight() >> 2);
                int icon = config.hintsEnabled ? 1 : 0;
                hint.messageView.setText(string);
                hint.iconView.setActiveIcon(icon);
                hint.showAt(view, offset);
                hint.hintId = 62;
                return true;
            }
        } else if (id == com.mivatia.pcomposer.R.id.prog_menu_follow_position && config.hintsEnabled) {
            MainActivity activity = mainActivity;
            HintBar hint = activity.hintPopup;
            String string = activity.getResources()
                    .getString(com.mivatia.pcomposer.R.string.hint_summary_progression_follow_player);
            int offset = -(view.getHeight() >> 2);
            int icon = config.hintsEnabled ? 1 : 0;
            hint.messageView.setText(string);
            hint.iconView.setActiveIcon(icon);
            hint.showAt(view, offset);
            hint.hintId = 62;
            return true;
        }
        return false;
    }

    /**
     * Sounds the active item on the given channel (-1 for all): a chord plays itself, a groove
     * plays its first chord, and nothing plays when there is no active item or the groove has no
     * first chord.
     */
    public void playActiveChord(int channel) {
        WeakReference<BribeNorLayoutView> ref = progressionViewRef;
        if (ref == null) {
            return;
        }
        BribeNorLayoutView view = ref.get();
        if (view == null) {
            return;
        }
        TimelineItem activeChild = view.getActiveChild();
        if (activeChild != null) {
            if (activeChild instanceof TimelineGroove) {
                TimelineChord firstChord = view.getFirstChord();
                if (firstChord != null) {
                    Task task = this.chordPlaybackTask;
                    task.payload = firstChord;
                    task.state = channel;
                    AudioEngine.threadPool.submit(task);
                }
            } else {
                TimelineChord chord = (TimelineChord) activeChild;
                Task task = this.chordPlaybackTask;
                task.payload = chord;
                task.state = channel;
                AudioEngine.threadPool.submit(task);
            }
        }
    }

    @Override
    public void onVolumeIconChanged(int value) {
        WeakReference<BaseMainFragment> ref = this.activityRef;
        if (ref != null) {
            BaseMainFragment fragment = ref.get();
            BaseMainFragment target;
            if (fragment instanceof ChordFragment) {
                target = (ChordFragment) fragment;
                target.onVolumeIconChanged(value);
            } else if (fragment instanceof WheelFragment) {
                target = (WheelFragment) fragment;
                target.onVolumeIconChanged(value);
            } else if (fragment instanceof HarmonyFragment) {
                target = (HarmonyFragment) fragment;
                target.onVolumeIconChanged(value);
            }
        }
        if (tempoButton != null) {
            NoteNames.format(AudioEngine.tempo, true);
            tempoButton.setTextChars(NoteNames.chars, 0, NoteNames.length, true, true);
            tempoButton.setTextString(" bpm", false, true);
        }
        editNameDialog = null;
        int channel = state.channel;
        if (channel >= 0) {
            LabelButton mute = this.muteButton;
            TrackManager trackManager = AudioEngine.trackManager;
            mute.setSelected(trackManager.isMuted(channel));
            soloButton.setSelected(trackManager.isSolo(state.channel));
        }
    }

    /**
     * Passes the chord to the layout view while it is still attached; otherwise the call has no
     * effect.
     */
    public void setChord(Chord chord) {
        WeakReference<BribeNorLayoutView> ref = progressionViewRef;
        if (ref != null) {
            BribeNorLayoutView view = ref.get();
            if (view != null) {
                view.setChord(chord);
            }
        }
    }

    /**
     * Fills the time-modifier and repeat lists. A single active chord shows its spanCount and
     * activeIndex; otherwise the chordSummary values are shown, and -1 clears the list selection.
     */
    public final void refreshTimeModifiers(BribeNorLayoutView view) {
        TimelineChord singleActiveChildOrNull = (TimelineChord) view.getSingleActiveChildOrNull();
        if (singleActiveChildOrNull == null) {
            int timeModifier = view.chordSummary.timeModifier;
            if (timeModifier > -1) {
                timeModifierList.setSelectedPosition(timeModifier, true);
            } else {
                timeModifierList.clearSelection();
            }
            int repeat = view.chordSummary.repeat;
            if (repeat > -1) {
                chordRepeatList.setSelectedPosition(repeat, true);
            } else {
                chordRepeatList.clearSelection();
            }
        } else {
            timeModifierList.setSelectedPosition(singleActiveChildOrNull.spanCount, true);
            chordRepeatList.setSelectedPosition(singleActiveChildOrNull.activeIndex, true);
        }
    }

    @Override
    public void onOffsetChanged(float offset, View view) {}

    /**
     * Syncs the control for state.modifierTab with chordSummary and sets that tab's summary text.
     * For lists -1 clears the selection; for the velocity slider and fill switch -1 leaves the
     * control as it was. A tab outside 0..7 returns without touching the summary text.
     */
    public final void refreshModifierPanel(BribeNorLayoutView view) {
        int tab = state.modifierTab;
        TextView summaryView;
        Resources resources;
        int summaryId;
        switch (tab) {
            case 0:
                {
                    int octave = view.chordSummary.octave;
                    if (octave == -1) {
                        octaveOffsetList.clearSelection();
                    } else {
                        octaveOffsetList.setSelectedPosition(octave, true);
                    }
                    summaryView = modifierSummaryText;
                    resources = mainActivity.getResources();
                    summaryId = com.mivatia.pcomposer.R.string.timeline_octave_offset_summary;
                    break;
                }
            case 1:
                {
                    int inversion = view.chordSummary.inversion;
                    if (inversion == -1) {
                        inversionList.clearSelection();
                    } else {
                        inversionList.setSelectedPosition(inversion, true);
                    }
                    summaryView = modifierSummaryText;
                    resources = mainActivity.getResources();
                    summaryId = com.mivatia.pcomposer.R.string.timeline_inversion_offset_summary;
                    break;
                }
            case 2:
                {
                    int startOffset = view.chordSummary.startOffset;
                    if (startOffset == -1) {
                        startAtList.clearSelection();
                    } else {
                        startAtList.setSelectedPosition(startOffset, true);
                    }
                    summaryView = modifierSummaryText;
                    resources = mainActivity.getResources();
                    summaryId = com.mivatia.pcomposer.R.string.timeline_start_summary;
                    break;
                }
            case 3:
                {
                    int tickIndex = view.chordSummary.tickIndex;
                    if (tickIndex == -1) {
                        tickIndexList.clearSelection();
                    } else {
                        tickIndexList.setSelectedPosition(tickIndex, true);
                    }
                    summaryView = modifierSummaryText;
                    resources = mainActivity.getResources();
                    summaryId = com.mivatia.pcomposer.R.string.timeline_tick_index_summary;
                    break;
                }
            case 4:
                {
                    int signature = view.chordSummary.signature;
                    if (signature == -1) {
                        signatureList.clearSelection();
                    } else {
                        signatureList.setSelectedPosition(signature, true);
                    }
                    summaryView = modifierSummaryText;
                    resources = mainActivity.getResources();
                    summaryId = com.mivatia.pcomposer.R.string.timeline_signature_summary;
                    break;
                }
            case 5:
                {
                    int duration = view.chordSummary.duration;
                    if (duration == -1) {
                        durationList.clearSelection();
                    } else {
                        durationList.setSelectedPosition(duration, true);
                    }
                    summaryView = modifierSummaryText;
                    resources = mainActivity.getResources();
                    summaryId = com.mivatia.pcomposer.R.string.timeline_gate_summary;
                    break;
                }
            case 6:
                {
                    int velocity = view.chordSummary.velocity;
                    if (velocity != -1) {
                        velocitySlider.setValue(velocity);
                    }
                    summaryView = modifierSummaryText;
                    resources = mainActivity.getResources();
                    summaryId = com.mivatia.pcomposer.R.string.timeline_velocity_summary;
                    break;
                }
            case 7:
                {
                    int fill = view.chordSummary.fill;
                    if (fill != -1) {
                        // fill 1 checks the switch and any other value except -1 unchecks it.
                        fillSwitch.setChecked(fill == 1);
                    }
                    summaryView = modifierSummaryText;
                    resources = mainActivity.getResources();
                    summaryId = com.mivatia.pcomposer.R.string.timeline_fill_summary;
                    break;
                }
            default:
                return;
        }
        summaryView.setText(resources.getString(summaryId));
    }

    /**
     * Applies a general tab. Tab 6 shows the template help and sets state.channel to -2 without
     * telling the view. Any other tab n selects channel n - 1 on the view: tab 0 (channel -1)
     * shows the time modifiers, tabs 1 to 5 the channel panel, so tab 3 edits channel 2. Both then
     * refresh the modifier tabs and panel.
     */
    public final void selectGeneralTab(BribeNorLayoutView view, int tab) {
        if (tab == 6) {
            // getPresetsParams is called before the help is shown, as setEditMode also does before
            // reading view.selection.
            view.getPresetsParams();
            templateHelpLayout.setVisibility(0);
            modifiersPanel.setVisibility(8);
            optionsCoordinator.showChild(0);
            state.channel = -2;
        } else {
            view.setChannel(state.channel = tab - 1);
            templateHelpLayout.setVisibility(8);
            modifiersPanel.setVisibility(0);
            OptionCoordinatorLayout coordinator;
            int option;
            if (tab == 0) {
                refreshTimeModifiers(view);
                coordinator = optionsCoordinator;
                option = 1;
            } else {
                refreshChannelPanel(view);
                coordinator = optionsCoordinator;
                option = 2;
            }
            coordinator.showChild(option);
            refreshModifierOptions(view);
            refreshModifierPanel(view);
        }
    }

    /**
     * Like the channel part of selectGeneralTab but without changing tab visibility; channels
     * below -1 are ignored. The theme button label shows the summary's time-modifier name, or
     * three dots when the value is -1.
     */
    public final void selectChannel(BribeNorLayoutView view, int channel) {
        if (channel >= -1) {
            view.setChannel(channel);
            if (channel == -1) {
                refreshTimeModifiers(view);
            } else {
                refreshChannelPanel(view);
            }
            refreshModifierOptions(view);
            refreshModifierPanel(view);
            int timeModifier = view.chordSummary.timeModifier;
            if (timeModifier > -1) {
                themeButton.setTextString(TickLabels.NAMES[timeModifier], true, true);
            } else {
                themeButton.setTextString("...", true, true);
            }
        }
    }

    @Override
    public void onItemLongPress(ListViewBase list, ListAdapter adapter, ListItem item, int position) {}

    @Override
    public void onItemClick(ListViewBase list, ListAdapter adapter, ListItem item, int position) {}

    @Override
    public void onStateChanged(int sectionState, View view, int position, boolean fromUser) {
        int id = view.getId();
        if (id == com.mivatia.pcomposer.R.id.timeline_more_tool_section) {
            // The sheet can't hide: up to its collapsed section only its row shows, the mixer is closed.
            boolean shown = sectionState > bottomSection.collapsedSection;
            mixerButton.setSelected(shown);
            // An open instrument panel is raised above the closed row; the open mixer goes as high,
            // and drawn after the panel it is above it, for the eye and for touches.
            bottomSection.setTranslationZ(shown ? mainActivity.bottomSection.getElevation() : 0);
            if (shown) {
                AppSettings settings = this.state;
                // & binds before |, so the new state replaces the low nibble while the upper bits
                // are kept, and the shown bit is set (a drag opens it too). For example, state 2
                // on 0x03 gives 0x22.
                settings.mixerSection = sectionState | 0x20 | settings.mixerSection & ~0xf;
                mixerToggleButton.setVisibility(4);
            } else {
                // Closing clears the shown bit, and the toggle reappears only when the layout is
                // in edit mode.
                this.state.mixerSection &= 0xf;
                WeakReference<BribeNorLayoutView> ref = progressionViewRef;
                if (ref != null) {
                    BribeNorLayoutView layoutView = ref.get();
                    if (layoutView != null && layoutView.isEditMode()) {
                        mixerToggleButton.setVisibility(0);
                    }
                }
            }
        } else if (id == com.mivatia.pcomposer.R.id.collapsing_panel_layout) {
            // A section above 0 re-applies the layout's own edit mode, while 0 leaves edit mode.
            this.state.sheetState = sectionState;
            if (sectionState > 0) {
                WeakReference<BribeNorLayoutView> ref = progressionViewRef;
                if (ref != null) {
                    BribeNorLayoutView layoutView = ref.get();
                    if (layoutView != null) {
                        setEditMode(layoutView.isEditMode());
                    }
                }
            } else {
                setEditMode(false);
            }
        }
    }

    @Override
    public void onStateChanged(int groove, int chord) {
        if (!isReady) {
            return;
        }
        AppSettings settings = this.state;
        settings.playState = 0;
        settings.channelPlayState = 0;
        playButton.setSelected(false);
        playButton.setIcon(0, true);
        playerChannelButton.setSelected(false);
        playerChannelButton.setIcon(0, true);
    }

    @Override
    public void onItemSelected(String label, int index, int requestId) {
        if (requestId == com.mivatia.pcomposer.R.id.channel_function) {
            channelFunctionButton.setTextString(label, true, true);
            InstrumentTrack track = AudioEngine.trackManager.instrumentTracks[state.channel];
            if (index == 0) {
                track.setChannelFunction(mainActivity, 15);
                styleLibraryView.setVisibility(4);
                progressionStyleList.setVisibility(4);
            } else {
                int function = index - 1;
                track.setChannelFunction(mainActivity, function);
                if (function == 0) {
                    track.setSustain(64);
                } else {
                    track.setSustain(0);
                }
                styleLibraryView.setVisibility(0);
                progressionStyleList.setVisibility(0);
                styleLibraryAdapter.setSelection(styleLibraryView, state.channel, 0, 0, false);
            }
        }
        generalTabAdapter.select(state.generalTab);
    }

    @Override
    public void onItemSelected(StyleLibraryInfo library, int channel, int libraryIndex, int style, boolean fromUser) {
        WeakReference<BribeNorLayoutView> ref = progressionViewRef;
        if (ref == null) {
            return;
        }
        BribeNorLayoutView view = ref.get();
        if (view == null) {
            return;
        }
        if (fromUser && style > -1) {
            view.setChannelPair(channel, (byte) libraryIndex, (byte) style);
        }
        styleAdapter.populate(library, style);
    }

    /**
     * Stops only the progression player (playState 2), leaves edit mode and resets the playback
     * controller; the callers in onClick then create the new project.
     */
    public void stopAndReset() {
        if (state.playState == 2) {
            AudioEngine.stop();
        }
        setEditMode(false);
        mainActivity.playbackController.reset();
    }

    /**
     * Drops the layout and fragment references so later callbacks return early, removes the
     * inflated bottom section and hides the edit toolbar and mixer toggle. The other widget fields
     * keep their views until the next attach replaces them.
     */
    public void detach() {
        progressionViewRef = null;
        ViewGroup group = mainActivity.sectionContainer;
        if (group != null) {
            group.removeView(bottomSection);
        }
        ToolbarLayout toolbar = editToolbar;
        if (toolbar != null) {
            toolbar.hideAnimated(4);
        }
        View toggle = mixerToggleButton;
        if (toggle != null) {
            toggle.setVisibility(4);
        }
        activityRef = null;
        isReady = false;
    }

    // Packs a groove index into bits 0..11 and a chord index into bits 12..23.
    public int packPosition(int groove, int chord) {
        // A groove of -1 means the cursor groove of state.soundPool. A chord of -1 means that
        // groove's chord cursor.
        if (groove == -1) {
            groove = state.soundPool.cursor;
        }
        TimelineGroove timelineGroove = (TimelineGroove) state.soundPool.get(groove);
        // A groove index with no groove packs to 0. Chord 0 adds no bits, so the first chord and
        // an unset chord cursor pack alike, and both indexes wrap at 4096 through & 0xfff.
        // Example: groove 2 and chord 5 give 2 | 5 << 12 = 20482.
        int packed = 0;
        if (timelineGroove != null) {
            packed = 0 | groove & 0xfff;
            if (chord == -1) {
                chord = timelineGroove.chords.cursor;
            }
            if (chord > 0) {
                packed |= (chord & 0xfff) << 12;
            }
        }
        return packed;
    }

    @Override
    public void onValueChanging(SliderView view, int value) {}

    /**
     * Opens the file explorer with request code 54. Type 24 opens progressions and any other type
     * opens templates; the static openingProgression flag and state.openingTemplate are set to
     * match before the launch.
     */
    public void openFileExplorer(int fileType) {
        Intent intent = new Intent(mainActivity, FileExplorerActivity.class);
        intent.putExtra("file_r_id", fileType);
        intent.putExtra("file_e_m", 1);
        if (fileType == 24) {
            ExternalFileController.openingProgression = true;
            intent.putExtra("exp_title",
                    mainActivity.getResources().getString(com.mivatia.pcomposer.R.string.file_explorer_open_progression));
            state.openingTemplate = false;
        } else {
            ExternalFileController.openingProgression = false;
            intent.putExtra("exp_title",
                    mainActivity.getResources().getString(com.mivatia.pcomposer.R.string.file_explorer_open_template));
            state.openingTemplate = true;
        }
        intent.putExtra("flags", FileExplorerActivity.packFlags(true, true, false));
        mainActivity.launchForResult(intent, 54);
    }

    /**
     * Same submit as playActiveChord, for a chord the caller already holds; previewChord uses it
     * with channel -1.
     */
    public void playChord(TimelineChord chord, int channel) {
        Task task = this.chordPlaybackTask;
        task.payload = chord;
        task.state = channel;
        AudioEngine.threadPool.submit(task);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        WeakReference<BribeNorLayoutView> ref = progressionViewRef;
        if (ref == null) {
            return;
        }
        BribeNorLayoutView view = ref.get();
        if (view == null) {
            return;
        }
        if (button.getId() == com.mivatia.pcomposer.R.id.fill_modifier) {
            view.clearChannelValue(state.channel, (byte) (checked ? 1 : 0));
            view.chordSummary.fill = (byte) (checked ? 1 : 0);
            refreshModifierOptions(view);
            playActiveChord(state.channel);
        }
    }

    @Override
    public void onCollapsed(View view) {}

    @Override
    public void onExpanded(View view) {}

    @Override
    public void onValueChangeFinished(SliderView slider, int value) {
        WeakReference<BribeNorLayoutView> ref = progressionViewRef;
        if (ref == null) {
            return;
        }
        BribeNorLayoutView view = ref.get();
        if (view == null) {
            return;
        }
        if (slider.getId() == com.mivatia.pcomposer.R.id.velocity_modifier) {
            view.setChannelOffset(state.channel, (byte) value);
            view.chordSummary.velocity = value;
            refreshModifierOptions(view);
            playActiveChord(state.channel);
        }
    }

    /**
     * Plays a chord picked elsewhere with the timeline's channel settings and returns true once it
     * is submitted. It returns false when no project is loaded or changed, when none of the 5
     * tracks has a style library in any of its 6 slots, when the layout is gone, when the active
     * item yields no chord, or when nothing is active and play-as-progression is off or no channel
     * data exists.
     */
    public boolean previewChord(Chord chord) {
        SharedState status = mainActivity.playbackController.store;
        if (!status.loaded && !status.changed) {
            return false;
        }
        boolean noLibraries;
        libraryCheck: {
            // A null track array counts as having no libraries.
            if (AudioEngine.trackManager.instrumentTracks != null) {
                for (int track = 0; track < 5; track++) {
                    for (int slot = 0; slot < 6; slot++) {
                        if (AudioEngine.trackManager.instrumentTracks[track].styles[slot] != null) {
                            noLibraries = false;
                            break libraryCheck;
                        }
                    }
                }
            }
            noLibraries = true;
        }
        if (noLibraries) {
            return false;
        }
        WeakReference<BribeNorLayoutView> ref = progressionViewRef;
        if (ref == null) {
            return false;
        }
        BribeNorLayoutView view = ref.get();
        if (view == null) {
            return false;
        }
        TimelineItem activeChild = view.getActiveChild();
        TimelineChord preview;
        int tickIndex;
        if (activeChild != null) {
            TimelineChord firstChord;
            if (activeChild instanceof TimelineGroove) {
                firstChord = view.getFirstChord();
            } else {
                firstChord = (TimelineChord) activeChild;
            }
            if (firstChord == null) {
                return false;
            }
            // Only the pitch, code and octave fields come from the given chord. The channel cells
            // and the span come from the first active chord, so the preview sounds with that
            // chord's per-channel settings.
            Chord target = this.previewTimelineChord.shape;
            target.pitches1 = chord.pitches1;
            target.bass = chord.bass;
            target.bassIndex = chord.bassIndex;
            target.voicingCode = chord.voicingCode;
            target.scaleIntervalCode = chord.scaleIntervalCode;
            target.intervalCode = chord.intervalCode;
            target.code = chord.code;
            target.tonalityIndex = chord.tonalityIndex;
            target.octave = chord.octave;
            target.octaveOffset = chord.octaveOffset;
            target.channel.copyFrom(firstChord.shape.channel);
            preview = this.previewTimelineChord;
            tickIndex = firstChord.spanCount;
        } else {
            if (!this.state.playAsProgression) {
                return false;
            }
            PackedChordData channelData = view.getProgressionViewChannelT();
            if (channelData == null) {
                return false;
            }
            Chord target = this.previewTimelineChord.shape;
            target.pitches1 = chord.pitches1;
            target.bass = chord.bass;
            target.bassIndex = chord.bassIndex;
            target.voicingCode = chord.voicingCode;
            target.scaleIntervalCode = chord.scaleIntervalCode;
            target.intervalCode = chord.intervalCode;
            target.code = chord.code;
            target.tonalityIndex = chord.tonalityIndex;
            target.octave = chord.octave;
            target.octaveOffset = chord.octaveOffset;
            target.channel.copyFrom(channelData);
            preview = this.previewTimelineChord;
            // Without an active item the progression view's channel data is used with a span index
            // of 3.
            tickIndex = 3;
        }
        preview.spanCount = tickIndex;
        playChord(preview, -1);
        return true;
    }

    /**
     * Opens the explorer in save mode (file_e_m 2, file_extension 1) for progressions, with
     * request code 52.
     */
    public void openSaveDialog() {
        Intent intent = new Intent(mainActivity, FileExplorerActivity.class);
        intent.putExtra("file_r_id", 24);
        intent.putExtra("file_e_m", 2);
        intent.putExtra("file_extension", 1);
        intent.putExtra("exp_title",
                mainActivity.getResources().getString(com.mivatia.pcomposer.R.string.file_explorer_save_progression));
        intent.putExtra("flags", FileExplorerActivity.packFlags(true, true, false));
        mainActivity.launchForResult(intent, 52);
    }
}
