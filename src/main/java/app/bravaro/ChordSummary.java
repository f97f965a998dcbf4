package app.bravaro;

/**
 * The values of the selected progression chords, one per modifier tab; -1 where the selected
 * chords differ.
 */
public class ChordSummary {
    public int rootOffset, octave, voicing, inversion, duration, firstNote, secondNote, velocity;
    public int accent, muted, spanCount, activeIndex;
    public int startOffset, tickIndex, signature, fill, timeModifier;
    public int library, style, repeat;

    public void reset() {
        rootOffset = octave = voicing = inversion = duration = firstNote = secondNote = velocity = -1;
        accent = muted = spanCount = activeIndex = -1;
        startOffset = tickIndex = signature = fill = timeModifier = -1;
        library = style = repeat = -1;
    }
}
