package com.mivatia.pocketcomposer.activity.main.wheel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.scale.ScaleTables;

/**
 * The chord row under the wheel follows the wheel's inner function.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelAdapterTest {

    private static int[] codesFor(int mode) {
        ScaleTables.state.step = 0;
        ScaleTables.state.activeMask = 2741;
        WheelAdapter adapter = new WheelAdapter(null);
        adapter.selectedPart = 1;
        adapter.mode = mode;
        adapter.beatIndex = 0;
        adapter.refreshTask.execute(adapter.refreshTask);
        int[] codes = new int[adapter.items.size];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = ((WheelAdapter.WheelItem) adapter.items.elements[i]).position;
        }
        return codes;
    }

    @Test
    public void chordRowFollowsInnerFunction() {
        // Dominant functions list the major triad and the dominant seventh first.
        int[] dominant = codesFor(4);
        assertEquals(145, dominant[0]);
        assertEquals(1169, dominant[1]);
        // The seventh-shift function lists the diminished triad and seventh.
        int[] seventh = codesFor(7);
        assertEquals(73, seventh[0]);
        assertEquals(585, seventh[1]);
        // Variant 5 of function 13 lists the minor triad and minor seventh.
        WheelAdapter adapter = new WheelAdapter(null);
        adapter.selectedPart = 1;
        adapter.mode = 13;
        adapter.variant = 5;
        adapter.refreshTask.execute(adapter.refreshTask);
        assertEquals(137, ((WheelAdapter.WheelItem) adapter.items.elements[0]).position);
        assertEquals(1161, ((WheelAdapter.WheelItem) adapter.items.elements[1]).position);
    }
}
