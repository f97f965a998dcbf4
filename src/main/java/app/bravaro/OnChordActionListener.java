/*
 * A callback for a chosen chord, giving its root note, octave-up flag and mute flag.
 */
package app.bravaro;

public interface OnChordActionListener {

    void onChordSelected(TimelineChord chord, int rootNote, boolean isOctaveUp, boolean isMute);

}
