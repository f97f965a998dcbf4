/*
 * Runs tasks one at a time on a dedicated thread that the constructor starts. The thread sleeps on
 * lock until current holds a task, then runs its execute outside the lock. If postOnComplete is
 * set, it posts the task to a main-looper Handler, which calls its run on the UI thread.
 */
package threads;

import android.os.Handler;
import android.os.Looper;

public class TaskLooper
{
    public final Object lock;

    public TaskLooper.DispatchThread dispatcher;

    public transient volatile Task current;

    public Handler handler;

    public class DispatchThread extends Thread
    {
        @Override
        public void run()
        {
            while(true)
            {
                Task task;

                synchronized(lock)
                {
                    // Resetting current makes the wait below block until a caller stores a new
                    // task in current and notifies lock while holding it.
                    current = null;

                    //1.) wait for a task

                    while (current == null)
                    {
                        try
                        {
                            lock.wait();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    task = TaskLooper.this.current;
                }

                try
                {
                    //2.) execute
                    task.execute(task);

                    //3.) post if it needs to
                    if (task.postOnComplete) handler.post(task);
                }
                catch(RuntimeException e)
                {
                    e.printStackTrace();
                }

                // empty block, only synchronizes on the lock
                synchronized(lock)
                {
                }
            }
        }
    }

    public TaskLooper()
    {
        this.lock = new Object();

        this.dispatcher = new DispatchThread();

        // Built on the main looper, so posted tasks run on the UI thread whichever thread creates
        // this looper.
        this.handler = new Handler(Looper.getMainLooper());

        this.dispatcher.start();
    }
}
