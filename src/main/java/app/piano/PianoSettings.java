/*
 * Holds the piano panel's shared library, style, menu and pending file-slot values, starting from
 * the defaults set in the constructor.
 */
package app.piano;

public class PianoSettings
{
    public static PianoSettings instance;

    public int figureMultiplier;

    public int libraryId;
    public int styleId;

    public int menuOption;

    public int fileRootId;
    public int fileIndex;

    public PianoSettings()
    {
        figureMultiplier = 3;

        libraryId = 1;
        styleId = 1;

        menuOption = 0;

        fileRootId = 0;
        fileIndex = 0;
    }
}
