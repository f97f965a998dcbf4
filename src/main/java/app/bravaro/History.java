package app.bravaro;

/**
 * The undo ring of the progression: 32 snapshots of the groove list, addressed by index & 0x1f.
 * start is the oldest step kept, end the newest, index the current one; the saved fields hold
 * the three before the last push. dirty marks changes since the last snapshot.
 */
public class History {
    public final GrooveList[] snapshots = new GrooveList[32];
    public int index;
    public int start;
    public int end;
    public int savedIndex;
    public int savedStart;
    public int savedEnd;
    public boolean dirty;
}
