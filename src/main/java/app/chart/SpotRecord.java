/*
 * Holds up to eight finger points with an index and an empty flag; the constructor prepares only
 * the first six.
 */
package app.chart;

import java.util.Arrays;

public class SpotRecord
{
    public SpotRecord()
    {
        p = new FingerPoint[8];
        isEmpty = false;
        // Slots 6 and 7 stay null, so readers must check or create them; toString prints them as
        // null.
        for (int i = 0; i <= 5; i++)
        {
            p[i] = new FingerPoint();
            p[i].x = 0;
            p[i].y = 0;
            p[i].finger = 0;
            p[i].isCapoFinger = false;
            p[i].isSeveralFinger = false;
        }
    }

    public FingerPoint[] p;
    public int index;
    public boolean isEmpty;

    @Override
    public String toString()
    {
        return "SpotRecord{" +
                "index=" + index +
                ", isEmpty=" + isEmpty +
                ", p=" + Arrays.toString(p) +
                '}';
    }
}
