/*
 * Records a key that appeared with two values and turns it into an exception whose message names
 * both pairs.
 */
package collect;

public final class DuplicateKey {
    public final Object key;
    public final Object firstValue;
    public final Object secondValue;

    public DuplicateKey(Object key, Object firstValue, Object secondValue) {
        this.key = key;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    /**
     * Returns the exception rather than throwing it; key "a" with values 1 and 2 gives "Multiple
     * entries with same key: a=1 and a=2".
     */
    public final IllegalArgumentException createException() {
        StringBuilder builder = new StringBuilder("Multiple entries with same key: ");
        builder.append(this.key);
        builder.append("=");
        builder.append(this.firstValue);
        builder.append(" and ");
        builder.append(this.key);
        builder.append("=");
        builder.append(this.secondValue);
        return new IllegalArgumentException(builder.toString());
    }
}
