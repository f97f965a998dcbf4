/*
 * Represents one audio track whose settings are packed into a single long. The constructor reads
 * that long from SharedPreferences under the track's key and sends it to native code. It then
 * resolves and loads the track's sound font and its style libraries, taking them from preferences
 * or from defaults. Setters update the packed value, some also pushing it to the native track, and
 * saveSettings writes the long, the sound font name and the style paths back under the key for the
 * stored track number.
 */
package com.mivatia.pocketcomposer.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.audiopanel.TrackManager;
import text.buffer.TextBuffer;
import text.buffer.TrackingTextBuffer;
import app.io.ProjectDirectories;
import style.persist.StyleLibraryInfo;

import com.mivatia.pocketcomposer.activity.main.librarymanager.StyleManager;

/**
 * Abstracts common Track methods and attributes.
 * Native methods are called upon.
 */
public abstract class AbsTrack {
    /**
     * Native sound font id, -1 until a load returns. After that it holds the low 16 bits of the
     * result from nSetTrackSoundFont.
     */
    public int soundFontId = -1;
    public final int trackId;

    // Track settings are packed into a long value.
    // volume: bits 0-6
    // pan: bits 7-13
    // sound font bank: bits 14-20
    // sustain: bits 21-27
    // track number: bits 28-32
    // instrument index: bits 33-37
    // track kind: bits 38-42
    // style index: bits 43-47
    public long settings;

    /**
     * Six style slots, created only when the track kind is not 2. For kind 2 the array stays null.
     */
    public StyleLibraryInfo[] styles;

    /**
     * One key for each stored track number from 0 to 8. The same key with the _styles and _soundF
     * suffixes holds the style paths and the sound font name.
     */
    public static String[] PREFERENCE_KEYS = new String[9];

    static {
        PREFERENCE_KEYS[0] = "Tk0";
        PREFERENCE_KEYS[1] = "Tk1";
        PREFERENCE_KEYS[2] = "Tk2";
        PREFERENCE_KEYS[3] = "Tk3";
        PREFERENCE_KEYS[4] = "Tk4";
        PREFERENCE_KEYS[5] = "Tk5";
        PREFERENCE_KEYS[6] = "Tk6";
        PREFERENCE_KEYS[7] = "Tk7";
        PREFERENCE_KEYS[8] = "Tk8";
    }

    /**
     * File name of the sound font, which is appended to the instrument's sound font directory to
     * form the full path. It is empty when none is set.
     */
    public TextBuffer soundFont;

    /**
     * Utility method to get composite track settings value.
     */
    public static long packSettings(
            int volume, int pan, int sound_font_bank, int sustain, int track_number, int instrument, int track_type, int style_count) {
        // Each value is masked to its field width before shifting, so input out of range is cut
        // down instead of spilling into a neighbouring field. For example, volume 100 and pan 64
        // with all else 0 give 100 | 64 << 7 = 100 + 8192 = 8292.
        return (((long) volume) & 127)
                | ((((long) pan) & 127) << 7)
                | ((((long) sound_font_bank) & 127) << 14)
                | ((((long) sustain) & 127) << 21)
                | ((((long) track_number) & 31) << 28)
                | ((((long) instrument) & 31) << 33)
                | ((((long) track_type) & 31) << 38)
                | ((((long) style_count) & 31) << 43);
    }

    public int getInstrumentIndex() {
        return (int) ((settings >> 33) & 31);
    }

    public void applyVolume() {
        nSetTrackVolume(trackId, (int) (settings & 127));
    }

    /**
     * Unlike packSettings, values are OR-ed in unmasked, so each must fit its field: 0 to 127, or
     * 0 to 31 for the instrument. Otherwise it sets bits of the next field. Track number, kind and
     * style index are kept, and nothing is sent to native code.
     */
    public void setSettings(
            int volume, int pan, int sound_font_bank, int sustain, int instrument) {

        // clear and set volume
        settings &= ~127L;
        settings |= (long) volume;

        // clear and set pan
        settings &= ~(127L << 7);
        settings |= (((long) pan) << 7);

        // clear and set sound-font_bank
        settings &= ~(127L << 14);
        settings |= ((long) sound_font_bank) << 14;

        // clear and set sustain
        settings &= ~(127L << 21);
        settings |= ((long) sustain << 21);

        // clear and set instrument
        settings &= ~(31L << 33);
        settings |= ((long) instrument << 33);
    }

