package app.chart;

import text.buffer.GrowableList;

/**
 * Orders charts by their shape first: fewer fingers and a smaller fret span go first, then the
 * lower position. Mode 1 puts barre charts after the others.
 */
public class ShapeTreatment implements ChartTOrderer
{
    public final int mode;

    public ShapeTreatment(int mode)
    {
        this.mode = mode;
    }

    @Override
    public void applyOrdering(GrowableList<ChartT> views)
    {
        for (int i = views.size - 1; i >= 0; i--)
        {
            ChartT view = (ChartT) views.elements[i];
            int fingers = view.fingerCount > 5 ? 5 : view.fingerCount;
            int span = view.fretUsedDistance > 5 ? 5 : view.fretUsedDistance;
            view.orderBits = highBitMasks[fingers] | midBitMasks[span];
            if (mode == 1 && view.isFingerCapo)
            {
                view.orderBits |= lowBitMasks[1];
            }
            view.orderBits |= (view.firstFret > 4095 ? 4095 : view.firstFret);
            view.orderBitsEqual = view.fingerDistance;
        }
    }
}
