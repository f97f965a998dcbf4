/*
 * Loads the harmony library's styles from one bracketed text string under the preference key
 * har_par_p, and saves them back to it. load reads the saved string, or a built-in default when
 * none exists, into the library's existing HarmonyStyle elements. saveTo writes the same layout
 * back, so the two methods must change together. The layout is a count and a cursor, then per
 * style a name, a signed long and a layer marker. When the marker is 1, three layer records
 * follow, each 0 for an enabled layer or 1 followed by a name and three ints.
 */
package app.harmony;

import android.content.SharedPreferences;
import android.content.res.Resources;

import app.model.ObjectPairHolder;

import app.main.PreferenceItem;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import data.scale.ScaleState;
import data.scale.ScaleTables;
import text.buffer.BracketedTextBuffer;
import text.buffer.GrowableList;
import text.buffer.TextBuffer;

public class ScaleStore extends PreferenceItem {

    public static ScaleStore instance;
    public HarmonyLibrary library;
    public GrowableList<ScaleOption> scaleList;
    public ObjectPairHolder cache;
    public TextBuffer tonalityName;
    public long version = 1L;
    /** Set to 0 when the palette opens the tonality picker. */
    public int selected;

    public ScaleStore(MainActivity context) {
        Resources resources = context.getResources();
        tonalityName = new TextBuffer(resources.getString(R.string.scale_tonality));
        cache = new ObjectPairHolder(6);
        scaleList = new GrowableList<>(12);
        // The 12 passed here equals the style count at the head of both default strings.
        library = new HarmonyLibrary(context, 12);
    }

    /**
     * Fills the library in place. Each visible element is cast to HarmonyStyle and written into,
     * so those objects must already exist.
     */
    public void load(SharedPreferences sharedPrefs) {
        final String s;
        // A missing key means nothing has been saved yet.
        s = sharedPrefs.getString("har_par_p", null);
        int count;
        FilterSettings filterSettings;

        final String defaultString;

        if (s == null) {
            // Language 1 gets its own labels; both strings share the same records and numbers.
            if (AppConfig.getInstance().getLanguage() == 1) {
                defaultString = "<12><0><Escala><2450090069983231992><0><Escala (Todos)><3607462398162632696><0><Negativa><3603011574591127320><0><Paralela><3603011574592175880><0><Paralela 7><3603011574592175888><0><Dom Sec><2450090069987426296><0><Dom Sec 9><2522147664025354232><0><Sus Trit><2450090069988474872><0><Sus Trit 9><2522147664026402808><0><Tono Sen Sec><2450090069989523448><0><Paleta Mayor><3603011574593224456><1><1><Mayor><0><21251345><7><1><Armónica Mayor><0><21054737><7><1><Mayor Melódica><0><17909009><7><Paleta Menor><3603011574593224456><1><1><Menor Natural><0><17908817><7><1><Menor Armónica><0><21054545><7><1><Menor Melódica><0><21251153><7>";
            } else {
                // Twelve styles with cursor 0. The first ten have no layers, and the last two each
                // carry three disabled, named layers.
                defaultString = "<12><0><Scale><2450090069983231992><0><Scale (All)><3607462398162632696><0><Negative><3603011574591127320><0><Parallels><3603011574592175880><0><Parallels 7><3603011574592175888><0><Dom Sec><2450090069987426296><0><Dom Sec 9><2522147664025354232><0><Subs Trit><2450090069988474872><0><Subs Trit 9><2522147664026402808><0><Sec Lead Tone><2450090069989523448><0><Mayor Palette><3603011574593224456><1><1><Major><0><21251345><7><1><Harmonic Major><0><21054737><7><1><Melodic Major><0><17909009><7><Minor Palette><3603011574593224456><1><1><Natural Minor><0><17908817><7><1><Harmonic Minor><0><21054545><7><1><Melodic Minor><0><21251153><7>";
            }
        } else defaultString = s;

        final BracketedTextBuffer reader = new BracketedTextBuffer(2000);
        reader.appendRange(defaultString, 0, defaultString.length());
        // Count and cursor come first. The loop then walks visibleCount styles, so every field of
        // every record must be read, or all later records shift.
        library.setCount(reader.parseInt());
        library.cursor = reader.parseInt();

        for (int i = 0; i < library.visibleCount; i++) {
            final HarmonyStyle scoreSet = (HarmonyStyle) library.elements[i];
            reader.readBracketed(scoreSet.name);
            // The second field is read as raw text and parsed below as a 64-bit value.
            reader.readBracketed(reader.bracketed);
            // Signed decimal parse of the bracketed text; malformed or overflowing text gives 0
            TextBuffer digits = reader.bracketed;
            int length = digits.length;
            long parsed;
            parse:
            {
                invalid:
                {
                    if (length > 0) {
                        char first = digits.chars[0];
                        // Digits accumulate as a negative number, as Long.parseLong does, so the
                        // range down to Long.MIN_VALUE fits. limit is the most negative result
                        // allowed for the sign.
                        long limit = -Long.MAX_VALUE;
                        boolean negative;
                        int pos;
                        // Among characters below '0', only '+' and '-' are accepted. Other
                        // non-digits fail later in Character.digit, which also accepts non-ASCII
                        // decimal digits.
                        if (first < '0') {
                            if (first == '-') {
                                limit = Long.MIN_VALUE;
                                negative = true;
                            } else {
                                if (first != '+') {
                                    break invalid;
                                }
                                negative = false;
                            }
                            // A lone sign has no digits and counts as malformed.
                            if (length == 1) {
                                break invalid;
                            }
                            pos = 1;
                        } else {
                            negative = false;
                            pos = 0;
                        }
                        // If parsed is already below limit / 10, multiplying by 10 would overflow.
                        long multiplyLimit = limit / 10L;
                        parsed = 0L;
                        while (true) {
                            if (pos >= length) {
                                if (!negative) {
                                    // Positive values were built negated, so the sign flips at the
                                    // end. For example "12" builds -12 and becomes 12, while "-12"
                                    // builds -1, then -12, and stays negative.
                                    parsed = -parsed;
                                }
                                break parse;
                            }
                            int digit = Character.digit(digits.chars[pos++], 10);
                            // A plain break leaves the loop and falls through to the zeroing
                            // below; only break parse skips it.
                            if (digit < 0 || parsed < multiplyLimit) {
                                break;
                            }
                            long scaled = parsed * 10L;
                            // Ensures that subtracting the digit cannot go below limit.
                            if (scaled < limit + digit) {
                                break;
                            }
                            parsed = scaled - digit;
                        }
                    }
                }
                // Reached for empty text, a lone or unknown sign, a non-digit character, or
                // overflow.
                parsed = 0L;
            }
            scoreSet.flags2 = parsed;
            int val;
            // A marker above 0 means layer records follow. With 0, the style keeps whatever layers
            // and secondary selection it already had.
            if (reader.parseInt() > 0) {
                if (scoreSet.layers == null) {
                    // Three layers are created the first time they are needed; the enabled values
                    // set here are replaced by the records read below.
                    scoreSet.layers = new FilterSettings[3];
                    for (val = 0; val < 3; val++) {
                        scoreSet.layers[val] = new FilterSettings();
                        scoreSet.layers[val].enabled = true;
                    }
                } else {
                    for (val = 0; val < 3; val++) {
                        scoreSet.layers[val].enabled = true;
                    }
                }
                // Clears the secondary selection whenever layer records are loaded.
                scoreSet.secondary.selectedId = 0;
                scoreSet.secondary.selectedPosition = -1;
                for (count = 0; count < 3; count++) {
                    filterSettings = scoreSet.layers[count];
                    val = reader.parseInt();
                    // Code 0 means enabled, with no further fields. Any other code means disabled
                    // and is followed by a name, step, key mask and a third int.
                    filterSettings.enabled = (val == 0);
                    if (!filterSettings.enabled) {
                        reader.readBracketed(filterSettings.name);
                        ScaleState harm2state = filterSettings.filterParams;
                        harm2state.setStep(reader.parseInt());
                        harm2state.keyMask = reader.parseInt();
                        harm2state.unusedValue = reader.parseInt();
                        // Once the three values are stored, the state is passed to
                        // ScaleTables.updateFromKey and then to loadIntervals.
                        ScaleTables.updateFromKey(harm2state);
                        ScaleTables.loadIntervals(harm2state);
                    }
                }
            }
        }
    }

