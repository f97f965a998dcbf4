/*
 * Callbacks for a name being added, updated or removed, and for a dirty flag changing.
 */
package style.persist;

public interface StyleChangeListener {

    void onNameUpdated(String newName, boolean silent);

    void onNameAdded(String newName, boolean silent);

    void onNameRemoved(String oldName);

    void onFlagChanged(boolean dirty);
}
