package listmodel;

/**
 * Drawing hook that a ListViewBase keeps for its items.
 */
public interface DrawHelper {
}
