package app.project;

import text.buffer.TextBuffer;

/**
 * A single instance, created by the first ExternalFileController, is shared by every controller;
 * reset() clears the cache and all three flags together.
 */
public class SharedState {

    public static SharedState instance;

    public TextBuffer cache;
    public boolean pending;
    public boolean running;
    public boolean stopped;

    public SharedState() {
        cache = new TextBuffer(16);
        pending = false;
        running = false;
        stopped = false;
    }
}
