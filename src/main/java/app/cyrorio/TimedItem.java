/*
 * Adds the layout fields that ItemList.arrangeAndPosition reads and rewrites: position, duration,
 * prevPosition and endPosition.
 */
package app.cyrorio;

public abstract class TimedItem extends ListItem {

    public int position;
    public float duration;
    public int prevPosition;
    public int endPosition;

    public TimedItem() {
        prevPosition = 0;
        endPosition = 0;
    }
}
