/*
 * One note on the staff, with its accidental and notehead positions, its overall left, right and
 * width, and its leger-line count and side. StaffNoteLayout fills these fields.
 */
package ui.staff;

public class StaffNote {
	public NotePosition accidental;
	public NotePosition note;
	public float left;
	public float right;
	public float width;
	public int legerLines;
	public boolean isLegerLinesTop;
	public boolean isPressed;

	/**
	 * Both positions are created here, so layout writes into existing objects.
	 */
	public StaffNote() {
		this.legerLines = 0;
		this.isLegerLinesTop = false;
		this.isPressed = false;
		this.accidental = new NotePosition();
		this.note = new NotePosition();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// padding is always printed as 0, since the class has no padding field.
		sb.append("StaffNote{").append("accidental=").append(accidental)
				.append(", note=").append(note)
				.append(", left=").append(left)
				.append(", right=").append(right)
				.append(", width=").append(width)
				.append(", legerLines=").append(legerLines)
				.append(", isLegerLinesTop=").append(isLegerLinesTop)
				.append(", isPressed=").append(isPressed)
				.append(", padding=").append(0)
				.append('}');

		return sb.toString();
	}
}
