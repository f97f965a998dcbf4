package app.composer.db;

/** Pitch-wheel state of a tuning's settings; it holds nothing yet. */
public class PitchWheelHelper {
}
