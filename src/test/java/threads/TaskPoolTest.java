/*
 * Runs three recording tasks on a TaskPool with one worker. execute logs "exec" and counts down a
 * latch, and run logs "post" when the main looper runs it. submitOrPost with true is expected to
 * post the task after executing it, and with false not to post it.
 */
package threads;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TaskPoolTest
{
    static class Recording extends Task
    {
        final List<String> log; final String name; final CountDownLatch done;
        Recording(List<String> log, String name, CountDownLatch done) { this.log = log; this.name = name; this.done = done; }
        @Override public void execute(Task task) { log.add("exec " + name); done.countDown(); }
        @Override public void run() { log.add("post " + name); }
    }

    @Test
    public void oneWorkerRunsTasksInOrderAndPostsOnlyWhenAsked() throws Exception
    {
        // Synchronized because both the worker thread and the test thread add to it.
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(3);
        TaskPool pool = new TaskPool(1);
        pool.submit(new Recording(log, "a", done));
        pool.submitOrPost(new Recording(log, "b", done), true);
        pool.submitOrPost(new Recording(log, "c", done), false);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The latch drops inside execute, before the pool can post b, so a short wait lets that
        // post reach the main looper queue.
        Thread.sleep(50);
        // Runs b's queued run() on the main thread.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The single worker keeps submission order, and only b is posted.
        assertEquals(List.of("exec a", "exec b", "exec c", "post b"), log);
    }
}
