/*
 * Adds an activeIndex, starting at 0, which both chord and groove copyFrom carry over.
 */
package app.bravaro;

import app.cyrorio.TimedItem;

public abstract class TimelineItem extends TimedItem {

    public int activeIndex = 0;

}
