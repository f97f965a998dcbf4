package editing;

/**
 * What the open progression document allows: inserting chords and replacing them.
 */
public class EditFlags {
    public boolean canInsert = true;
    public boolean canReplace = true;
}
