/*
 * Holds a single public TextBuffer cache, created with capacity argument 16.
 */
package app.project;

import text.buffer.TextBuffer;

public class CacheHolder {
    public TextBuffer cache = new TextBuffer(16);
}
