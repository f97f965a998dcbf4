/*
 * One named filter layer, holding a name buffer, an enabled flag that starts true, and its scale
 * parameters.
 */
package app.harmony;

import data.scale.ScaleState;
import text.buffer.TextBuffer;

public class FilterSettings {
    public TextBuffer name;
    public boolean enabled;
    public ScaleState filterParams;

    public FilterSettings() {
        name = new TextBuffer(16);
        enabled = true;
        filterParams = new ScaleState();
    }
}
