package app.fenrolin;

/** The parts of a scale row to rebind (the adapter's payload). */
public class ChangeFlags {
    public boolean contentChanged, playerChanged, selectableChanged;
}
