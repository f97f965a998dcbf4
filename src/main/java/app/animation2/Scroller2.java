/*
 * Moves an int position toward a target by one step per advance call, with a step that grows over
 * time. It also offers edge-zone tests for deciding when to scroll. startScroll arms the scroller,
 * and advance is then polled until it returns false.
 */
package app.animation2;

public final class Scroller2 {
    public boolean active = false;
    public boolean overEdge = false;
    public int current = 0;
    public int start = 0;
    public int finish = 0;
    public int step = 0;
    public int direction = 0;
    public int min = 0;
    public int max = 0;
    public int margin = 0;
    public int elapsed = 0;

    public Scroller2(int min, int max, int margin) {
        this.min = min;
        this.max = max;
        this.margin = margin;
    }

    public boolean advance() {
        if (!active) return false;
        // Step grows linearly over the first 600 ticks up to (max - min)
        float fraction = elapsed / 600.0F;
        // With min 0 and max 30, elapsed 0 gives step 0, so the first call moves nothing yet still
        // returns true; elapsed 300 gives a step of 15.
        step = ((int) ((fraction > 1.0F ? 1.0F : fraction) * (max - min)));
        // Direction follows start versus finish, not current. Current is clamped at finish, so it
        // never overshoots.
        if (start > finish) {
            if (current > finish) {
                direction = -1;
                current -= step;
                if (current < finish) current = finish;
                elapsed++;
                return true;
            }
        } else {
            if (current < finish) {
                direction = 1;
                current += step;
                if (current > finish) current = finish;
                elapsed++;
                return true;
            }
        }
        // Once current sits at finish, the scroller deactivates and reports false; a start equal
        // to finish ends on the first call.
        return (active = false);
    }

    /**
     * True inside the margin-wide zone at the far end of a span of the given length. Both edge
     * tests also clear overEdge.
     */
    public boolean isBeyondUpper(float event, int length) {
        overEdge = false;
        return event > length - margin;
    }

    public boolean isBeyondLower(float event) {
        overEdge = false;
        return event < margin;
    }

    public void startScroll(int from, int to) {
        start = from;
        finish = to;
        // An active scroll only takes the new target and keeps its position and ramp. An idle one
        // restarts at from, with step and elapsed set to 0.
        if (!active) {
            current = start;
            active = true;
            step = 0;
            elapsed = 0;
        }
    }
}
