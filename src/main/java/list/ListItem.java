package list;

/**
 * Row of a BaseListAdapter. The id tells rows apart across reloads.
 */
public interface ListItem {
    int getId();
}
