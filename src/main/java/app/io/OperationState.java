package app.io;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;

import java.io.File;
import java.lang.ref.WeakReference;

import text.buffer.TextBuffer;
import text.buffer.TrackingTextBuffer;
import threads.Task;

/**
 * The file explorer's selection (one bit per entry of sourceDirectory, by its listing order, 63
 * entries a word) and its copy, move and delete. The tasks run on the task runner: they count the
 * selected entries, then copy them into clipboard (the paste folder) or delete them, reporting
 * done/counted to the explorer, and end by resetting the operation and the selection mode.
 */
public class OperationState {

    public WeakReference<FileExplorerActivity> activityRef;

    /** -1 nothing selected or pending, 0 selecting. */
    public int mode = -1;
    /** -1 none, 1 copy, 2 move, 3 delete. */
    public int operation = -1;
    public boolean selectionEnabled = true;

    public long[] bits = new long[4];
    public int lastWord = -1;
    public int selectedCount;

    /** The folder the selection was made in, and the folder a copy or move goes to. */
    public final TrackingTextBuffer sourceDirectory = new TrackingTextBuffer();
    public final TrackingTextBuffer clipboard = new TrackingTextBuffer();

    /** Progress of the running task, written by FileUtils on the worker thread. */
    public volatile int counted, done;
    public final TextBuffer progressText = new TextBuffer(24);
    public final Handler handler = new Handler(Looper.getMainLooper());

    public OperationState(FileExplorerActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public boolean isSelected(int order) {
        int word = order / 63;
        return word <= lastWord && word < bits.length && (bits[word] & (1L << (order % 63))) != 0;
    }

    public void setCounted(int counted) {
        this.counted = counted;
    }

    public void setDone(int done) {
        this.done = done;
        handler.post(progressUpdate);
    }

    public final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            FileExplorerActivity activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                progressText.writeString(done + " / " + counted, true);
                activity.setProgressInfo(progressText);
            }
        }
    };

    public final OperationTask deleteTask = new OperationTask(false);
    public final OperationTask copyTask = new OperationTask(true);

    /** Copy (or move, when operation is 2) into clipboard, or delete the selected entries. */
    public class OperationTask extends Task {
        public FileUtils fileUtils;
        public final boolean copy;
        public boolean failed;

        public OperationTask(boolean copy) {
            this.copy = copy;
        }

        @Override
        public void execute(Task task) {
            FileUtils utils = fileUtils;
            utils.cancelled.set(false);
            failed = false;
            counted = 0;
            done = 0;

            File[] files = utils.listFilesAt(sourceDirectory.toString());
            if (files == null) {
                failed = true;
                return;
            }
            boolean move = copy && operation == 2;
            for (int i = 0; i < files.length; i++) {
                if (isSelected(i)) {
                    utils.countEntries(OperationState.this, files[i]);
                    if (move) utils.countEntries(OperationState.this, files[i]);
                }
            }

            File target = new File(clipboard.toString());
            for (int i = 0; i < files.length && !failed; i++) {
                if (!isSelected(i)) continue;
                if (copy) {
                    failed = !utils.copyTreeWithProgress(OperationState.this, files[i], target);
                    if (!failed && move) {
                        failed = !utils.deleteTreeWithProgress(OperationState.this, files[i]);
                    }
                } else {
                    failed = !utils.deleteTreeWithProgress(OperationState.this, files[i]);
                }
            }
        }

        @Override
        public void run() {
            FileExplorerActivity activity = activityRef != null ? activityRef.get() : null;
            mode = -1;
            if (activity == null) {
                operation = -1;
                return;
            }
            if (failed) {
                activity.showOperationError();
            } else {
                operation = -1;
                activity.progressLayout.setVisibility(View.GONE);
            }
            activity.fileAdapter.refreshSelectable();
        }
    }
}
