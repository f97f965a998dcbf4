/*
 * Static scale tables and the operations on a ScaleState. setKey stores a key mask, and
 * updateFromKey turns it into per-semitone intervals and an activeMask. loadIntervals then walks
 * that activeMask to fill notes and the per-degree name buffers, from the database when
 * ComposerDatabase.instance exists and from ViewUtils.combineFlags otherwise. computeNoteTable
 * writes pitchTable from step, pitch and intervals, while rotate and remapBits transform 12-bit
 * pitch masks. These methods share the static state, pitchTable and text buffers, so each call
 * sees what earlier calls left behind.
 */
package data.scale;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;


import app.chord.ChordBuilder;
import app.chords.ChordNotes;
import app.composer.db.ComposerDatabase;
import app.main.AppSettings;
import app.music.Interval;
import app.music.IntervalTable;
import app.notes.NoteNames;
import app.ui.ViewUtils;
import text.buffer.TextBuffer;

public final class ScaleTables {
    public static final ScaleState state = new ScaleState();
    public static final int[] pitchTable = new int[12];
    public static final TextBuffer intervalCache = new TextBuffer(16);
    /**
     * Indexed by scale code and filled by ScaleIntervalLoader; 4096 slots cover every 12-bit mask.
     */
    public static final int[] scaleIntervals = new int[4096];
    public static final TextBuffer[] scaleCaches = new TextBuffer[12];

    static {
        // Each of the twelve degree slots gets its own buffer, which loadIntervals rewrites.
        for (int i = 0; i < scaleCaches.length; i++) {
            scaleCaches[i] = new TextBuffer(16);
        }
        Interval interval = new Interval();
    }

    public static void setStep(final int step) {
        final ScaleState scale = ScaleTables.state;
        scale.step = step;
        int rowIdx = ChordNotes.rowIndex;
        scale.pitch = ChordNotes.chordTable[rowIdx][step];
    }

    /**
     * Both branches start at degree 1, so notes[0] and scaleCaches[0] keep whatever they held
     * before.
     */
    public static void loadIntervals(final ScaleState scale) {
        ComposerDatabase db = ComposerDatabase.instance;
        if (db == null) {
            int intl = 1;
            int count = 2;
            // Doubling the mask into 24 bits lets a right shift by the degree re-root the scale on
            // that degree with wrap-around. For example, activeMask 0x009 (degrees 0 and 3) gives
            // upside 0x9009; shifting by 3 gives 0x1201, whose low 12 bits are 0x201 (bits 0 and
            // 9).
            int upside = scale.activeMask | scale.activeMask << 12;
            for (; intl < 12; ++intl) {
                scale.notes[intl] = 0;
                if ((scale.activeMask & 1 << intl) != 0) {
                    int intb = upside >> intl;
                    intb = ViewUtils.combineFlags(intb & 0xFFF);
                    scale.notes[intl] = intb;
                    TextBuffer buf = scaleCaches[intl];
                    // count starts at 2 and rises only for active degrees, so the n-th active
                    // degree after the root gets NoteNames.names[n+1].
                    buf.writeString(NoteNames.names[count], true);
                    ++count;
                }
            }
        } else {
            SQLiteDatabase conn = db.getWritableDatabase();
            int notel = 1;
            int count = 2;
            int upside = scale.activeMask | scale.activeMask << 12;
            for (; notel < 12; ++notel) {
                scale.notes[notel] = 0;
                if ((scale.activeMask & 1 << notel) == 0) continue;
                int intb = upside >> notel;
                int code = intb & 0xFFF;
                // language 0 reads the nameEN column. Any other value reads nameES.
                if (AppSettings.instance.language == 0) {
                    intervalCache.writeString("SELECT distinct interval_code, scale_name.nameEN " +
                            "FROM scale_name Where main_name = 1 and scale_code = ", true);
                } else {
                    intervalCache.writeString("SELECT distinct interval_code, scale_name.nameES " +
                            "FROM scale_name Where main_name = 1 and scale_code = ", true);
                }

                // NoteNames.format renders the rotated code into NoteNames.chars, which is
                // appended after the SQL prefix before the closing semicolon.
                NoteNames.format(code, true);
                TextBuffer buf = intervalCache;
                buf.writeChars(NoteNames.chars, 0, NoteNames.length, false);
                buf.writeString(";", false);

                Cursor cur = conn.rawQueryWithFactory(null, buf.toString(), null, null, null);
                // Only the first row is used when several rows match.
                if (cur.getCount() > 0) {
                    cur.moveToPosition(0);
                    scale.notes[notel] = cur.getInt(0);
                    TextBuffer ncache = scaleCaches[notel];
                    ncache.writeString(cur.getString(1), true);
                } else {
                    // An unregistered code is logged, then it falls back to the same combineFlags
                    // value and generic name as the no-database branch.
                    Class cls = ScaleTables.class;
                    String scope = cls.getCanonicalName();
                    String msg = "Attention! Database have not this code registered";
                    Log.d(scope, msg + code);

                    int combined = ViewUtils.combineFlags(code);
                    scale.notes[notel] = combined;
                    TextBuffer ncache = scaleCaches[notel];
                    String text = NoteNames.names[count];
                    ncache.writeString(text, true);
                }
                cur.close();
                ++count;
            }
        }
    }

