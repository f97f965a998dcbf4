/*
 * Static helpers that build a Bundle from key-value pairs, convert between space-separated note
 * names in a TextBuffer and integer pitches, check preconditions, and do small float math. A pitch
 * is an int whose value / 12 is the octave index and whose remainder is the semitone. Parsing
 * starts from 12 and formatting passes octave - 1 to NoteNames.format, so "C4" parses to 60 and 60
 * is formatted with NoteNames.format(4). Formatting takes names from the ChordNotes tables and
 * reads the shared NoteNames.chars and length right after each format call.
 */
package app.ui;

import android.graphics.Typeface;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Size;
import android.util.SizeF;

import android.util.Pair;
import app.chords.ChordNotes;
import app.notes.NoteNames;
import text.buffer.TextBuffer;

import java.io.Serializable;

public class NoteUtils {

    public static Typeface defaultTypeface;

    /**
     * Each pair's first must be a String, and the runtime type of the value picks the put method.
     * The order of the checks matters: Bundle is tested before Parcelable because a Bundle is
     * Parcelable, and primitive arrays are tested before the Object[] branch. Unsupported types
     * throw IllegalArgumentException naming the type and the key.
     */
    public static final Bundle toBundle(Pair... keyValuePairs) {
        Bundle bundle = new Bundle(keyValuePairs.length);
        for (Pair pair : keyValuePairs) {

            String key = (String)pair.first;
            Object value = pair.second;
            // A null value is stored as a null String under the key.
            if (value == null) {
                bundle.putString(key, null);
            }
            else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean)value);
            }
            else if (value instanceof Byte) {
                bundle.putByte(key, ((Number)value).byteValue());
            }
            else if (value instanceof Character) {
                bundle.putChar(key, (Character)value);
            }
            else if (value instanceof Double) {
                bundle.putDouble(key, ((Number)value).doubleValue());
            }
            else if (value instanceof Float) {
                bundle.putFloat(key, ((Number)value).floatValue());
            }
            else if (value instanceof Integer) {
                bundle.putInt(key, ((Number)value).intValue());
            }
            else if (value instanceof Long) {
                bundle.putLong(key, ((Number)value).longValue());
            }
            else if (value instanceof Short) {
                bundle.putShort(key, ((Number)value).shortValue());
            }
            else if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle)value);
            }
            else if (value instanceof CharSequence) {
                bundle.putCharSequence(key, (CharSequence)value);
            }
            else if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable)value);
            }
            else if (value instanceof boolean[]) {
                bundle.putBooleanArray(key, (boolean[])value);
            }
            else if (value instanceof byte[]) {
                bundle.putByteArray(key, (byte[])value);
            }
            else if (value instanceof char[]) {
                bundle.putCharArray(key, (char[])value);
            }
            else if (value instanceof double[]) {
                bundle.putDoubleArray(key, (double[])value);
            }
            else if (value instanceof float[]) {
                bundle.putFloatArray(key, (float[])value);
            }
            else if (value instanceof int[]) {
                bundle.putIntArray(key, (int[])value);
            }
            else if (value instanceof long[]) {
                bundle.putLongArray(key, (long[])value);
            }
            else if (value instanceof short[]) {
                bundle.putShortArray(key, (short[])value);
            }
            else {
                // For non-array objects, Serializable is checked before Binder, Size and SizeF, so
                // it wins when a value is more than one of these.
                if (!(value instanceof Object[])) {
                    if (value instanceof Serializable) {
                        bundle.putSerializable(key, (Serializable)value);
                    }
                    else if (value instanceof Binder) {
                        bundle.putBinder(key, (IBinder)value);
                    }
                    else if (value instanceof Size) {
                        bundle.putSize(key, (Size)value);
                    }
                    else if (value instanceof SizeF) {
                        bundle.putSizeF(key, (SizeF)value);
                    }
                    else {
                        String canonicalName = value.getClass().getCanonicalName();

                        throw new IllegalArgumentException("Illegal value type " + canonicalName + " for key \"" + key + "\"");
                    }
                    continue;
                }

                // Object arrays are dispatched on their component type. Any other array of
                // Serializable elements, e.g. Integer[], is stored whole with putSerializable.
                Class javaClass = value.getClass().getComponentType();
                if (javaClass == null) {
                    throw null;
                }
                if (Parcelable.class.isAssignableFrom(javaClass)) {
                    bundle.putParcelableArray(key, (Parcelable[])value);
                    continue;
                }
                if (String.class.isAssignableFrom(javaClass)) {
                    bundle.putStringArray(key, (String[])value);
                    continue;
                }
                if (CharSequence.class.isAssignableFrom(javaClass)) {
                    bundle.putCharSequenceArray(key, (CharSequence[])value);
                    continue;
                }
                if (Serializable.class.isAssignableFrom(javaClass)) {
                    bundle.putSerializable(key, (Serializable)value);
                    continue;
                }
                String canonicalName = javaClass.getCanonicalName();

                throw new IllegalArgumentException("Illegal value array type " + canonicalName + " for key \"" + key + "\"");
            }

        }

        return bundle;

    }

    /**
     * Splits the buffer on single spaces, parses each token with parsePitch and returns the count.
     * outNotes needs room for one more entry than there are spaces. An empty buffer, or the empty
     * token from a leading or doubled space, yields pitch 12.
     */
    public static int parseNotes(TextBuffer textBuffer, int[] outNotes) {
        int length = textBuffer.length;

        int noteIndex = 0;
        int start = 0;
        for (int i = 0; i < length; i++) {

            if (textBuffer.chars[i] == ' ') {
                outNotes[noteIndex] = parsePitch(textBuffer, start, i);
                start = i + 1;
                noteIndex += 1;
            }
        }
        // The last token has no trailing space, so it is parsed after the loop.
        outNotes[noteIndex] = parsePitch(textBuffer, start, length);

        return noteIndex + 1;
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into the text null.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static int checkNonNegative(int i) {
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        return i;
    }

    public static int checkNonNegative(int i, String str) {
        if (i < 0) {
            throw new IllegalArgumentException(str);
        }
        return i;
    }

    public static <T> T requireNonNull(T obj, Object errorMessage) {
        if (obj != null) {
            return obj;
        }
        throw new NullPointerException(String.valueOf(errorMessage));
    }

    public static void checkState(boolean expression, String str) {
        if (!expression) {
            throw new IllegalStateException(str);
        }
    }

    /**
     * Writes one note name per buffer, from the last index to the first, and allocates a new
     * TextBuffer(4) for any empty slot. Example: 61 gives octave 5 and semitone 1. The name comes
     * from ChordNotes.noteNames at index chordTable[rowIndex][1], followed by the characters from
     * NoteNames.format(4).
     */
    public static void fillNoteBuffers(int[] notes, TextBuffer[] outBuffers, int count) {
        for (int i = count - 1; i >= 0; i--) {
            if (outBuffers[i] == null) {
                outBuffers[i] = new TextBuffer(4);
            }
            TextBuffer textBuffer = outBuffers[i];

            int noteValue = notes[i];

            int octave = noteValue / 12;

            noteValue -= octave * 12;

            textBuffer.writeString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][noteValue]], true);

            // format fills the shared NoteNames.chars and length, so they must be copied before
            // the next format call.
            NoteNames.format(octave - 1, true);
            textBuffer.writeChars(NoteNames.chars, 0, NoteNames.length, false);

        }

    }


    /**
     * Rebuilds the buffer as note names joined by single spaces and stops early at the first 0
     * pitch, which acts as a terminator. Example: {60, 64, 0} with count 3 writes two names.
     */
    public static void writeNotes(TextBuffer buffer, int[] notes, int count) {
        buffer.reset();

        for (int i = 0; i < count; i++) {
            int value = notes[i];
            if (value == 0) {
                break;
            }

            int octave = value / 12;
            value -= octave * 12;

            buffer.writeString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][value]], false);

            NoteNames.format(octave - 1, true);
            buffer.writeChars(NoteNames.chars, 0, NoteNames.length, false);

            buffer.writeString(" ", false);
        }

        // Drops the space written after the last note.
        buffer.length -= 1;

    }

    /**
     * Math.hypot computes the length without intermediate overflow or underflow.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.hypot(dx, dy);
    }

    /**
     * Sums a pitch over the chars in [i, end), starting from 12. C, D and E add 0, 2 and 4; F and
     * G add 5 and 7; A and B add 9 and 11; a digit adds 12 times its value; # adds 1; any char
     * after G, such as b, subtracts 1. Example: Bb3 gives 12 + 11 - 1 + 36 = 58, and A4 gives 12 +
     * 9 + 48 = 69.
     */
    public static int parsePitch(TextBuffer textBuffer, int i, int end) {
        int pitch = 12;
        for (; i < end; i++) {
            int offset;
            if (textBuffer.chars[i] == '#') {
                pitch++;
                continue;
            }
            if (textBuffer.chars[i] <= '9') {
                offset = (textBuffer.chars[i] - '0') * 12;
            }
            else if (textBuffer.chars[i] <= 'B') {
                offset = 9 + (textBuffer.chars[i] - 'A') * 2;
            }
            else if (textBuffer.chars[i] <= 'E') {
                offset = (textBuffer.chars[i] - 'C') * 2;
            }
            else {
                if (textBuffer.chars[i] > 'G') {
                    pitch--;
                    continue;
                }
                offset = 5 + (textBuffer.chars[i] - 'F') * 2;
            }
            pitch += offset;
        }
        return pitch;

    }

    /**
     * The fraction is not clamped, so values outside 0-1 extrapolate. Example: lerp(10, 20, 0.25)
     * = 5 + 7.5 = 12.5.
     */
    public static float lerp(float start, float end, float fraction) {
        return end * fraction + start * (1 - fraction);
    }



}
