package com.mivatia.pocketcomposer.widget.recycler;

/**
 * The adapter position a snapping list keeps pinned; -1 pins nothing.
 */
public class PinnedPosition {
    public int position = -1;
}
