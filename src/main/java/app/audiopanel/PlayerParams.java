package app.audiopanel;

import app.chart2.ChartSettings;
import app.chord.Chord;
import com.mivatia.pocketcomposer.activity.main.MainPanelController;
import com.mivatia.pocketcomposer.audio.AudioEngine;

/**
 * What AudioEngine.playSequence hands to nPlaySequence: the notes (songHandle), the style cell
 * (styleHandle), the library or base note (sequenceHandle), the channel mode, the bar range and
 * the repeat count. Mode 2 keeps the sync listener its caller has just set.
 */
public class PlayerParams {
    public long songHandle, styleHandle, sequenceHandle;
    public int mode, startBar, endBar, repeatCount;

    /** A scale or chord as a note mask, played from step for beats beats. */
    public void configure(MainPanelController panel, long notes, int step, int beats) {
        songHandle = notes;
        styleHandle = AudioEngine.styleId;
        sequenceHandle = AudioEngine.libraryId;
        mode = 2;
        startBar = step;
        endBar = beats;
        repeatCount = 0;
    }

    /** A scale given by its interval names ("1 2 b3 4 5 b6 b7"), from root, at level. */
    public void set(MainPanelController panel, CharSequence intervals, int root, int level) {
        configure(panel, intervalMask(intervals), root, level);
    }

    /** The stringed instrument's current chord, strummed as the chart settings say. */
    public void configure(ChartSettings settings, Chord chord) {
        songHandle = chord.voicingCode;
        styleHandle = AudioEngine.styleId;
        sequenceHandle = chord.octave;
        mode = 8;
        startBar = settings.strumStyle;
        endBar = settings.strumSpeed;
        repeatCount = 0;
    }

    /** Semitone bits of interval names: degree 1..13 with any b or # before it. */
    public static long intervalMask(CharSequence intervals) {
        final int[] semitones = {0, 2, 4, 5, 7, 9, 11};
        long mask = 0;
        int shift = 0, degree = 0;
        for (int i = 0, n = intervals.length(); i <= n; i++) {
            char c = i < n ? intervals.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                degree = degree * 10 + (c - '0');
            } else if (c == 'b') {
                shift--;
            } else if (c == '#') {
                shift++;
            } else {
                if (degree > 0) {
                    int s = semitones[(degree - 1) % 7] + 12 * ((degree - 1) / 7) + shift;
                    mask |= 1L << (((s % 12) + 12) % 12);
                }
                shift = 0;
                degree = 0;
            }
        }
        return mask;
    }
}
