/*
 * Adds capo and barre offsets, both starting at 0.
 */
package app.chart;

public class ChartTExtended extends ChartT
{
    public int capoOffset = 0;
    public int barreOffset = 0;
}
