/*
 * Holds a single mutable on/off switch that starts disabled.
 */
package app.harmony;

public class Flag {
    public boolean enabled = false;
}