    /**
     * Replaces only bits 14 to 20. The bank is not masked and is not sent to native code.
     */
    public void setSoundFontBank(int bank) {
        settings &= ~(127L << 14);
        settings |= ((long) bank) << 14;
    }

    public void setSustain(int sustain) {
        settings &= ~(127L << 21);
        settings |= (long) sustain << 21;

        // Unlike setSettings, the new sustain is also pushed to the native track at once.
        nSetTrackSustain(trackId, sustain);
    }

    public int getTrackKind() {
        return (int) ((settings >> 38) & 31);
    }

    public int getStyleIndex() {
        return (int) ((settings >> 43) & 31);
    }

    /**
     * Loads and applies a selected soundFont
     */
    public void setSoundFont(Context context, CharSequence richFile) {

        // The file name is appended to the instrument's directory buffer, which is shared through
        // ProjectDirectories. The full path goes to native code with the current soundFontId, and
        // undo() is called once the path string has been taken. The result packs the font id in
        // its low 16 bits and the bank above them: 0x00030005 gives id 5 and bank 3. A null file
        // changes nothing.
        int instrument = getInstrumentIndex();

        ProjectDirectories dirs = ProjectDirectories.getInstance(context);
        if (richFile != null) {

            soundFont.writeSequence(richFile, true);
            dirs.soundFontDirs[instrument].writeBuffer(soundFont, false);

            int result = nSetTrackSoundFont(
                    dirs.soundFontDirs[instrument].toString(), trackId, soundFontId, true);

            soundFontId = result & 0xffff;
            setSoundFontBank((result >> 16) & 0xffff);

            dirs.soundFontDirs[instrument].undo();
        }
    }

    public void saveSettings(SharedPreferences.Editor edit) {

        // Track numbers 9 and up have no preference key, so nothing is written for them.
        int trackNumber = (int) ((settings >> 28) & 31);
        if (trackNumber >= 9) {
            return;
        }
        // Save previous track styles to read them on next startup.
        int trackKind = getTrackKind();
        if (trackKind != 2) {
            TextBuffer textBuffer = new TextBuffer(16);

            // The six slots are joined with commas, and an empty slot adds nothing. Paths a and c
            // in slots 0 and 2 give a,,c,,,, which the constructor splits back by position.
            for (int i = 0; i < 6; i++) {
                if (i > 0) {
                    textBuffer.writeString(",", false);
                }
                if (styles[i] != null) {
                    textBuffer.writeBuffer(styles[i].path, false);
                }
            }

            edit.putString(PREFERENCE_KEYS[trackNumber] + "_styles", textBuffer.toString());
        }

        // soundFont
        if (soundFont.isEmpty()) {
            edit.putString(PREFERENCE_KEYS[trackNumber] + "_soundF", null);
        } else {
            edit.putString(PREFERENCE_KEYS[trackNumber] + "_soundF", soundFont.toString());
        }

        edit.putLong(PREFERENCE_KEYS[trackNumber], settings);
    }

