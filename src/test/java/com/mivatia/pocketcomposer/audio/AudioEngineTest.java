/*
 * Checks, under Robolectric, that a chord started on the audio engine stops once the main looper
 * runs the posted sync notifier. It also checks that the notifier then reaches state 2 and hands
 * its pending pair to the listener. The notifier is a shared instance whose fields are set
 * directly before it is posted.
 */
package com.mivatia.pocketcomposer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest
{
    /**
     * Holds the last state and output the listener received; -1 in both marks that it was never
     * called.
     */
    private final int[] told = {-1, -1};
    private final AudioSyncNotifier.NotifyListener listener = (state, output) -> { told[0] = state; told[1] = output; };

    @Test
    public void aChordPlaysUntilTheNotifierSeesItEndAndGivesTheTargetItsPair()
    {
        // As the channel player does: the notifier waits for phase 4, then the chord goes to the engine.
        AudioSyncNotifier notifier = AudioSyncNotifier.getInstance();
        // The notifier holds the listener only weakly, so the listener field above is what keeps
        // it reachable during the run.
        notifier.target = new WeakReference<>(listener);
        notifier.pendingX = 3;
        notifier.pendingY = 2;
        notifier.phase = 4;
        notifier.state = 0;
        notifier.handler.post(notifier);
        AudioEngine.nPlayChordChannel(0x91L, 0L, 0x91L, 3L, 0L, 1L, 0L, 0L, 0L, 0L, 100, 50, 0, 0, 4);
        assertTrue(AudioEngine.nIsPlaying());

        // Runs the posted notifier, and anything it posts again, for up to one second of looper
        // time; the asserts below expect the chord to end within it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse(AudioEngine.nIsPlaying());
        assertEquals(2, notifier.state);
        // The listener receives pendingX as its state and pendingY as its output, so 3 and 2.
        assertEquals(3, told[0]);
        assertEquals(2, told[1]);
    }
}
