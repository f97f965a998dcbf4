/*
 * Shared staff drawing constants: StaffSymbols with offsets but no bitmap, five key offsets spaced
 * seven apart, and line spacing and unit sizes that stay zero until assigned.
 */
package ui.staff;

public final class StaffConstants {
	public static final StaffSymbol[] accidentalStyles = new StaffSymbol[12];
	public static final int[] keyOffsets = new int[]{-14, -7, 0, 7, 14};
	public static float lineSpacing;
	public static float spacingUnit;

	static {
		accidentalStyles[0] = new StaffSymbol(null, 0.0F);
		accidentalStyles[1] = new StaffSymbol(null, 0.0F);
		accidentalStyles[2] = new StaffSymbol(null, 0.0F);
		accidentalStyles[4] = new StaffSymbol(null, 1.65F);
		accidentalStyles[3] = new StaffSymbol(null, 1.65F);
		accidentalStyles[5] = new StaffSymbol(null, 1.5F);
		accidentalStyles[6] = new StaffSymbol(null, 1.5F);
		accidentalStyles[7] = new StaffSymbol(null, 0.46F);
		accidentalStyles[8] = new StaffSymbol(null, 0.5F);
		accidentalStyles[9] = new StaffSymbol(null, 0.5F);
		// Slot 11 is left null.
		accidentalStyles[10] = new StaffSymbol(null, 0.48F);
	}
}
