/*
 * Groups three separately allocated TextBuffers, byName, byMode and byInterval, each constructed
 * with 16.
 */
package scale.ui;

import text.buffer.TextBuffer;

public final class ScaleIndex {
	public TextBuffer byName;
	public TextBuffer byMode;
	public TextBuffer byInterval;

	public ScaleIndex() {
		this.byName = new TextBuffer(16);
		this.byInterval = new TextBuffer(16);
		this.byMode = new TextBuffer(16);
	}
}
