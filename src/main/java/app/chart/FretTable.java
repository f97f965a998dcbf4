/*
 * Parallel fret, finger and string arrays of 25 slots, plus a used size.
 */
package app.chart;

public class FretTable
{
   public int size;
    public int[] frets = new int[25];
    public int[] fingers = new int[25];
    public int[] strings = new int[25];
}
