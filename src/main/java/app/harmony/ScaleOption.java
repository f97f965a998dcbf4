package app.harmony;

import app.scale.ScaleItem;

/**
 * A ScaleItem that also carries a sort position.
 */
public class ScaleOption extends ScaleItem {
    public int sortOrder;
}
