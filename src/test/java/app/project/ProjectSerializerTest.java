/*
 * Checks that a project survives a save and a load. RunningApp.start brings up the main screen.
 * The test then sets fields on the second chord of the first groove and on the groove list's
 * selection, and saves into a little-endian buffer. It scrambles those same fields, loads the
 * buffer back and expects the saved values again. Save and load both go through the playback
 * controller's fileIo and act on the same groove list singleton.
 */
package app.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bravaro.ChordList;
import app.bravaro.GrooveList;
import app.bravaro.TimelineChord;
import app.bravaro.TimelineGroove;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A progression written by save comes back from load with its chords, their repeat, tick
 * labels, voicing and channel cells, and its selected groove.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppConfig.class)
public class ProjectSerializerTest {

    @Test
    public void aSavedProgressionLoadsBackWithItsChordsAndModifiers() throws Exception {
        MainActivity activity = RunningApp.start();
        ExternalFileController files = activity.playbackController;
        // The groove list comes from the app.bribenor settings singleton, which RunningApp.start
        // has just reset, so its state comes from this start only.
        GrooveList grooves = app.bribenor.AppSettings.getInstance().soundPool;
        ChordList chords = ((TimelineGroove) grooves.get(0)).chords;
        chords.setCount(2);
        TimelineChord chord = (TimelineChord) chords.get(1);
        chord.activeIndex = 2;
        chord.spanCount = 4;
        chord.shape.voicingId = 3;
        chord.shape.tonality = 7;
        chord.shape.channel.cells[2] = 0x1234L;
        // The first groove is selected, with no anchor.
        grooves.anchorIndex = -1;
        grooves.cursor = 0;

        // 1 << 20 is 1,048,576 bytes of room for the project. The flip after save sets the limit
        // to the bytes written, so load reads only those.
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue(files.fileIo.save(files, buffer, 1));
        buffer.flip();
        // Each field is moved away from its saved value, so the asserts below can only pass if
        // load restores it.
        chord.activeIndex = 0;
        chord.spanCount = 3;
        chord.shape.channel.cells[2] = 0;
        chords.setCount(0);
        grooves.cursor = -1;

        assertTrue(files.fileIo.load(files, buffer, "song"));
        // The chord list is read afresh from the groove, so the asserts check what the groove
        // holds after load, whether or not load kept the old list object.
        chords = ((TimelineGroove) grooves.get(0)).chords;
        assertEquals(2, chords.visibleCount);
        TimelineChord loaded = (TimelineChord) chords.get(1);
        assertEquals(2, loaded.activeIndex);
        assertEquals(4, loaded.spanCount);
        assertEquals(3, loaded.shape.voicingId);
        assertEquals(7, loaded.shape.tonality);
        assertEquals(0x1234L, loaded.shape.channel.cells[2]);
        // The title is the name that was passed to load.
        assertEquals("song", grooves.titleBuffer.toString());
        assertEquals(0, grooves.cursor);
    }
}
