/*
 * Builds a list adapter from plain text items, wrapping each CharSequence in its own ListItem, in
 * input order.
 */
package scale.ui;

import app.cyrorio.ChildListList;
import listmodel.ListAdapter;
import listmodel.ListItem;

public class NameList extends ListAdapter<ListItem> {

	public NameList(CharSequence[] items) {
		this.items = new ChildListList(items.length, 1);
		for (CharSequence item : items) {
			ListItem listItem = new ListItem();
			listItem.setText(item, true);
			this.items.add(listItem);
		}
	}

}
