package math;

public final class MathUtils {

    /**
     * Goes from target - delta (value 0) to target (value max). For example, max 1, value 0.5,
     * delta 10 and target 100 give 95.
     */
    public static float interpolate(float max, float value, float delta, float target) {
        return target - delta * (max - value) / max;
    }
}
