package com.mivatia.pocketcomposer.widget.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import data.scale.ScaleState;
import ui.staff.StaffNote;

/** The staff places a scale's notes on lines from its root, and hides naturals. */
@RunWith(RobolectricTestRunner.class)
public class StaffScaleViewTest {

    @Test
    public void rootAndFifthLandOnTheirLinesWithoutNaturalSigns() {
        StaffScaleView view = new StaffScaleView(RuntimeEnvironment.getApplication(), null);
        ScaleState c = new ScaleState(); // pitch 2 = C natural

        // interval 0 (root) and interval 14 (perfect fifth), octave 4
        view.setNotes(c, 1 | 1 << 14, 4);

        assertEquals(2, view.noteLayout.notes.size);
        StaffNote[] notes = (StaffNote[]) view.noteLayout.notes.data;
        assertEquals(21, notes[0].note.line);   // C: letter 0 + 3 octaves of 7 lines
        assertEquals(25, notes[1].note.line);   // G: letter 4
        assertNull(notes[0].accidental.symbol);
        assertNull(notes[1].accidental.symbol);
    }
}
