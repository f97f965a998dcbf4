/*
 * Builds the app's fixed storage paths once and hands them out through a lazily created singleton.
 * The paths sit under the private "user" folder, the cache folder and the files folder. Two
 * lookups map integer type codes to a directory or a file extension. Song and drum project folders
 * exist both under the "user" folder and under the files folder.
 */
package app.io;

import android.content.Context;

import java.io.File;
import text.buffer.TrackingTextBuffer;

public class ProjectDirectories {
    public static final class Marker {}

    public static ProjectDirectories instance;
    public TrackingTextBuffer cacheDir;
    public TrackingTextBuffer drumProjectsDir;
    public TrackingTextBuffer filesDrumDir;
    public TrackingTextBuffer filesSongDir;
    public TrackingTextBuffer historyDir;
    public TrackingTextBuffer songProjectsDir;
    public TrackingTextBuffer[] soundFontDirs;
    public TrackingTextBuffer[] styleDirs;
    public FileUtils store;
    public Marker marker;

    public ProjectDirectories(Context context) {
        this.store = new FileUtils();
        this.marker = new Marker();
        if(styleDirs != null) {
            return;
        }
        // Android's getDir creates this private folder when it is missing.
        File dir = context.getDir("user", Context.MODE_PRIVATE);
        songProjectsDir = new TrackingTextBuffer(dir.getAbsolutePath(), "/songProjects/");
        drumProjectsDir = new TrackingTextBuffer(dir.getAbsolutePath(), "/drumProjects/");
        cacheDir = new TrackingTextBuffer(context.getCacheDir().getAbsolutePath(), "/fileexplorer/");
        String filesDir = context.getFilesDir().getAbsolutePath();
        filesDrumDir = new TrackingTextBuffer(filesDir, "/drumProjects/");
        filesSongDir = new TrackingTextBuffer(filesDir, "/songProjects/");
        historyDir = new TrackingTextBuffer(filesDir, "/history/");
        // Slots 0 to 5 stand for keys, stringed, drum, bass, synth and scales, in the same order
        // as styleDirs, so one index picks the matching category in both arrays.
        soundFontDirs = new TrackingTextBuffer[6];
        soundFontDirs[0] = new TrackingTextBuffer(filesDir, "/soundFonts/keys/");
        soundFontDirs[1] = new TrackingTextBuffer(filesDir, "/soundFonts/stringed/");
        soundFontDirs[2] = new TrackingTextBuffer(filesDir, "/soundFonts/drum/");
        soundFontDirs[3] = new TrackingTextBuffer(filesDir, "/soundFonts/bass/");
        soundFontDirs[4] = new TrackingTextBuffer(filesDir, "/soundFonts/synth/");
        soundFontDirs[5] = new TrackingTextBuffer(filesDir, "/soundFonts/scales/");
        styleDirs = new TrackingTextBuffer[6];
        styleDirs[0] = new TrackingTextBuffer(filesDir, "/styles/keys/");
        styleDirs[1] = new TrackingTextBuffer(filesDir, "/styles/stringed/");
        styleDirs[2] = new TrackingTextBuffer(filesDir, "/styles/drum/");
        styleDirs[3] = new TrackingTextBuffer(filesDir, "/styles/bass/");
        styleDirs[4] = new TrackingTextBuffer(filesDir, "/styles/synth/");
        styleDirs[5] = new TrackingTextBuffer(filesDir, "/styles/scales/");
    }

    /**
     * The context from the first call fixes every path, and later contexts are ignored.
     */
    public static ProjectDirectories getInstance(Context c) {
        if(instance == null) {
            instance = new ProjectDirectories(c);
        }
        return instance;
    }

    /**
     * 1 maps to ".pcf", 2 to ".mid", 3 to ".pcd" and 4 to ".pcs"; every other code gives "".
     */
    public String getExtension(int i) {
        if(i == 1) {
            return ".pcf";
        }
        if(i == 2) {
            return ".mid";
        }
        if(i != 3) {
            return i != 4 ? "" : ".pcs";
        }
        return ".pcd";
    }

    /**
     * Codes 0 to 5 pick style folders, 20 picks filesSongDir, 22 historyDir, 23 filesDrumDir, 24
     * songProjectsDir and 25 drumProjectsDir. Any other code from 6 up falls back to filesDrumDir,
     * and a negative code throws ArrayIndexOutOfBoundsException.
     */
    public TrackingTextBuffer getDirectory(int i) {
        TrackingTextBuffer directory;
        if(i < 6) {
            directory = styleDirs[i];
        } else if(i == 20) {
            directory = filesSongDir;
        } else if(i != 22) {
            if(i == 23) {
                directory = filesDrumDir;
            } else if(i == 24) {
                directory = songProjectsDir;
            } else if(i == 25) {
                directory = drumProjectsDir;
            } else {
                directory = filesDrumDir;
            }
        } else {
            directory = historyDir;
        }
        return directory;
    }
}
