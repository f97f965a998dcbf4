/*
 * Drives OperationState's copy, move and delete tasks on real files in a temporary folder. select
 * builds the tree, points sourceDirectory at it and clipboard at the target, and marks entries in
 * the selection bits by their position in the FileUtils listing. runTask gives the task a
 * FileUtils and runs it on the calling thread, and the asserts then read the file system and the
 * state's fields. Operation 1 is copy, 2 move and 3 delete, as the tests use them.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperationStateTest
{
    /**
     * A fresh folder per test; select can run only once per test, because newFolder fails on a
     * name it has already made.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    File source, target;

    /** source holds a.txt and dir/b.txt; target is empty. The entries named are selected. */
    OperationState select(String... names) throws IOException
    {
        source = tmp.newFolder("source");
        target = tmp.newFolder("target");
        write(new File(source, "a.txt"), "alpha");
        new File(source, "dir").mkdir();
        write(new File(source, "dir/b.txt"), "beta");

        OperationState state = new OperationState(null);
        state.sourceDirectory.writeString(source.getPath(), true);
        state.clipboard.writeString(target.getPath(), true);
        // Bit positions follow this listing's order, so it has to agree with how OperationState
        // lists the source folder; only word 0 of bits is set, so lastWord is 0.
        File[] listed = new FileUtils().listFilesAt(source.getPath());
        for (int order = 0; order < listed.length; order++) {
            if (Arrays.asList(names).contains(listed[order].getName())) {
                state.bits[0] |= 1L << order;
                state.lastWord = 0;
                state.selectedCount++;
            }
        }
        // The finished copy below leaves mode at -1, so it starts at 0 here.
        state.mode = 0;
        return state;
    }

    static void write(File f, String text) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes()); }
    }

    static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath())); }

    void runTask(OperationState.OperationTask task)
    {
        task.fileUtils = new FileUtils();
        // The task is passed to its own execute and then run is called; the missing-folder case
        // below calls only execute and already sees failed set.
        task.execute(task);
        task.run();
    }

    @Test
    public void copyPutsTheSelectedFilesAndFoldersIntoTheClipboardFolderAndKeepsTheSources() throws IOException
    {
        OperationState state = select("a.txt", "dir");
        state.operation = 1;
        runTask(state.copyTask);
        assertEquals("alpha", read(new File(target, "a.txt")));
        assertEquals("beta", read(new File(target, "dir/b.txt")));
        assertTrue(new File(source, "dir/b.txt").exists());
        // Every counted entry was processed, and the finished task resets operation and mode to
        // -1.
        assertEquals(state.counted, state.done);
        assertEquals(-1, state.operation);
        assertEquals(-1, state.mode);
    }

    @Test
    public void moveCopiesThenRemovesOnlyTheSelectedEntries() throws IOException
    {
        OperationState state = select("dir");
        state.operation = 2;
        // Move also runs copyTask; with operation 2 it removes the selected source after copying.
        runTask(state.copyTask);
        assertEquals("beta", read(new File(target, "dir/b.txt")));
        assertFalse(new File(source, "dir").exists());
        assertArrayEquals(new String[] {"a.txt"}, source.list());
        assertFalse(state.copyTask.failed);
    }

    @Test
    public void deleteRemovesTheSelectedTreeAndAMissingFolderReportsFailure() throws IOException
    {
        OperationState state = select("dir");
        state.operation = 3;
        runTask(state.deleteTask);
        assertArrayEquals(new String[] {"a.txt"}, source.list());
        assertFalse(state.deleteTask.failed);

        // The bits still pick the dir entry by position, but the source now names a folder that
        // does not exist; operation is set again because the earlier run reset it.
        state.sourceDirectory.writeString(new File(source, "gone").getPath(), true);
        state.operation = 3;
        state.deleteTask.execute(state.deleteTask);
        assertTrue(state.deleteTask.failed);
    }
}
