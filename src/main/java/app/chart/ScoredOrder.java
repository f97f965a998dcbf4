package app.chart;

import text.buffer.GrowableList;

/**
 * Orders charts by their position on the neck first (lowest first), then by the spread of the
 * fingers. Mode 1 lets open charts go first.
 */
public class ScoredOrder implements ChartTOrderer
{
    public final int mode;

    public ScoredOrder(int mode)
    {
        this.mode = mode;
    }

    @Override
    public void applyOrdering(GrowableList<ChartT> views)
    {
        for (int i = views.size - 1; i >= 0; i--)
        {
            ChartT view = (ChartT) views.elements[i];
            int fret = view.firstFret > 5 ? 5 : view.firstFret;
            view.orderBits = highBitMasks[fret];
            if (mode == 1 && !view.openChord)
            {
                view.orderBits |= lowBitMasks[1];
            }
            view.orderBits |= (view.fingerDistance > 4095 ? 4095 : view.fingerDistance);
            view.orderBitsEqual = view.fretUsedDistance;
        }
    }
}
