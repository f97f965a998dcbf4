/*
 * Holds a single enabled flag that starts as false.
 */
package app.tuning;

public class TuningOptions {
    public boolean enabled = false;
}
