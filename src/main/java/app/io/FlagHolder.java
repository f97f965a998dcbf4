/*
 * Mutable boolean box, false until set, that holders can change through a shared reference.
 */
package app.io;

public class FlagHolder {

    public boolean enabled = false;
}
