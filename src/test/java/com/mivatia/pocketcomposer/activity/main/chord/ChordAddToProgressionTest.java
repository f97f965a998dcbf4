/*
 * Opens the chord screen, waits until both its generated chord list and the progression line are
 * ready, then taps the add-chords button and checks that the line grew by exactly the generated
 * count. Each added chord is compared with its source by position: appended after the existing
 * ones, unselected, with the same interval code, a note text, and a roman label ending in the
 * source's symbol and omission. The insert must also add one step to the undo history.
 */
package com.mivatia.pocketcomposer.activity.main.chord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bravaro.ChordList;
import app.bravaro.TimelineChord;
import app.bribenor.BribeNorController;

/** The chords generated for a harmonic function are copied into the progression line. */
@RunWith(RobolectricTestRunner.class)
public class ChordAddToProgressionTest
{
    @Test
    public void addChordsCopiesTheGeneratedChordsSelectedIntoTheProgressionLine() throws Exception
    {
        MainActivity main = RunningApp.start();
        // Navigates by destination id directly instead of through the menu.
        main.navController.navigate(R.id.action_chord);
        RunningApp.idle();
        ChordFragment fragment = (ChordFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        BribeNorController controller = main.screenState;
        // The chord list and the line's view are not ready right after navigating; the null checks
        // keep the condition from throwing while they load.
        RunningApp.idleUntil(() -> fragment.bribeNor != null && fragment.bribeNor.getList().visibleCount > 0
                && controller.isReady && controller.progressionViewRef != null && controller.progressionViewRef.get() != null);

        BribeNorLayoutView layoutView = controller.progressionViewRef.get();
        BribeNorView timeline = layoutView.timelineView;
        ChordList generated = fragment.bribeNor.getList();
        // Counts taken before the tap are the base for the expected results: with 2 chords already
        // there and 4 generated, the line must hold 6, the new ones at positions 2 to 5.
        int before = timeline.beatMapper.visibleCount;
        // The end of the undo history before the insert, which must grow by one.
        int historyEnd = controller.state.history.end;

        fragment.rootView.findViewById(R.id.harmony_function_add_chords).performClick();
        RunningApp.idle();

        ChordList chords = timeline.beatMapper;
        assertEquals(before + generated.visibleCount, chords.visibleCount);
        // The added chords are left unselected, in generated order, each with its name and function label.
        assertEquals(0, chords.selectedCount);
        for (int i = 0; i < generated.visibleCount; i++) {
            TimelineChord source = (TimelineChord) generated.elements[i];
            TimelineChord added = (TimelineChord) chords.elements[before + i];
            assertEquals(0, added.flags & 2);
            assertEquals(before + i, added.position);
            assertEquals(source.shape.intervalCode, added.shape.intervalCode);
            assertTrue(added.noteText.length > 0);
            assertTrue(added.romanText.toString().endsWith(source.shape.symbol.toString() + source.shape.omission.toString()));
        }
        // The state before the insert went into the undo history.
        assertEquals(historyEnd + 1, controller.state.history.end);
    }
}
