package app.audiopanel;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivatia.pocketcomposer.audio.AbsTrack;

/** A sequencer track (track kind 0, or 2 for drums) that plays the panel's pattern styles. */
public class PatternTrack extends AbsTrack {

    public PatternTrack(Context context, SharedPreferences store, String[] defaultStyle,
            long defaultSettings, int prefTkIndex, int activeTkIndex) {
        super(context, store, defaultStyle, defaultSettings, prefTkIndex, activeTkIndex);
    }
}
