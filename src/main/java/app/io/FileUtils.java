/*
 * Provides file-system helpers for counting, sizing, deleting and copying directory trees, plus
 * small path and name utilities and a routine that rewrites a TrackingTextBuffer from a path. The
 * recursive walks share the public cancelled flag. The progress variants push running totals into
 * an OperationState: countEntries counts every file and directory once, and copyTreeWithProgress
 * counts each copied file and each finished directory once, so the two totals match for a complete
 * copy. Copying runs from copyChildren or copyTree through copyFile down to transfer, which moves
 * the bytes in 64 KiB chunks.
 */
package app.io;

import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import text.buffer.TrackingTextBuffer;

public class FileUtils {
    /**
     * Shared stop flag, checked before and during each recursive walk. Once it is set, those walks
     * return early with partial results, and nothing in this class clears it. Because it is an
     * AtomicBoolean, another thread can set it while a walk is running.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();

    /**
     * After trimming the buffer, splits the rest of dirPath on '/' and writes each segment
     * followed by '/', except the last segment when includeTrailingSlash is false. Example: with a
     * first offset of 4 and dirPath "/sd/music/jazz", the tail "music/jazz" is written as "music/"
     * and then "jazz". String.split drops trailing empty strings, so a path ending in '/' yields
     * no empty final segment.
     */
    public void walkPath(TrackingTextBuffer text, String dirPath, boolean includeTrailingSlash) {
        // Keep only the first recorded offset and skip that many characters of the path
        int offset = text.offsets.data[0];
        // The buffer is cut back only when more than one offset is recorded, and its length is
        // then set to that same first offset.
        if (1 < text.offsets.size) {
            text.offsets.size = 1;
            text.length = text.offsets.data[0];
        }

        String[] parts = dirPath.substring(offset).split("/");
        for (int i = 0; i < parts.length; i++) {
            if (! includeTrailingSlash && i == parts.length - 1) {
                text.writeString(parts[i], false);
            }
            else {
                text.writeStrings(false, parts[i], "/");
            }
        }
    }

