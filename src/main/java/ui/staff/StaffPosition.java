/*
 * State for the staff's leading symbol and key signature. setKeySignature records kind and value,
 * picks an accidental symbol from the kind and a key symbol from the value, and takes the
 * element's width from the accidental symbol. It also derives the top line, bottom line and line
 * position within the octave.
 */
package ui.staff;

public class StaffPosition extends StaffElement {
	public StaffSymbol keyStyle;
	public StaffSymbol accidentalStyle;
	public float noteScale;
	public float noteWidth;
	public float noteLeft;
	public float noteRight;
	public float noteCenter;
	public float noteOffset;
	public int topLine;
	public int bottomLine;
	public int linePosition;
	public int keySharps;
	public int kind;
	public int previousKind;

	public StaffPosition() {
		this.kind = 0;
		this.previousKind = 0;
		this.keySharps = 0;
		this.accidentalStyle = StaffConstants.accidentalStyles[0];
		this.keyStyle = null;
	}

	/**
	 * Maps 0 and 9 to 0, maps 1, 7 and 8 to 1, and maps every other value to 2. setKeySignature
	 * picks symbol slots 0, 2 and 1 for the same groups.
	 */
	public final int getCategory(final int value) {
		if (value != 0) {
			if (value == 1 || value == 7 || value == 8) return 1;
			if (value != 9) return 2;
		}
		return 0;
	}

	public void setKeySignature(final int key, final int value) {
		this.previousKind = this.kind;
		this.kind = key;

		StaffSymbol style;
		if (key != 0) {
			if (key == 1) style = StaffConstants.accidentalStyles[2];
			else {
				switch (key) {
					default: {
						if (key != 9) style = StaffConstants.accidentalStyles[1];
						else style = StaffConstants.accidentalStyles[0];
						break;
					}
					case 7:
					case 8: {
						style = StaffConstants.accidentalStyles[2];
						break;
					}
				}
			}
		} else style = StaffConstants.accidentalStyles[0];

		this.accidentalStyle = style;

		keySharps = value;
		// Only ±7 and ±14 get a key symbol: ±7 uses slot 8 and ±14 uses slot 9. Any other value
		// leaves keyStyle null.
		if (value != -14) {
			if (value != -7) {
				if (value != 7) {
					if (value != 14) style = null;
					else style = StaffConstants.accidentalStyles[9];
				} else {
					style = StaffConstants.accidentalStyles[8];
				}
			} else {
				style = StaffConstants.accidentalStyles[8];
			}
		} else {
			style = StaffConstants.accidentalStyles[9];
		}
		this.keyStyle = style;
		this.width = this.accidentalStyle.width;

		// Base staff line for each kind, shifted by the given value
		int baseLine;
		switch (key) {
			case 0:
				baseLine = 38;
				break;
			case 1:
				baseLine = 26;
				break;
			case 2:
				baseLine = 32;
				break;
			case 3:
				baseLine = 30;
				break;
			case 4:
				baseLine = 36;
				break;
			case 5:
				baseLine = 34;
				break;
			case 6:
			case 7:
				baseLine = 28;
				break;
			case 8:
				baseLine = 24;
				break;
			default:
				baseLine = 40;
				break;
		}
		// For example, kind 2 with value 7 gives topLine 39, bottomLine 31 and linePosition 4. A
		// negative line gives a negative linePosition, because Java's % keeps the sign.
		int line = baseLine + value;
		this.topLine = line;
		this.bottomLine = line - 8;
		this.linePosition = line % 7;
	}
}
