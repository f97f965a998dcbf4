/*
 * Tracks a selection mode as four flags. The constructor clears all of them, and selectAll and
 * selectSome each set their own flag and clear the other three.
 */
package scale.ui;

import list.BaseListAdapter;

public class SelectionState implements BaseListAdapter.SelectionListener {
	public boolean all;
	public boolean some;
	public boolean none;
	public boolean custom;

	public SelectionState() {
		this.all = this.some = this.none = custom = false;
	}

	@Override
	public void selectAll() {
		this.all = true;
		this.some = this.none = custom = false;
	}

	public void selectSome() {
		this.some = true;
		this.all = this.none = custom = false;
	}
}
