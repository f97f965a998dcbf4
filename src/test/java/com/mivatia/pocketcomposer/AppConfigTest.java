/*
 * Checks two behaviours of the AppConfig application object. Its task runner runs submitted tasks
 * off the main thread in submission order, then delivers each task's run to the main looper in
 * that same order. shouldShowHint answers from a global switch together with a per-hint bit in a
 * long mask.
 */
package com.mivatia.pocketcomposer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import threads.Task;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppConfig.class)
public class AppConfigTest
{
    @Test
    public void theTaskRunnerWorksOffTheMainThreadInQueueOrderAndPostsResultsBack() throws Exception
    {
        AppConfig config = AppConfig.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), config);
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        // The latch counts the two execute calls, so the test waits only until both worker halves
        // have finished, or at most five seconds.
        final CountDownLatch done = new CountDownLatch(2);
        final Thread main = Thread.currentThread();
        for (final String name : new String[] {"save", "load"}) {
            config.taskRunner.submitOrPost(new Task() {
                @Override public void execute(Task task) {
                    log.add(name + (Thread.currentThread() == main ? " on main" : " on worker"));
                    done.countDown();
                }
                @Override public void run() {
                    log.add(name + (Thread.currentThread() == main ? " posted to main" : " posted elsewhere"));
                }
            }, true);
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The short sleep gives the worker time to post the run callbacks after counting down.
        // Idling the main looper then runs those callbacks in the order they were queued.
        Thread.sleep(50);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("save on worker", "load on worker", "save posted to main", "load posted to main"), log);
    }

    @Test
    public void aHintShowsOnlyWhileHintsAreOnAndItsOwnBitIsClear()
    {
        AppConfig config = AppConfig.getInstance();
        config.hintsEnabled = true;
        // Only bit 62 is set, so hint 62 is hidden while 11 and 63 still show. Hint 63 checks that
        // the top bit of the long is read apart from its neighbour.
        config.disabledHints = 1L << 62;
        assertFalse(config.shouldShowHint(62));
        assertTrue(config.shouldShowHint(11));
        assertTrue(config.shouldShowHint(63));
        // With the switch off, even a hint whose bit is clear is hidden.
        config.hintsEnabled = false;
        assertFalse(config.shouldShowHint(11));
    }
}
