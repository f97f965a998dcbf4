/*
 * Runs the first-run asset copy under Robolectric, then checks that the default sound fonts and
 * styles land in the folders ProjectDirectories names and that StyleManager can load each style.
 * The copy must come first because the later checks read the files it writes.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivatia.pocketcomposer.activity.main.librarymanager.StyleManager;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import style.persist.StyleLibraryInfo;

@RunWith(RobolectricTestRunner.class)
public class FirstRunFilesTest
{
    /**
     * Clears the ProjectDirectories singleton so another test builds it from its own context.
     */
    @After
    public void forgetDirectories() { ProjectDirectories.instance = null; }

    @Test
    public void firstRunCopyGivesTheDefaultSoundFontsAndStylesThatProjectCodecReads() throws IOException
    {
        // The copy loop of the first run: every asset under files/ into the files directory.
        Context context = RuntimeEnvironment.getApplication();
        AssetFileHelper helper = new AssetFileHelper(context);
        String base = context.getFilesDir().getAbsolutePath();
        // listAssets gives paths relative to files/, so one name serves as both asset path and
        // target path; copyStream reports success as a boolean.
        for (String name : helper.listAssets(context, "files", "", null)) {
            assertTrue(name, helper.copyStream(new File(base + "/" + name), context.getAssets().open("files/" + name)));
        }

        // AudioEngine's default sound fonts and styles, in the folders of the instruments that use them.
        ProjectDirectories dirs = ProjectDirectories.getInstance(context);
        String[] fonts = {"000-Grand Piano.sf2", "026-GM Strum.sf2", "128-00-Standard.sf2", "032-AcousticBass.sf2", "098-Crystal.sf2"};
        for (int i = 0; i < fonts.length; i++) {
            // The folder string is joined to the name with no separator, so each soundFontDirs
            // entry must end with one; font i belongs in folder i.
            assertTrue(fonts[i], new File(dirs.soundFontDirs[i].toString() + fonts[i]).isFile());
        }
        String[] styles = {"Arpeggios st.pcs", "Block st.pcs", "Arpeggios sw.pcs", "Block sw.pcs"};
        // The first two instrument folders each get all four styles, and folder 5 holds the scale
        // style.
        for (int instrument = 0; instrument < 2; instrument++) {
            for (String style : styles) {
                assertReadable(dirs.styleDirs[instrument].toString() + style);
            }
        }
        assertReadable(dirs.styleDirs[5].toString() + "scales01.pcs");
    }

    /**
     * A style file counts as readable when loadStyle returns info with exactly one style of size
     * 4; the path is each message, so a failure names the file.
     */
    private static void assertReadable(String path)
    {
        StyleLibraryInfo info = StyleManager.loadStyle(path);
        assertNotNull(path, info);
        assertEquals(path, 1, info.count);
        // The one style is a 4/4 pattern.
        assertEquals(path, 4, info.styles[0].size);
    }
}
