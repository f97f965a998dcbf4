package app.composer.db;

import java.util.ArrayList;

import app.main.AppSettings;
import text.buffer.TextBuffer;

/**
 * The scale list's filter: the search clause the search box builds, the filter panel's values and
 * the SQL that ScaleListAdapter.loadItems runs. configure completes query after its SELECT part
 * with the WHERE and ORDER BY clauses for one search category; the values go in args.
 */
public class FilterState {
    /** Columns the search clause is matched against, one per category (bit of kindMask). */
    private static final String[] SEARCH_COLUMNS_EN = {"scale_name.nameEN", "scale_name.intervalsEN",
            "scale_name.formula", "scale.semitones", "scale.pitch_set", "scale_name.mode_code", "scale_name.interval_code"};
    private static final String[] SEARCH_COLUMNS_ES = {"scale_name.nameES", "scale_name.intervalsES",
            "scale_name.formula", "scale.semitones", "scale.pitch_set", "scale_name.mode_code", "scale_name.interval_code"};

    /** The whole statement; loadItems writes the SELECT part and configure the rest. */
    public final TextBuffer query = new TextBuffer(1024);
    /** The search clause from the search box, from "LIKE" to the closing parenthesis. */
    public final TextBuffer search = new TextBuffer(256);
    /** Length of the normalized search text; 0 means no search. */
    public int queryLength;
    /** 0 words anywhere, 1 exact, 2 start, 3 end. */
    public int searchMode;
    /** Categories still to try; 0 is taken as all. */
    public int kindMask = 255;
    /** Scale code bits a row must have (the pitch filter); 0 or less keeps every row. */
    public int pitchMask;
    /** In pick mode a row is kept when its code has every bit of pick1 or of pick2. */
    public int pick1;
    public int pick2;
    /** 0 name, 1 selected first, 2 note count, 3 mode. */
    public int orderBy;
    /** What the name button shows: 0 name, 1 intervals, 2 semitones, 3 pitch set, 4 formula, 5 notes. */
    public int infoMode;
    /** Chord type shown in each row's chord list. */
    public int optionIndex;
    /** Other (not main) names are listed too. */
    public boolean matchOtherName = true;
    /** Only scales that have a name. */
    public boolean noName;
    /** Largest interval between neighbouring notes. */
    public int interval = 12;
    /** Note count range. */
    public int rangeLow = 1;
    public int rangeHigh = 12;
    /** The values of configure's clauses, in order. */
    public String[] args;

    private final ArrayList<String> values = new ArrayList<>();

    /**
     * Appends to query the WHERE clause for search category kind (the filter panel's values only
     * when withFilter is set; pick mode filters in code instead) and the ORDER BY clause.
     */
    public void configure(int kind, boolean withFilter, boolean pickMode) {
        values.clear();
        String[] columns = AppSettings.instance.language == 0 ? SEARCH_COLUMNS_EN : SEARCH_COLUMNS_ES;
        boolean where = false;
        if (queryLength > 0 && search.length > 0) {
            query.writeStrings(false, " WHERE (", columns[kind], " ");
            query.writeBuffer(search, false);
            where = true;
        }
        if (withFilter && !pickMode) {
            if (!matchOtherName) {
                query.writeString(where ? " AND scale_name.main_name = 1" : " WHERE scale_name.main_name = 1", false);
                where = true;
            }
            if (noName) {
                query.writeString(where ? " AND scale_name.has_name = 1" : " WHERE scale_name.has_name = 1", false);
                where = true;
            }
            query.writeString(where ? " AND scale.max_interval_distance <= ?" : " WHERE scale.max_interval_distance <= ?", false);
            values.add(Integer.toString(interval));
            query.writeString(" AND scale.note_count BETWEEN ? AND ?", false);
            values.add(Integer.toString(rangeLow));
            values.add(Integer.toString(rangeHigh));
        }
        query.writeString(" ORDER BY ", false);
        switch (orderBy) {
            case 1:
                query.writeString("scale_name.selected DESC, ", false);
                break;
            case 2:
                query.writeString("scale.note_count, ", false);
                break;
            case 3:
                query.writeString("scale_name.mode_code, scale_name.mode_order, ", false);
                break;
            default:
                break;
        }
        // Named scales come before those without a name, as in the app's other scale lists.
        query.writeString("scale_name.has_name DESC, ", false);
        query.writeString(columns[0], false);
        args = values.toArray(new String[0]);
    }
}
