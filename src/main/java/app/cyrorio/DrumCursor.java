/*
 * A track/pitch cursor where -1 means unset; copyFrom copies only track and pitch, and matches is
 * false whenever this cursor is unset.
 */
package app.cyrorio;

public class DrumCursor {

    public int track;
    public int pitch;
    public float scale;
    public StyleChild child;
    public int index;

    public DrumCursor() {
        track = -1;
        pitch = -1;
        scale = 0f;
        index = 0;
    }

    public void copyFrom(DrumCursor cursor) {
        track = cursor.track;
        pitch = cursor.pitch;
    }

    public void reset() {
        track = -1;
        pitch = -1;
    }

    public boolean matches(DrumCursor rhs) {
        return (track > -1 && pitch > -1) && (track == rhs.track && pitch == rhs.pitch);
    }
}
