package app.model;

/** Anything listed by a numeric id. */
public interface Identifiable {
    int getId();
}
