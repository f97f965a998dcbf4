package app.chart;

/**
 * The limits ChordVoicer keeps to when it builds charts: the fret range, the range of the bass
 * fret, the fret span and finger count, and which kinds of chart it allows.
 */
public class VoicingOptions {
    public int minFret = 0;
    public int maxFret = 12;
    public int lowestFret = 0;
    public int highestFret = 12;
    public int maxSpan = 4;
    public int maxFingers = 4;
    /** Barre (capo finger) charts are allowed; capoLimit keeps the barre to the first finger. */
    public boolean isCapoEnabled = true;
    public boolean capoLimit = false;
    public boolean allowOpenChord = true;
    /** Only open charts. */
    public boolean restrictSpan = false;
    public boolean allowMuteBelow = false;
    public boolean allowMuteBetween = false;
}
