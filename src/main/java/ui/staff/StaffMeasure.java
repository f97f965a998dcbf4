/*
 * Staff measure holding seven NotePosition slots created up front, plus a static two-column
 * integer table and an instance counter.
 */
package ui.staff;

public class StaffMeasure extends StaffElement {
	public static int instanceCount;
	public static final int[][] noteTable = new int[][]{{1, -1}, {3, 1}, {2,
			0}, {0, 0}, {2, 2}, {0, 0}, {1, 1}, {1, 1}, {1, 1}, {3, 1}};
	public NotePosition[] notes;
	public float padding;

	public StaffMeasure() {
		// The slots are allocated here so callers can write into them without null checks.
		this.notes = new NotePosition[7];

		int i = 0;
		while (i < this.notes.length) {
			this.notes[i] = new NotePosition();
			++i;
		}
	}
}
