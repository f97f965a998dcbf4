package selection;

/**
 * Selected entry of a list: its id, which survives reloads, and its position in the current list,
 * -1 when it is not in the list.
 */
public class SelectionState {
    public int selectedId;
    public int selectedPosition;
    /**
     * Key mask that goes with the selection (harmony styles).
     */
    public int value;

    public SelectionState() {
        this(-1, -1);
    }

    public SelectionState(int selectedId, int selectedPosition) {
        this.selectedId = selectedId;
        this.selectedPosition = selectedPosition;
    }

    /**
     * Nothing selected, as when playback stops.
     */
    public void reset() {
        selectedId = -1;
        selectedPosition = -1;
    }
}
