/*
 * Base for queued background jobs: subclasses supply execute, and run for the main-thread
 * follow-up.
 */
package threads;

public abstract class Task implements Runnable
{
    public boolean postOnComplete;
    public int state;

    public Object payload;

    public Task()
    {
        postOnComplete = false;
    }

    public abstract void execute(Task task);
}
