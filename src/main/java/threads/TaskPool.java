/*
 * Runs a fixed pool of worker threads that take Tasks from one shared queue, run execute off the
 * main thread, and can post the task to a main-looper Handler afterwards. Submitters and workers
 * both use the queue object's monitor: submit adds under it and wakes one waiting worker, and a
 * worker waits on it while the queue is empty. Exceptions thrown by execute are printed and the
 * worker moves on to the next task.
 */
package threads;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TaskPool
{
    public final int threadCount;
    public final ConcurrentLinkedQueue<Task> queue;
    public final PoolWorker[] workers;
    /**
     * Checked only at the top of each worker loop, so a worker already waiting on an empty queue
     * does not see it change.
     */
    public boolean running;

    public final Handler handler;

    public class PoolWorker extends Thread
    {
        @Override
        public void run()
        {
            Task task;

            while(running)
            {
                synchronized(queue)
                {
                    while (queue.isEmpty())
                    {
                        try
                        {
                            queue.wait();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    task = queue.poll();
                }

                if (task == null) continue;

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
            }
        }
    }

    public TaskPool(int threads)
    {
        this.threadCount = threads;
        this.queue = new ConcurrentLinkedQueue<Task>();
        this.workers = new PoolWorker[threadCount];
        this.running = true;

        this.handler = new Handler(Looper.getMainLooper());

        for(int i = 0; i < threadCount; i++)
        {
            workers[i] = new PoolWorker();
            workers[i].start();
        }
    }

    public void submit(Task task)
    {
        synchronized(queue)
        {
            // postOnComplete is forced off, so a task reused after submitOrPost with true is not
            // posted again.
            task.postOnComplete = false;
            queue.offer(task);
            queue.notify();
        }
    }

    public void submitOrPost(Task task, boolean postOnComplete)
    {
        synchronized(queue)
        {
            task.postOnComplete = postOnComplete;
            queue.offer(task);
            // notify wakes just one waiting worker, matching the single task just added.
            queue.notify();
        }
    }
}
