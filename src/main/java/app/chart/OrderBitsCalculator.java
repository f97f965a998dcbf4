/*
 * Builds each chart's sort key from one bit per mask table plus first pitch fret and bass string
 * in low bits.
 */
package app.chart;

import text.buffer.GrowableList;

public class OrderBitsCalculator implements ChartTOrderer
{
    public final int[] stringMasks = {1 << 23, 1 << 24};
    public final int[] capoMasks = {1 << 20, 1 << 21};
    public final int[] fretMasks = {1 << 12, 1 << 13, 1 << 14, 1 << 15, 1 << 16, 1 << 17, 1 << 18};
    public final int[] fingerMasks = {1 << 19, 1 << 25, 1 << 26, 1 << 27, 1 << 28, 1 << 29, 1 << 30, Integer.MIN_VALUE};

    @Override
    public void applyOrdering(GrowableList<ChartT> views)
    {
        for (int i = views.size - 1; i >= 0; i--)
        {
            ChartT view = (ChartT) views.elements[i];
            // The merged value indexes a two-entry array, so it must be 0 or 1.
            int merged = view.muteStringBelowBass | view.muteStringBetween;

            // combine the chart's qualities into one positive sort key
            view.orderBits = (view.orderBits = stringMasks[merged]
            ) | capoMasks[view.fretUsedDistance > 2 ? 1 : 0];

            // Bucketed by 50, capped at 7: 120 gives 2, bit 26.
            int count = view.fingerDistance;
            count = count / 50;
            view.orderBits = view.orderBits | fingerMasks[count > 7 ? 7 : count];

            // firstFret must stay below 28; fret 9 gives index 2, bit 14.
            view.orderBits = view.orderBits | fretMasks[view.firstFret >> 2];
            view.orderBits = view.orderBits | (view.firstPitchFret << 5);
            view.orderBits = view.orderBits | (10 - view.bassString);
            view.orderBitsEqual = view.fingerDistance;
            // Clearing bit 31 keeps the key non-negative.
            view.orderBits = Integer.MAX_VALUE & view.orderBits;
        }
    }
}
