/*
 * Placement of one staff symbol: the symbol, its current and previous left/right values set by
 * StaffNoteLayout, and its staff line.
 */
package ui.staff;

public class NotePosition {
	public StaffSymbol symbol;
	public float left;
	public float right;
	public float prevLeft;
	public float prevRight;
	public int line;

	public NotePosition() {
	}
}
