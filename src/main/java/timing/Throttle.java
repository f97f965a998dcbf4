package timing;

/**
 * Drops calls that come within interval ms of the last accepted one; the caller compares the
 * time and stores lastRunTime when it runs.
 */
public final class Throttle {
    public final long interval;
    public long lastRunTime;

    public Throttle(long interval) {
        this.interval = interval;
    }
}
