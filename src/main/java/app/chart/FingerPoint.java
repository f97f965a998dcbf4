/*
 * One finger marker: x, y position, finger number, and capo and several-finger flags; toString
 * labels it Point.
 */
package app.chart;

public class FingerPoint
{
    public float x, y;
    public int finger;
    public boolean isCapoFinger;
    public boolean isSeveralFinger;

    @Override
    public String toString()
    {
        return "Point{" +
                "x=" + x +
                ", y=" + y +
                ", finger=" + finger +
                ", isCapoFinger=" + isCapoFinger +
                ", isSeveralFinger=" + isSeveralFinger +
                '}';
    }
}
