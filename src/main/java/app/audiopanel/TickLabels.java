package app.audiopanel;

/**
 * The time-modifier labels ("00/00" wide) drawn on timeline chords and shown on the modifier
 * button; filled from R.array.time_modifier_entries when the application starts.
 */
public class TickLabels {
    public static String[] NAMES = new String[0];
}
