/*
 * Holds a chart's tab, fingering, first pitch fret and used-fret distance; copyFrom overwrites all
 * four from another view and reset zeroes all four, so one instance can be reused between uses
 * without leftover values.
 */
package app.chart;

public class ChartTStringedView
{
    public long tab;

    public long fingering;

    public int firstPitchFret;
    public int fretUsedDistance;

    public void copyFrom(ChartTStringedView source)
    {
        tab = source.tab;
        fingering = source.fingering;
        fretUsedDistance = source.fretUsedDistance;
        firstPitchFret = source.firstPitchFret;
    }

    public void reset()
    {
        tab = 0;
        fingering = 0;
        firstPitchFret = 0;
        fretUsedDistance = 0;
    }

    @Override
    public String toString()
    {
        return "ChartTStringedView{" +
                "tab=" + tab +
                ", fingering=" + fingering +
                ", firstPitchFret=" + firstPitchFret +
                ", fretUsedDistance=" + fretUsedDistance +
                '}';
    }
}
