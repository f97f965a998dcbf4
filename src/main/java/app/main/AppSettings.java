/*
 * Settings object shared across the app. getInstance returns the static instance, which this
 * constructor doesn't assign, so it stays null until set elsewhere. Fields are public defaults
 * that callers read and write directly. The constructor fills beatSteps with a single 8, creates
 * the four color selection states and the tuning loader, and loads the info display names from
 * resources.
 */
package app.main;

import android.content.Context;

import com.mivatia.pcomposer.R;

import app.bravaro.PackedChordData;
import app.composer.db.TuningLoader;

public class AppSettings {
    public static AppSettings instance;
    public static AppSettings getInstance() {
        return instance;
    }

    public int transposeIndex = 0;
    public boolean showLabels = true;
    public boolean snapEnabled;
    public int beatSteps[];
    public boolean playbackLoop;
    public int bpm;
    public boolean showGrid;
    public int scrollPosition;
    public int gridColumns;
    public int zoomLevel;
    public boolean autoScroll = true;
    public boolean animate = true;
    public selection.SelectionState colorPrimary;
    public selection.SelectionState colorSecondary;
    public selection.SelectionState colorAccent;
    public selection.SelectionState colorBackground;
    public int volume = 10;
    public int inversionMode = 2;
    public int noteSize = 2;
    public boolean highlightChords = true;
    public String[] infoDisplayNames;
    /**
     * ChordSearchTask reads this once per search to choose between ChordCodec.enumerateChords and
     * addChord; SymbolDialog's switch writes it.
     */
    public boolean advancedSymbols;
    public int cursorX = 0;
    public int cursorY = 0;
    public int undoDepth = 0;
    public int redoDepth = 0;
    public boolean hapticFeedback = true;
    public boolean keepScreenOn = true;

    // dependent resource reference
    public TuningLoader symbolLibrary;

    // Main screen state, restored from preferences by MainActivity.onCreate and saved in onStop.
    public boolean firstLaunch = true;
    public boolean showChord = true;
    public boolean showScale = true;
    public boolean scaleRangeFull;
    public boolean identifyExtendedChords;
    public boolean allSymbols;
    public boolean sortScales;
    public boolean showTips;
    public boolean sectionsSwapped;
    public int octave = 4;
    public int chordInfoDisplay;
    public int scaleInfoDisplay;
    public int displayMode;
    public int interaction;
    public int section;
    public int instrument;
    public int navigationId;
    public int language;
    public int harmonyFunction;
    public int harmonySecondaryFunction;
    public int chainDisplay;
    public int chordType;
    public int chordQueryType;
    public int activeTab;
    /** Values that the info display list dialog disables; null disables none. */
    public int[] infoDisplayOptions;
    /** The wheel's scale; its id is the scale_name row kept as "scaleID". */
    public final app.scale.ScaleItem scale = new app.scale.ScaleItem();

    public AppSettings(Context context) {
        beatSteps = new int[1];
        beatSteps[0] = 8;
        colorPrimary = new selection.SelectionState();
        colorSecondary = new selection.SelectionState();
        colorAccent = new selection.SelectionState();
        colorBackground = new selection.SelectionState();

        new PackedChordData();

        // Needs a context with resources, so this object can't be built before one exists.
        infoDisplayNames = context.getResources().getStringArray(R.array.info_display_entries);

        symbolLibrary = new TuningLoader();
    }
}
