/*
 * Holds one TextBuffer, created with the argument 250.
 */
package app.composer.db;

import text.buffer.TextBuffer;

public class ImportBuffer {

    public TextBuffer text;

    public ImportBuffer() {
        text =new TextBuffer(250);
    }
}
