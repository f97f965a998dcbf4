/*
 * Lets OnChordActionListener be used under a second type name, with no methods added.
 */
package app.bravaro;

public interface ChordActionHandler extends OnChordActionListener {

}
