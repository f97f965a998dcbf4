package app.chart;

import tables.BitTables;
import text.buffer.GrowableList;

/**
 * Orders charts by their bass first: mode 1 wants the bass on the lowest string, mode 2 a chart
 * without muted strings; then the lower position and the smaller finger spread.
 */
public class RankedOrder implements ChartTOrderer
{
    public final int mode;

    public RankedOrder(int mode)
    {
        this.mode = mode;
    }

    @Override
    public void applyOrdering(GrowableList<ChartT> views)
    {
        for (int i = views.size - 1; i >= 0; i--)
        {
            ChartT view = (ChartT) views.elements[i];
            if (mode == 1)
            {
                // Strings are indexed highest first, so the lowest string has the largest index.
                int bass = BitTables.stringCount - 1 - view.bassString;
                if (bass > 5) bass = 5;
                view.orderBits = highBitMasks[bass];
            }
            else
            {
                view.orderBits = view.allStringFretted ? 0 : highBitMasks[0];
                view.orderBits |= lowBitMasks[(view.muteStringBelowBass | view.muteStringBetween) & 1];
            }
            int fret = view.firstFret > 5 ? 5 : view.firstFret;
            view.orderBits |= midBitMasks[fret];
            view.orderBits |= (view.fingerDistance > 4095 ? 4095 : view.fingerDistance);
            view.orderBitsEqual = view.fretUsedDistance;
        }
    }
}
