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
    /** A project has been loaded; ProjectSerializer sets it with changed. */
    public boolean loaded;
    /** The project holds a progression (set by a load or a new project). */
    public boolean changed;
    /** The loaded project carries its own tuning. */
    public boolean customTuning;

    public SharedState() {
        cache = new TextBuffer(16);
        pending = false;
        running = false;
        stopped = false;
    }
}
