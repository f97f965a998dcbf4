/*
 * Data record for one scale row, holding five text buffers each constructed with 16, plus numeric
 * codes and flags. ScaleDividerDecoration compares modeCode between neighbouring items to place
 * mode dividers. getId returns nameId, so two models with the same nameId report the same id.
 */
package scale.ui;

import list.ListItem;
import text.buffer.TextBuffer;

public class ScaleModel implements ListItem {
	public TextBuffer name;
	public TextBuffer intervals;
	public TextBuffer semitones;
	public TextBuffer formula;
	public TextBuffer pitchSet;
	public int nameId;
	public int code;
	public int intervalCode;
	public int modeCode;
	public int modeOrder;
	public boolean selected;
	public boolean favorite;
	public boolean mainName;

	public ScaleModel() {
		name = new TextBuffer(16);
		intervals = new TextBuffer(16);
		semitones = new TextBuffer(16);
		pitchSet = new TextBuffer(16);
		formula = new TextBuffer(16);
	}

	@Override
	public String toString() {
		return "ScaleModel{" +
			"name=" + name +
			", intervals=" + intervals +
			", semitones=" + semitones +
			", formula=" + formula +
			", pitchSet=" + pitchSet +
			", nameId=" + nameId +
			", code=" + code +
			", intervalCode=" + intervalCode +
			", modeCode=" + modeCode +
			", modeOrder=" + modeOrder +
			", isSelected=" + selected +
			", isFavorite=" + favorite +
			", isMainName=" + mainName +
			'}';
	}

	@Override
	public int getId() {
		return nameId;
	}

}
