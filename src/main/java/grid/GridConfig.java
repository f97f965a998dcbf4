package grid;

/**
 * The beat grid of a style, shared by a builder view and its model: beats per bar, steps per
 * beat and the index of that choice. A beat is 96 ticks.
 */
public class GridConfig {
    public int timeSignatureNumerator = 4;
    public int beatQuantize = 4;
    public int beatQuantizeIndex = 2;

    /**
     * Ticks of one step.
     */
    public int stepWidth() {
        return 96 / beatQuantize;
    }
}
