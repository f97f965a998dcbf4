/*
 * A growable list that resets idle item states and appends copies of style child lists, reusing
 * the object peekNext returns when there is one.
 */
package app.cyrorio;

import text.buffer.GrowableList;

public class ChildListList<E> extends GrowableList<E> {
    public ChildListList(int length, int theme) {
        super(length);
    }

    public void resetIdleStates() {
        listmodel.ListItem pair;
        for (int i = 0; i < size; i++) {
            pair = (listmodel.ListItem) elements[i];
            // Only items with flag bits 0x2 and 0x4 both clear and state 1 drop to state 0.
            if ((pair.flags & 6) == 0 && pair.state == 1) {
                pair.state = 0;
            }
        }
    }

    public void appendChildList(StyleChildList list) {
        StyleChildList styleChildList = (StyleChildList) peekNext();
        if (styleChildList == null) {
            styleChildList = new StyleChildList(16);
        }
        styleChildList.copyFrom(list);
        add((E) styleChildList);
    }
}
