/*
 * Contract for filling sort keys of a chart list, with mask tables for bits 20 to 25, 18 to 19 and
 * 12 to 17.
 */
package app.chart;

import text.buffer.GrowableList;

public interface ChartTOrderer
{

    int[] highBitMasks = new int[]{
            1 << 20,
            1 << 21,
            1 << 22,
            1 << 23,
            1 << 24,
            1 << 25
    };

    int[] lowBitMasks = new int[]{
            1 << (18),
            1 << (19)};

    int[] midBitMasks = new int[]{
            1 << (12),
            1 << (13),
            1 << (14),
            1 << (15),
            1 << (16),
            1 << (17)};

    void applyOrdering(GrowableList<ChartT> views);
}
