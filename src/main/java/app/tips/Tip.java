package app.tips;

import text.buffer.TextBuffer;

// iconType selects the icon state shown next to the tip (0, 1 or 2)
public class Tip  {
	public boolean showLink = false;
	public TextBuffer text;
	/**
	 * link is null for tips with showLink false. It is only parsed when the link is clicked.
	 */
	public String link;
	public int iconType;

	public Tip(String text, String link, int iconType, boolean showLink) {
		this.text = new TextBuffer(text);
		this.link = link;
		this.iconType = iconType;
		this.showLink = showLink;
	}
}