    /**
     * Adds one to counted for source itself and for every file and directory below it. A directory
     * that cannot be listed counts itself but nothing beneath it. Child directories are counted by
     * their own recursive call and files are counted in the loop, so nothing is counted twice.
     * Example: a directory holding two files and one empty subdirectory adds 4.
     */
    public void countEntries(final OperationState operationState, File source) {
        if (cancelled.get()) {
            return;
        }
        if (source.isFile()) {
            // Pre-increments the field and then passes the new total to setCounted.
            operationState.setCounted(++ operationState.counted);
        }
        else {
            operationState.setCounted(++ operationState.counted);
            final File[] files = source.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    if (cancelled.get()) {
                        return;
                    }
                    countEntries(operationState, f);
                }
                else {
                    operationState.setCounted(++ operationState.counted);
                }
            }
        }
    }

    /**
     * Tries to delete each child outright. A child that refuses and is a directory is treated as
     * non-empty and emptied recursively, and that call also removes and counts the child. A file
     * that cannot be deleted ends the walk with false and leaves later entries in place. done
     * grows by one for each removed file or directory, including file itself. Cancellation returns
     * true, not false.
     */
    public boolean deleteTreeWithProgress(OperationState operationState, File file) {
        if (cancelled.get()) {
            return true;
        }

        final File[] files = file.listFiles();
        // listFiles returns null for a plain file or an unlistable directory, so the entry is
        // deleted directly.
        if (files == null) {
            boolean b = file.delete();
            if (b) {
                operationState.setDone(++ operationState.done);
            }
            return b;
        }
        for (File f : files) {
            if (! f.delete()) {
                if (f.isDirectory()) {
                    if (cancelled.get()) {
                        return true;
                    }
                    deleteTreeWithProgress(operationState, f);
                    // The recursive call has already deleted and counted this directory, so the
                    // count below is skipped.
                    continue;
                }
                else {
                    return false;
                }
            }
            operationState.setDone(++ operationState.done);
        }
        // The directory can be deleted only now, with its children gone, because File.delete fails
        // on a non-empty directory.
        boolean deleted = file.delete();
        if (deleted) {
            operationState.setDone(++ operationState.done);
        }
        return deleted;
    }

    /**
     * Deletes children before the entry itself, since File.delete refuses non-empty directories.
     * Failures are not reported, and this method has no cancellation check and no progress count.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            final File[] files = fileOrDirectory.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteRecursive(f);
                }
                else {
                    f.delete();
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Returns the text after the last separator, so "a/b/c.txt" gives "c.txt". A path with no
     * separator is returned whole, and null or empty input is returned unchanged.
     */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        int index = path.lastIndexOf(File.separator);
        if (index != -1) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Cuts at the last dot, so "song.tar.gz" gives "song.tar". A name without a dot comes back
     * unchanged.
     */
    public static String removeExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf('.');
        if (index == -1) {
            return fileName;
        }
        return fileName.substring(0, index);
    }

    /**
     * Empties directory but keeps the directory itself. Does nothing when directory cannot be
     * listed.
     */
    public void deleteChildren(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            FileUtils.deleteRecursive(f);
        }
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot or the last dot is the first
     * character. So ".pcs" has no extension, while "a.pcs" gives "pcs".
     */
    public String getExtension(File file) {
        String name = file.getName();
        if (name.lastIndexOf(".") != -1 && (name.lastIndexOf(".") != 0)) {
            return name.substring(name.lastIndexOf(".") + 1);
        }
        return "";
    }

    /**
     * Returns null when rootPath is not a listable directory, as File.listFiles does.
     */
    public File[] listFilesAt(String rootPath) {
        return new File(rootPath).listFiles();
    }

    /**
     * Checks for a directory first, then compares the extension exactly and case-sensitively.
     * Directories give 0, "x.pcs" gives 3, "x.pcd" gives 2, and "X.PCS" or any other file gives 1.
     */
    public int fileType(File file) {
        if (file.isDirectory()) {
            return 0;
        }
        String extension = getExtension(file);
        if (extension.equals("pcs")) {
            return 3;
        }
        if (extension.equals("pcd")) {
            return 2;
        }
        return 1;
    }

    private static final int IO_BUF_SIZE = 64 * 1024;

    /**
     * Copies until read reports end of stream, writing only the c bytes each read filled. Neither
     * stream is closed here, so the caller owns both. An IOException is printed and turned into
     * false, possibly after part of the data has been written.
     */
    public final boolean transfer(InputStream in, OutputStream out) {
        byte[] buf = new byte[IO_BUF_SIZE];
        int c;
        try {
            while (-1 != (c = in.read(buf))) {
                out.write(buf, 0, c);
            }
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies each entry of source directly into target, not into a subdirectory named after
     * source. Stops at the first failure and leaves entries already copied in place. An unlistable
     * source gives false.
     */
    public boolean copyChildren(File source, File target) {
        final File[] files = source.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            if (! copyTree(f, target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors copyTree under targetDirectory, adding one to done for each copied file and for each
     * directory once all its entries are copied. No directory is created here: copyFile makes any
     * missing parents of each copied file. A failed copy ends the walk with false, but
     * cancellation ends it with true, so callers must check cancelled to tell a stop from success.
     */
    public boolean copyTreeWithProgress(OperationState operationState, File file, File targetDirectory) {
        if (cancelled.get()) {
            return true;
        }
        if (file.isFile()) {
            boolean copied = copyFile(file, new File(targetDirectory, file.getName()));
            if (copied) {
                operationState.setDone(++ operationState.done);
            }
            return copied;
        }
        else {
            File targetPath = new File(targetDirectory, file.getName());
            final File[] files = file.listFiles();
            if (files == null) {
                return false;
            }
            for (File f : files) {
                if (cancelled.get()) {
                    return true;
                }
                boolean copied = copyTreeWithProgress(operationState, f, targetPath);
                if (! copied) {
                    return false;
                }
            }
            // The directory counts once, after its entries, as countEntries counts it.
            operationState.setDone(++ operationState.done);
            return true;
        }
    }

    /**
     * Performs the same walk as copyTreeWithProgress, without counting or cancellation. source
     * ends up as targetDirectory/<source name>.
     */
    public boolean copyTree(File source, File targetDirectory) {
        if (source.isFile()) {
            return copyFile(source, new File(targetDirectory, source.getName()));
        }
        else {
            File targetPath = new File(targetDirectory, source.getName());
            final File[] files = source.listFiles();
            if (files == null) {
                return false;
            }
            for (File f : files) {
                boolean copied = copyTree(f, targetPath);
                if (! copied) {
                    return false;
                }
            }
            return true;
        }
    }

    public final boolean copyFile(File source, File target) {
        try {
            // Opening a FileOutputStream truncates its file, so copying a file onto itself (same
            // canonical path) is refused before anything is opened. If the canonical paths cannot
            // be resolved, the copy goes ahead.
            if (source.getCanonicalPath().equals(target.getCanonicalPath())) {
                return false;
            }
        }
        catch (IOException e) { e.printStackTrace(); }

        // Creates missing parent directories first. If they cannot be created, returns false
        // before the source is opened.
        if (target.getParentFile() != null && ! target.getParentFile().exists() && ! target.getParentFile().mkdirs()) {
            return false;
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        // ok stays false if either stream fails to open, because that throws before transfer runs.
        boolean ok = false;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(target);
            ok = transfer(fis, fos);
            // Sizes differ after copying: the copy is incomplete; otherwise carry over the modification time
            if (source.length() != target.length()) {
                ok = false;
            }
            else {
                target.setLastModified(source.lastModified());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here whatever happened before. Errors while closing do not
            // change ok.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
            catch (IOException e) {}
        }
        return ok;
    }

    /**
     * Copies from an already open descriptor into target, creating missing parents as copyFile
     * does. Unlike copyFile, there is no length comparison and no timestamp copy, so the result is
     * simply transfer's result.
     */
    public boolean copyFromDescriptor(FileDescriptor fileDescriptor, File target) {
        if (target.getParentFile() != null && ! target.getParentFile().exists() && ! target.getParentFile().mkdirs()) {
            return false;
        }
        FileInputStream fis = new FileInputStream(fileDescriptor);
        FileOutputStream fos = null;
        boolean ok = false;
        try {
            fos = new FileOutputStream(target);
            ok = transfer(fis, fos);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                fis.close();
                if (fos != null) {
                    fos.close();
                }
            }
            catch (IOException e) {}
        }
        return ok;
    }

    /**
     * Sums the lengths of all files below entry; directories add nothing of their own, and an
     * unlistable directory adds 0. Example: a directory with 10- and 20-byte files and a
     * subdirectory holding a 5-byte file gives 35. When cancelled, returns the partial sum
     * gathered so far, or 0 if the flag was already set before the call.
     */
    public long computeSize(File entry) {
        if (cancelled.get()) {
            return 0;
        }
        long sum = 0;
        if (entry.isFile()) {
            return entry.length();
        }
        else {
            final File[] files = entry.listFiles();
            if (files == null) {
                return 0;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    if (cancelled.get()) {
                        return sum;
                    }
                    sum += computeSize(f);
                }
                else {
                    sum += f.length();
                }
            }
            return sum;
        }
    }

}
