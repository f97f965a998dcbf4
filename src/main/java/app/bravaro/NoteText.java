/*
 * A text buffer that also carries an int index, which TimelineChord copies with the text.
 */
package app.bravaro;

import text.buffer.TextBuffer;

public class NoteText extends TextBuffer {

    public int index;

    public NoteText() {
        super(16);
    }

    public NoteText(String name) {
        super(name);
    }
}