    @Override
    public void saveTo(SharedPreferences.Editor editor) {
        final BracketedTextBuffer writer = new BracketedTextBuffer(2000);
        writer.appendBracketedText(Integer.toString(library.visibleCount));
        writer.appendBracketedText(Integer.toString(library.cursor));
        for (int i = 0; i < library.visibleCount; i++) {
            final HarmonyStyle scoreSet = (HarmonyStyle) library.elements[i];
            writer.appendBracketed(scoreSet.name);
            // Written with Long.toString so the parser in load reads back the same value, sign
            // included.
            writer.appendBracketedText(Long.toString(scoreSet.flags2));
            if (scoreSet.layers == null) {
                writer.appendBracketedText("0");
            } else {
                writer.appendBracketedText("1");
                for (int n = 0; n < 3; n++) {
                    FilterSettings layer = scoreSet.layers[n];
                    // An enabled layer needs only the 0 code; a disabled one also stores its name
                    // and scale values.
                    if (layer.enabled) {
                        writer.appendBracketedText("0");
                    } else {
                        writer.appendBracketedText("1");
                        writer.appendBracketed(layer.name);
                        ScaleState scaleState = layer.filterParams;
                        writer.appendBracketedText(Integer.toString(scaleState.step));
                        writer.appendBracketedText(Integer.toString(scaleState.keyMask));
                        writer.appendBracketedText(Integer.toString(scaleState.unusedValue));
                    }
                }
            }
        }
        // Replaces the whole stored string; nothing is persisted until the editor is applied or
        // committed.
        editor.putString("har_par_p", writer.toString());
    }
}
