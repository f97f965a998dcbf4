package app.audiopanel;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.librarymanager.StyleManager;
import com.mivatia.pocketcomposer.audio.AbsTrack;

import app.project.CacheHolder;
import text.buffer.GrowableList;
import text.buffer.TextBuffer;

/**
 * A progression channel (track kind 1). Its function is the instrument index (15 = empty); each
 * function has a default sound font in TrackManager.soundFonts.
 */
public class InstrumentTrack extends AbsTrack {

    /** Engine handle of the track, passed to the MIDI export. */
    public long handle;
    /** Display name of the channel's function. */
    public final TextBuffer label = new TextBuffer(16);

    public InstrumentTrack(Context context, SharedPreferences store, String[] defaultStyle,
            long defaultSettings, int prefTkIndex, int activeTkIndex) {
        super(context, store, defaultStyle, defaultSettings, prefTkIndex, activeTkIndex);
    }

    /** Takes a whole packed settings value and sends it to the engine. */
    public void applySettings(long s) {
        settings = s;
        nSetTrackSettings(s, trackId);
        nSetTrackType(trackId, getInstrumentIndex() == 2 ? 1 : 0);
    }

    /**
     * Sets the channel's function (bits 33-37), loads that function's default sound font and
     * clears the styles, which the caller then picks again.
     */
    public void setChannelFunction(Context context, int function) {
        settings &= ~(31L << 33);
        settings |= ((long) function & 31) << 33;
        applySettings(settings);

        soundFont.reset();
        if (function != 15 && function < TrackManager.soundFonts.length && TrackManager.soundFonts[function] != null) {
            setSoundFont(context, TrackManager.soundFonts[function].toString());
        }

        if (styles != null) {
            for (int i = 0; i < styles.length; i++) {
                styles[i] = null;
            }
        }
    }

    /** Loads the style file at path into slot; an empty path leaves the slot empty. */
    public void setStyle(String path, int slot) {
        styles[slot] = path.isEmpty() ? null : StyleManager.loadStyle(path);
        if (styles[slot] != null) {
            StyleManager.nLoadLibrary(path, getTrackKind(), getStyleIndex(), slot);
        }
    }

    /**
     * After a project load set the settings and soundFont: loads that sound font into the engine
     * and empties the styles, which setStyle fills next.
     */
    public void reload(MainActivity activity, GrowableList<CacheHolder> loaded) {
        if (!soundFont.isEmpty()) {
            setSoundFont(activity, soundFont.toString());
        }
        if (styles != null) {
            for (int i = 0; i < styles.length; i++) {
                styles[i] = null;
            }
        }
    }
}
