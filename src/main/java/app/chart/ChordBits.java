/*
 * Two packed pitch byte sequences filled by ChartTCodec.encodeFrets.
 */
package app.chart;

public class ChordBits
{
    public long low = 0;
    public long high = 0;
}
