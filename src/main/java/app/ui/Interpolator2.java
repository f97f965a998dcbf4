package app.ui;

/** Linear interpolation helpers shared by the animators and views. */
public final class Interpolator2 {

    /** (a - b) * t + c; for example interpolate(end, start, f, start) goes from start to end. */
    public static float interpolate(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    /** (a - b) * c + b * d; blend(1, f, from, to) gives (1 - f) * from + f * to. */
    public static float blend(float a, float b, float c, float d) {
        return (a - b) * c + b * d;
    }
}
