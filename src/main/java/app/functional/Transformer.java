package app.functional;

/**
 * A single-argument function from P1 to R.
 */
public interface Transformer<P1, R> {
    /**
     * Apply this function to the supplied argument.
     *
     * @param p1 the first function argument
     * @return the function result
     */
    R apply (P1 p1);
}
