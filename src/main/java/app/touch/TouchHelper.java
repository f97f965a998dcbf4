package app.touch;

/** Touch state of a timeline view; it holds nothing yet. */
public class TouchHelper {
}
