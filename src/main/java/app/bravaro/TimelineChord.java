/*
 * A timeline item for one chord, with a note label, a roman label and a Chord shape, each
 * allocated by both constructors. copyFrom writes into those objects instead of swapping
 * references, so each instance keeps its own. Ordering uses orderBits alone.
 */
package app.bravaro;

import app.chord.Chord;

public class TimelineChord extends TimelineItem {

    public int extraFlags = 0;
    public NoteText noteText, romanText;
    public Chord shape;
    public int spanCount = 3;
    public boolean muted = false;
    public byte rootNote = -1, octave = 0;

    public void copyFrom(TimelineChord other) {
        position = other.position;
        prevPosition = other.prevPosition;
        endPosition = other.endPosition;
        orderBits = other.orderBits;

        activeIndex = other.activeIndex;
        extraFlags = other.extraFlags;
        flags = other.flags;
        spanCount = other.spanCount;

        // The index is copied separately, next to the text.
        noteText.copyFrom(other.noteText);
        noteText.index = other.noteText.index;

        romanText.copyFrom(other.romanText);
        romanText.index = other.romanText.index;

        shape.copyFrom(other.shape, true);
    }

    public TimelineChord() {
        noteText = new NoteText();
        romanText = new NoteText();
        shape = new Chord();
    }

    /**
     * Places the chord at endPosition with the given flags.
     */
    public TimelineChord(int endPosition, int flags) {
        position = endPosition;
        this.endPosition = endPosition;
        prevPosition = 0;
        this.flags = flags;

        noteText = new NoteText();
        romanText = new NoteText();
        shape = new Chord();
    }

    @Override
    public int compareTo(Object another) {
        int anotherOrder = ((TimelineChord) another).orderBits;
        // Integer.compare avoids the overflow that subtracting two large orderBits values could
        // cause.
        return Integer.compare(orderBits, anotherOrder);
    }

    public void setTexts(NoteText setNoteText, NoteText setRomanText) {
        // Each label copies its text and its index from the given NoteText.
        noteText.writeBuffer(setNoteText, true);
        noteText.index = setNoteText.index;

        romanText.writeBuffer(setRomanText, true);
        romanText.index = setRomanText.index;
    }

    @Override
    public String toString() {
        // Flag letters are RE for bit 0, AC for bit 1, SE for bit 2, DR for bit 3 and NC for bit
        // 4, printed in the order RE, SE, DR, AC, NC.
        return "TimelineChord{" +
                ", flags spec=" + ((flags & (1 << 0)) == (1 << 0) ? "RE " : "") + ((flags & (1 << 2)) == (1 << 2) ? "SE " : "") + ((flags & (1 << 3)) == (1 << 3) ? "DR " : "") + ((flags & (1 << 1)) == (1 << 1) ? "AC " : "") + ((flags & (1 << 4)) == (1 << 4) ? "NC " : "") +
                ", orderBits=" + orderBits +
                ", noteText=" + noteText +
                ", t=" + shape +
                '}';
    }
}
