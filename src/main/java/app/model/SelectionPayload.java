/*
 * Flags telling a row's bind what changed; each setter raises its own flag and clears the other
 * two, so one partial bind reports one reason, and reset clears every flag.
 */
package app.model;

/**
 * Partial-bind payload of the scale lists: what changed on a row.
 */
public class SelectionPayload {
    public boolean selectionChanged;
    public boolean playerChanged;
    public boolean colorChanged;

    public void setSelectionChanged() {
        selectionChanged = true;
        playerChanged = false;
        colorChanged = false;
    }

    public void setPlayerChanged() {
        selectionChanged = false;
        playerChanged = true;
        colorChanged = false;
    }

    public void reset() {
        selectionChanged = false;
        playerChanged = false;
        colorChanged = false;
    }
}
