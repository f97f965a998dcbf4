package app.ui;

/** Marks the constructors that take their defaults; callers always pass null. */
public final class Options {
}