    /**
     * Fills pitchTable starting at slot step and wrapping. Slot step gets pitch, and each later
     * slot with a positive interval gets fingeringIndex(pitch, interval). Every other slot takes
     * ChordNotes.blackKeys at that slot. For example, with step 10, idx 0 and 1 write slots 10 and
     * 11, and idx 2 writes slot 0.
     */
    public static void computeNoteTable(final ScaleState scale) {
        int[] table = pitchTable;
        int stepIdx = scale.step;
        table[stepIdx % 12] = scale.pitch;

        int idx = 0;
        for (; idx < 12; ++idx) {
            // For a step of 0..11, resetting to 0 gives the same result as wrapping modulo 12.
            if (stepIdx > 11) stepIdx = 0;
            if (idx == 0) {
                table[stepIdx] = scale.pitch;
            } else if (scale.intervals[idx] > 0) {
                int val = scale.pitch;
                int intl = scale.intervals[idx];
                table[stepIdx] = ChordNotes.fingeringIndex(val, intl);
            } else if (scale.intervals[idx] <= 0) {
                table[stepIdx] = ChordNotes.blackKeys[stepIdx];
            }

            ++stepIdx;
        }
    }

    /**
     * Rotates the 12-bit mask down by (src - key) mod 12, assuming src and key are in 0..11. Bits
     * below the offset are first lifted by 12 so they wrap to the top after the shift. For
     * example, value 0x5 (bits 0 and 2), src 2, key 0 gives offset 2 and acc 0x1004; shifting by 2
     * returns 0x401 (bits 0 and 10).
     */
    public static int rotate(final int value, final int src, final int key) {
        int offset = src;
        if (src < key) offset += 12;
        offset -= key;

        int idx = 0;
        int acc = 0;
        for (; idx < 12; ++idx) {
            int mask = 1 << idx;
            if ((value & mask) == 0) continue;
            if (idx < offset) {
                mask = 1 << idx + 12;
                acc |= mask;
            } else acc |= mask;
        }

        acc >>= offset;
        return acc;
    }

    /**
     * Sends each set bit idx of the low 12 bits of key to bit PITCH_OFFSETS[idx]. Two bits that
     * map to the same offset merge into one.
     */
    public static int remapBits(final int key) {
        int res = 0;
        int idx = 11;

        for (; idx >= 0; --idx) {
            int mask = 1 << idx;
            if ((mask & key) == 0) continue;
            mask = 1 << ChordBuilder.PITCH_OFFSETS[idx];
            res |= mask;
        }
        return res;
    }

    /**
     * Only the shared state is changed.
     */
    public static void setKey(final int key) {
        ScaleState s = state;
        s.keyMask = key;
        updateFromKey(s);
    }

    /**
     * Sets every note slot to the raw key mask and clears the intervals. Then, for each set bit of
     * the low 24 key bits, it stores the bit index at intervals[semitones] and sets that semitone
     * in activeMask. If two bits share a semitone count, the higher index wins because it is
     * written later. IntervalTable.intervals needs 24 entries with semitones in 0..11.
     */
    public static void updateFromKey(final ScaleState scale) {
        int i = 0;
        for (; i < 12; ++i) {
            scale.notes[i] = scale.keyMask;
            scale.intervals[i] = 0;
        }

        scale.activeMask = 0;
        i = 0;
        while (i < 24) {
            if ((scale.keyMask & 1 << i) != 0) {
                int idx = i;
                int val = IntervalTable.intervals[idx].semitones;
                scale.intervals[val] = idx;
                scale.activeMask |= 1 << val;
            }
            ++i;
        }
    }
}
