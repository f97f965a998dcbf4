package util;

/**
 * Work arrays reused by each voicing search: one cursor per string in the nested string loops
 * (at most 9 strings), and the fret chosen for each string.
 */
public final class ScratchArrays {
    public final int[] cursors = new int[9];
    public final int[] values = new int[9];
}
