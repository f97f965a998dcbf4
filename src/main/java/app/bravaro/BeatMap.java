package app.bravaro;

/** Maps a beat position to a grid index: cells of step beats, floored, or rounded to the nearest. */
public class BeatMap {
    public final int step;
    public final boolean floor;

    public BeatMap(int step, boolean floor) {
        this.step = step;
        this.floor = floor;
    }

    public int indexAt(float beat) {
        float cells = beat / step;
        return floor ? (int) Math.floor(cells) : Math.round(cells);
    }
}
