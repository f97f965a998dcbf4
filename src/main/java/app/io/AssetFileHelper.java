/*
 * Copies an input stream into a file and lists the app's bundled assets recursively as a flat list
 * of leaf paths. Before copying, the target file and any missing parent folders are created. Both
 * operations report failure through their return value, false or a partly filled list, and never
 * throw. IOExceptions are caught along the way. copyStream uses closeQuietly to release both of
 * its streams.
 */
package app.io;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

public class AssetFileHelper {

    public ErrorListener errorListener;
    public String label;
    public final Context context;

    public AssetFileHelper(Context context) {
        this.context = context;
    }

    /**
     * Closes each non-null argument in turn, so one failing close does not stop the others from
     * closing.
     */
    public final void closeQuietly(Closeable... closeables) {
        for(Closeable closeable : closeables) {
            if(closeable != null) {
                try {
                    closeable.close();
                } catch(IOException e) {
                    if(errorListener != null) Objects.requireNonNull(errorListener);
                }
            }
        }
    }

    /**
     * Returns false if the stream is null, if the path exists but is not a regular file, or if the
     * parent folder or the file cannot be made; any of these returns before the try block. After
     * that point, both streams are closed on every exit, and an existing file is overwritten.
     */
    public final boolean copyStream(File file, InputStream inputStream) {
        if(inputStream == null) return false;
        boolean prepared;
        if(file.exists()) {
            prepared = file.isFile();
        } else {
            File parentFile = file.getParentFile();
            // A path with no parent, such as a bare relative name, can never be prepared, so the
            // copy fails.
            prepared = parentFile != null && (parentFile.exists() ? parentFile.isDirectory() : parentFile.mkdirs());
            if(prepared) {
                try {
                    // createNewFile returns false if the file already exists by now, which also
                    // ends the copy with false.
                    prepared = file.createNewFile();
                } catch(IOException e) {
                    if(errorListener != null) Objects.requireNonNull(errorListener);
                    prepared = false;
                }
            }
        }
        if(!prepared) return false;

        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[1024];
            int size = inputStream.read(buffer, 0, buffer.length);
            while(size != -1) {
                outputStream.write(buffer, 0, size);
                size = inputStream.read(buffer, 0, buffer.length);
            }
            // Closing here flushes the buffer, so a failed write still returns false; setting it
            // to null keeps the finally block from closing it a second time.
            outputStream.close();
            outputStream = null;
            return true;
        } catch(IOException e) {
            return false;
        } finally {
            closeQuietly(inputStream, outputStream);
        }
    }

    /**
     * fullPath is the folder listed and shortPath is the prefix given to results, so fullPath
     * "sounds" with shortPath "" turns asset "sounds/a/b.sf2" into "a/b.sf2". Any entry whose own
     * listing is empty counts as a leaf, so an empty folder is added too. On IOException the list
     * keeps what was gathered so far.
     */
    public final ArrayList<String> listAssets(Context context, String fullPath, String shortPath, ArrayList<String> list) {
        if(list == null) list = new ArrayList<>();
        String[] assets;
        try {
            assets = context.getAssets().list(fullPath);
            for(String asset : assets) {
                String fullNewPath;
                String shortNewPath;
                // An empty root takes the bare name, so no leading "/" is added.
                if(fullPath.equals("")) {
                    fullNewPath = asset;
                } else {
                    fullNewPath = fullPath + "/" + asset;
                }
                if(shortPath.equals("")) {
                    shortNewPath = asset;
                } else {
                    shortNewPath = shortPath + "/" + asset;
                }
                if(context.getAssets().list(fullNewPath).length == 0) {
                    list.add(shortNewPath);
                } else {
                    listAssets(context, fullNewPath, shortNewPath, list);
                }
            }
        } catch(IOException e) {
            if(errorListener != null) Objects.requireNonNull(errorListener);
        }
        return list;
    }

    public interface ErrorListener {}
}
