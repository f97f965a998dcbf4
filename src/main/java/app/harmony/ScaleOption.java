package app.harmony;

import app.scale.ScaleItem;

/**
 * A ScaleItem of the harmony screen's scale lists; its sortOrder is the sort position.
 */
public class ScaleOption extends ScaleItem {
}