    /**
     * Loads track.
     * @param store - Holds track preferences
     * @param defaultStyle - Default styles for the current instrument index
     * @param prefTkIndex - Track position
     * @param defaultSettings - In case some of these won't be found
     * @param activeTkIndex - Track id passed to the native calls
     */
    public AbsTrack(
            Context context, SharedPreferences store, String[] defaultStyle,
            long defaultSettings, int prefTkIndex, int activeTkIndex) {

        // Settings are read first because instrument index, track number and kind all come from
        // them. A stored value takes precedence over defaultSettings.
        trackId = activeTkIndex;
        settings = store.getLong(PREFERENCE_KEYS[prefTkIndex], defaultSettings);

        nSetTrackSettings(settings, trackId);

        int instrumentValue = getInstrumentIndex();
        int trackNumber = (int) ((settings >> 28) & 31);

        // The native track type is 1 only for instrument index 2 and 0 for every other index.
        nSetTrackType(trackId, instrumentValue == 2 ? 1 : 0);

        ProjectDirectories dirs = ProjectDirectories.getInstance(context);

        // Instrument index 15 skips sound font loading and starts with an empty buffer. Any other
        // index reads the stored name, falls back to TrackManager's default for that instrument,
        // and loads the font when the name is not empty.
        if (instrumentValue != 15) {
            TextBuffer defSoundBuff = TrackManager.soundFonts[instrumentValue];
            soundFont = new TextBuffer(store.getString(
                    PREFERENCE_KEYS[prefTkIndex] + "_soundF",
                    defSoundBuff != null ?
                            defSoundBuff.toString() : null));
            if (!soundFont.isEmpty()) {

                TrackingTextBuffer soundDir = dirs.soundFontDirs[instrumentValue];
                soundDir.writeBuffer(soundFont, false);

                // Unlike setSoundFont, this call passes bank 0 and applySettings false.
                int result = nSetTrackSoundFont(soundDir.toString(), trackId, 0, false);
                soundFontId = result & 0xffff;
                setSoundFontBank((result >> 16) & 0xffff);
                soundDir.undo();
            }
        } else {
            soundFont = new TextBuffer(16);
        }

        // Create style buffer according to track kind-type.
        int trackKind = getTrackKind();
        if (trackKind != 2) {
            styles = new StyleLibraryInfo[6];

            // cleared ends up true only when no _styles value was stored at all. A stored empty
            // string still counts as found, so no defaults are applied for it.
            boolean cleared = false;
            String previousStyles = store.getString(
                    PREFERENCE_KEYS[prefTkIndex] + "_styles", null);

            if (previousStyles != null) {

                // String.split drops trailing empty fields, so a,,c,,, yields three entries. Empty
                // entries are skipped, and each remaining path loads into the slot of its
                // position.
                String[] styleList = previousStyles.split(",");
                for (int i = 0; i < styleList.length; i++) {

                    if (styleList[i].isEmpty()) {
                        continue;
                    }
                    styles[i] = StyleManager.loadStyle(styleList[i]);

                    if (styles[i] != null) {
                        // The native library is loaded only for a style that StyleManager could
                        // load.
                        StyleManager.nLoadLibrary(styleList[i], trackKind, trackNumber, i);

                    } else {
                        Log.d(AbsTrack.class.getClass().getCanonicalName(),
                                "library not found ?>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                    }
                }
            } else {
                cleared = true;
            }
            if (cleared) {
                // Defaults apply only to instruments other than 15. Each name is resolved against
                // the instrument's style directory and fills slots 0, 1, 2 and onward in order.
                if (instrumentValue != 15 && defaultStyle != null) {

                    // Use default style if nothing found on preferences.
                    for (int i = 0; i < defaultStyle.length; i++) {

                        TrackingTextBuffer styleDir = dirs.styleDirs[instrumentValue];
                        styleDir.writeString(defaultStyle[i], false);
                        String defaultPath = styleDir.toString();
                        styleDir.undo();

                        styles[i] = StyleManager.loadStyle(defaultPath);

                        if (styles[i] != null) {
                            StyleManager.nLoadLibrary(defaultPath, trackKind, trackNumber, i);

                        } else {
                            Log.d(AbsTrack.class.getClass().getCanonicalName(),
                                    "library not found ?>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                        }
                    }
                }
            }
        }
    }

    /**
     * Native entry points, each addressed by the trackId given at construction.
     */
    public native void nSetTrackVolume(int trackId, int value);
    public native void nSetTrackPan(int trackId, int value);
    public native void nSetTrackSustain(int trackId, int value);

    public native void nSetTrackType(int trackId, int value);
    public native int nSetTrackSoundFont(String path, int trackId, int bank, boolean applySettings);

    public native void nSetTrackSettings(long settings, int trackId);
    public native void nRemoveTrackSoundFont(int sound_font_id, int bank);
    public native void nResetLibrary(int trackId, int prefTkIndex);
}
