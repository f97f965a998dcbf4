/*
 * Lays out a row of StaffNote items left to right on a StaffScaleView. It derives a per-note
 * padding from the width left after the note area, key signature, its own padding and three staff
 * gaps. That padding is clamped to the view's limits and split evenly on both sides of each note.
 * For each note it places the accidental and then the notehead, saves their previous positions,
 * counts leger lines and adds the note's width to the total.
 */
package ui.staff;

import com.mivatia.pocketcomposer.widget.staff.StaffScaleView;
import com.mivatia.pocketcomposer.widget.staff.StaffViewBase;

import style.persist.ItemList;

public class StaffNoteLayout extends StaffElement {
	public int noteCount;
	public ItemList notes;
	public float padding;

	public StaffNoteLayout(final int capacity) {
		this.notes = new ItemList(capacity, 2);
		this.padding = 0.0f;
	}

	public void layout(float x, final StaffViewBase view) {
		StaffScaleView scaleView = (StaffScaleView) view;
		float ksigWidth = view.keySignatureVisible ?
				view.keySignatureState.width : 0;
		float available = view.width - (view.noteState.width + ksigWidth +
				this.padding + 3 * view.staffGap);

		int notesPad = this.noteCount;
		// A noteCount of 0 is treated as 1 to avoid dividing by zero; noteCount is not tied to
		// notes.size.
		if (notesPad == 0) notesPad = 1;

		float padValue = available / notesPad;
		if (padValue > scaleView.maxNotesPadding) {
			padValue = scaleView.maxNotesPadding;
		} else if (padValue < scaleView.minNotesPadding) {
			padValue = scaleView.minNotesPadding;
		}
		// Half of the padding goes before the note, half after it
		float baseStep = padValue * 0.5f;

		this.width = 0.0f;
		ItemList list = this.notes;

		int i = 0;
		while (i < list.size) {
			StaffNote item = ((StaffNote[]) list.data)[i];
			item.left = x;

			float noteX = x + baseStep;
			float baseY = view.baseY;
			int val = view.noteState.topLine;
			int notePos = item.note.line;
			// Each line position below topLine moves the note down by lineSpacing from baseY.
			int lineY = (int) ((val - notePos) * StaffConstants.lineSpacing + baseY);

			NotePosition note = item.accidental;
			StaffSymbol temp = note.symbol;
			if (temp != null) {
				note.prevLeft = note.left;
				note.left = noteX;

				note.prevRight = note.right;
				note.right = lineY - temp.offset * StaffConstants.spacingUnit;
				noteX += (float) temp.width;
			}
			if (notePos > val) {
				// Two line positions make one leger line; for example, 5 positions above topLine
				// give 2 leger lines.
				item.legerLines = (notePos - val) >> 1;
				item.isLegerLinesTop = true;
			} else {
				if (notePos < view.noteState.bottomLine) {
					item.legerLines = (view.noteState.bottomLine - notePos) >>
							1;
					item.isLegerLinesTop = false;
				} else item.legerLines = 0;
			}

			note = item.note;
			StaffSymbol newTemp = note.symbol;
			if (newTemp != null) {
				note.prevLeft = note.left;
				note.left = noteX;

				note.prevRight = note.right;
				note.right = lineY - newTemp.offset * StaffConstants.spacingUnit;
				noteX += (float) newTemp.width;
			}
			float right = noteX + baseStep;
			item.right = right;
			item.width = right - x;
			this.width += item.width;

			++i;
			x = right;
		}

	}
}
