/*
 * Loads and saves project files through two tasks that share one lazily allocated direct byte
 * buffer and a process-wide SharedState. Each task's execute does the file I/O and the
 * ProjectSerializer call and records success. Its run then reports that result, so execute must
 * finish before run reads it. A successful load's run rebuilds the instrument and, if the
 * progression view is still alive, resets audio, timeline, groove and chord selection. The file
 * path travels in each task's payload, which callers set before submitting.
 */
package app.project;

import android.content.res.Resources;
import android.widget.Toast;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.BaseMainFragment;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.chord.ChordFragment;
import com.mivatia.pocketcomposer.activity.main.harmony.HarmonyFragment;
import com.mivatia.pocketcomposer.activity.main.wheel.WheelFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;
import com.mivatia.pocketcomposer.widget.layout.CollapsingSectionToolbarLayout;

import app.chord.ChordCache;
import app.bravaro.ChordActionHandler;
import app.bravaro.TimelineChord;
import app.bravaro.TimelineGroove;
import app.dialog.InfoDialog;
import app.cyrorio.ItemList;
import app.main.NoOpDialogCallback;
import app.model.IntTriple;
import app.bribenor.AppSettings;
import app.bribenor.BribeNorController;
import app.tuning.TuningModel;

import app.notes.NoteNames;

