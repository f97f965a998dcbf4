package app.audiopanel;

import com.mivatia.pocketcomposer.audio.AbsTrack;

import text.buffer.TextBuffer;

/**
 * The engine's tracks: five progression channels and four sequencer tracks, with the channels'
 * mute and solo bits.
 */
public class TrackManager {

    /** Names of the channel functions (R.array.channel_function_equivalent_names). */
    public static String[] functionNames;
    /** Default sound font of each function, saved as "tm_soundF_def". */
    public static final TextBuffer[] soundFonts = new TextBuffer[6];

    public final InstrumentTrack[] instrumentTracks = new InstrumentTrack[5];
    public final PatternTrack[] patternTracks = new PatternTrack[4];

    /** One bit per channel. */
    public int muteMask, soloMask;
    /** Engine handle of the channel player; the engine has handed out none. */
    public long handle;

    public boolean isMuted(int channel) {
        return (muteMask & (1 << channel)) != 0;
    }

    public boolean isSolo(int channel) {
        return (soloMask & (1 << channel)) != 0;
    }

    public void toggleMute(int channel) {
        muteMask ^= 1 << channel;
    }

    public void toggleSolo(int channel) {
        soloMask ^= 1 << channel;
    }

    /** The first long of a progression: mute bits low, solo bits high. */
    public long packState() {
        return (muteMask & 0xFFFFFFFFL) | ((long) soloMask << 32);
    }

    public long getHandle() {
        return handle;
    }

    /** Sends every channel's settings to the engine again. */
    public void notifyChanged() {
        for (InstrumentTrack track : instrumentTracks) {
            if (track != null) {
                track.applySettings(track.settings);
            }
        }
    }

    /** Unmutes and unsolos every channel. */
    public void reset() {
        muteMask = 0;
        soloMask = 0;
    }

    /** Every channel back to its first-run state: no function, no sound font, no styles. */
    public void resetTracks() {
        reset();
        for (int i = 0; i < instrumentTracks.length; i++) {
            InstrumentTrack track = instrumentTracks[i];
            if (track != null) {
                track.applySettings(AbsTrack.packSettings(100, 64, 0, 0, i, 15, 1, i));
                track.soundFont.reset();
                if (track.styles != null) {
                    for (int j = 0; j < track.styles.length; j++) {
                        track.styles[j] = null;
                    }
                }
            }
        }
    }
}
