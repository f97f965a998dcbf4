/*
 * Bitmap resource plus a vertical offset, which StaffNoteLayout multiplies by spacingUnit when
 * placing the symbol.
 */
package ui.staff;

import android.graphics.Bitmap;

import app.drawing.BitmapResource;

public class StaffSymbol extends BitmapResource {
	public float offset;

	public StaffSymbol(final Bitmap bitmap, final float offset) {
		super(bitmap);
		this.offset = offset;
	}
}
