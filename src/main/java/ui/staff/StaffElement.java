/*
 * Base type for staff parts that carry a width, which subclasses set during layout.
 */
package ui.staff;

public abstract class StaffElement {
	public float width;
}