import threads.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class ExternalFileController {

    public MainActivity activity;
    public IntTriple audioBridge;
    public TuningModel project;
    /**
     * Chooses the serializer mode: true passes 1 to save, false passes 0.
     */
    public static boolean writeAll = true;
    /** Set while the file explorer is picking a progression rather than a template. */
    public static boolean openingProgression;
    /** Whether a loaded project may bring its own tuning. */
    public static boolean tuningEnabled = true;

    /**
     * Points at SharedState.instance, so every controller built here shares the same flags and
     * cache.
     */
    public SharedState store;

    /**
     * Converts between project state and the byte buffer in both directions, writing on save and
     * parsing on load.
     */
    public final ProjectSerializer fileIo;

    /**
     * Created on first use by either task and reused afterwards; both tasks clear and fill it, so
     * one must finish before the other starts.
     */
    public ByteBuffer buffer;

    public ExternalFileController(MainActivity mainActivity)
    {
        activity = mainActivity;
        // Creates the singleton only on first construction; later controllers reuse the existing
        // state.
        if (SharedState.instance == null) {
            SharedState.instance = new SharedState();
        }

        store = SharedState.instance;
        fileIo = new ProjectSerializer();
    }

    // 2 MiB little-endian scratch buffer shared by loading and saving
    public void allocateBuffer() {
        buffer = ByteBuffer.allocateDirect(2097152);
        // Little-endian order applies to every multi-byte get and put the serializer makes on this
        // buffer.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Saves the project to the path held in this task's payload.
     */
    public final Task saveTask = new _saveTask(this);
    private static class _saveTask extends Task {

        private final ExternalFileController _m;

        public boolean success;

        _saveTask(ExternalFileController controller) {
            super();
            _m = controller;
        }

        @Override
        public void execute(Task task) {
            // clear resets position to 0 and limit to capacity so the serializer writes from the
            // start; old bytes are not zeroed, only overwritten.
            if (_m.buffer == null) {
                _m.allocateBuffer();
            } else {
                _m.buffer.clear();
            }

            try {
                File file = new File((String)payload);
                // success is assigned before the branch, so a failed serialization leaves it false
                // and the file is never opened or truncated.
                if (success = _m.fileIo.save(_m, _m.buffer, _m.writeAll ? 1 : 0)) {
                    // Opening with append off truncates the file at once, so it is opened only after
                    // serialization has succeeded.
                    FileChannel channel = (new FileOutputStream(file, false)).getChannel();
                    try {
                        // flip sets the limit to the bytes written and the position to 0, so only
                        // serialized data reaches the file; for example 1,200 bytes written gives
                        // limit 1,200.
                        _m.buffer.flip();
                        channel.write(_m.buffer);
                    } finally {
                        channel.close();
                    }
                }
            } catch (FileNotFoundException e) {
                // An I/O failure sets success to false instead of propagating, and run then shows
                // the error message.
                e.printStackTrace();
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }

        @Override
        public void run() {
            MainActivity mainActivity = _m.activity;
            String path = (String)payload;
            boolean saved = success;
            Resources resources = mainActivity.getResources();
            String message;
            // Only on success is the path stored in the title buffer; a later template load clears
            // that buffer.
            if (saved) {
                message = resources.getString(R.string.save_external_file_success);
                mainActivity.screenState.state.soundPool.titleBuffer.writeString(path, true);
            } else {
                message = resources.getString(R.string.save_external_file_error);
            }

            // Duration 1 is Toast.LENGTH_LONG; the path is appended to either message.
            Toast.makeText(mainActivity, message + " " + path, 1).show();
        }
    }

    /**
     * Reads the file at its payload path into the shared buffer and hands the bytes to the
     * serializer.
     */
    public final Task loadTask = new _loadTask(this);
    private static class _loadTask extends Task {

        private final ExternalFileController _m;

        public boolean success;

        _loadTask(ExternalFileController controller) {
            super();
            _m = controller;
        }

        @Override
        public void execute(Task task) {
            if (_m.buffer == null) {
                _m.allocateBuffer();
            } else {
                _m.buffer.clear();
            }

            try {
                File file = new File((String)this.payload);
                FileInputStream stream = new FileInputStream(file);
                FileChannel channel = stream.getChannel();
                try {
                    // One read fills the buffer with at most its 2 MiB capacity; the flip below
                    // sets the limit to the bytes read and the position to 0 so load parses from
                    // the start.
                    channel.read(_m.buffer);
                } finally {
                    channel.close();
                }
                _m.buffer.flip();
                success = _m.fileIo.load(_m, _m.buffer, (String)this.payload);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (Exception e) {
                // Any other exception thrown while parsing also becomes a failed load rather than
                // escaping the task.
                e.printStackTrace();
                success = false;
            }
        }

        @Override
        public void run() {
            ExternalFileController controller = _m;
            MainActivity mainActivity = controller.activity;
            boolean loaded = success;
            if (loaded) {
                // The instrument is rebuilt only after a successful load, before the view updates
                // below read the new project.
                mainActivity.rebuildInstrument(controller);
            }

            BribeNorController screen = mainActivity.screenState;
            // 4 is View.INVISIBLE; the progress bar is hidden whether or not the load succeeded.
            screen.progressBar.setVisibility(4);
            WeakReference viewRef = screen.progressionViewRef;
            if (viewRef != null) {
                BribeNorLayoutView view = (BribeNorLayoutView)viewRef.get();
                // The timeline reset runs only when the view still exists and the load succeeded;
                // a failed load leaves the current screen unchanged.
                if (view != null && loaded) {
                    AudioSyncNotifier.getInstance().state = 2;
                    // Playback stops and the chord cache is cleared before the timeline is rebuilt
                    // from the loaded project.
                    AudioEngine.stop();
                    screen.onStateChanged(0, 0);
                    ChordCache.reset();
                    screen.mainActivity.refreshChordState(false, true);
                    CollapsingSectionToolbarLayout toolbarLayout;
                    // Each fragment type keeps its collapsing toolbar in a differently named
                    // field; any other fragment type gets no section update.
                    if (screen.activityRef != null) {
                        BaseMainFragment fragment = (BaseMainFragment)screen.activityRef.get();
                        if (fragment instanceof ChordFragment) {
                            toolbarLayout = ((ChordFragment)fragment).collapsingLayout;
                            toolbarLayout.updateLastSection();
                        } else if (fragment instanceof WheelFragment) {
                            toolbarLayout = ((WheelFragment)fragment).panelLayout;
                            toolbarLayout.updateLastSection();
                        } else if (fragment instanceof HarmonyFragment) {
                            toolbarLayout = ((HarmonyFragment)fragment).collapsingToolbar;
                            toolbarLayout.updateLastSection();
                        }
                    }

                    AudioEngine.trackManager.reset();
                    screen.initTimeline(controller, view, false);
                    screen.refreshPresetGroups();
                    ItemList grooves = view.grooves;
                    // Cursors are reset to 0 so get(0) returns the first groove and first chord of
                    // the new project; a null first groove skips all selection.
                    grooves.cursor = 0;
                    TimelineGroove groove = (TimelineGroove)grooves.get(0);
                    if (groove != null) {
                        view.grooveLayout.onItemPressed(groove, 0);
                        view.grooveLayout.postInvalidateOnAnimation();
                        ItemList chordItems = view.timelineView.beatMapper;
                        chordItems.cursor = 0;
                        TimelineChord chord = (TimelineChord)chordItems.get(0);
                        ChordActionHandler chordHandler = view.progressionListener;
                        // The handler is notified only when both it and the first chord exist.
                        if (chordHandler != null && chord != null) {
                            ((BribeNorController)chordHandler).onChordSelected(chord, 0, false, true);
                        }

                        // The timeline view is asked to select the first chord even when no
                        // handler was notified.
                        view.timelineView.selectChord(chord, 0, true, false);
                    }

                    screen.setEditMode(false);
                    AppSettings settings = screen.state;
                    // A successful save stores the file path in this title buffer; loading a
                    // template clears it, while a plain file load keeps it.
                    if (settings.openingTemplate) {
                        settings.soundPool.titleBuffer.reset();
                    }

                    if (screen.tempoButton != null) {
                        // format writes the tempo into the static chars and length fields, so it
                        // must run before the next line reads them.
                        NoteNames.format(AudioEngine.tempo, true);
                        screen.tempoButton.setTextChars(NoteNames.chars, 0, NoteNames.length, true, true);
                        screen.tempoButton.setTextString(" bpm", false, true);
                    }
                }
            }

            // The listener hears the outcome after the UI update; the error dialog appears only
            // when a listener reference exists and the load failed.
            WeakReference listenerRef = mainActivity.currentListener;
            if (listenerRef != null) {
                MainActivity.ActivityListener activityListener = (MainActivity.ActivityListener)listenerRef.get();
                if (activityListener != null) {
                    activityListener.onToggle(loaded);
                }

                if (!loaded) {
                    Resources resources = mainActivity.getResources();
                    String title = resources.getString(R.string.app_name);
                    String message = resources.getString(R.string.open_external_file_error);
                    NoOpDialogCallback callback = new NoOpDialogCallback(mainActivity);
                    InfoDialog dialog = InfoDialog.create(mainActivity, callback);
                    dialog.showInfo(title, message);
                }
            }
        }
    }

    /**
     * Returns to an empty state: clears the cache and the three flags, tells the instrument
     * controller, clears the stored title and, if the progression view is still alive, rebuilds
     * its timeline.
     */
    public void reset() {
        this.store.cache.reset();
        SharedState state = this.store;
        state.running = false;
        state.stopped = false;
        state.pending = false;
        MainActivity mainActivity = this.activity;
        mainActivity.instrumentController.onChordSelected(this);
        BribeNorController screen = mainActivity.screenState;
        screen.state.soundPool.titleBuffer.reset();
        WeakReference viewRef = screen.progressionViewRef;
        if (viewRef != null) {
            BribeNorLayoutView view = (BribeNorLayoutView)viewRef.get();
            if (view != null) {
                screen.initTimeline(this, view, false);
            }
        }

    }

    /** Starts an empty project: no template loaded, an empty progression to edit. */
    public void newProject() {
        // Unlike reset, this touches only these two flags and leaves the cache, title and timeline
        // as they are.
        this.store.loaded = false;
        this.store.changed = true;
    }

    public void markPending() {
        this.store.pending = true;
    }

    public void setRecentFile(String path)
    {
        // Starts a load of the given path; the path must be set as the payload before submitting,
        // because execute and run both read it from there.
        this.loadTask.payload = path;
        Task task = this.loadTask;
        AppConfig.getInstance().taskRunner.submitOrPost(task, true);
    }
}
