package base;

import java.io.Serializable;

/**
 * The boxed outcome that AndroidUtils.failure returns: a Failure holds the exception.
 */
public final class Result {

    private Result() {
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
