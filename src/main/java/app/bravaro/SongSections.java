/*
 * Keeps a growable list of section lists plus a current index, where an index of -1 falls back to
 * the first section.
 */
package app.bravaro;

import text.buffer.GrowableList;

/**
 * Stores song sections (Intro, Verse, Chorus, etc.) with chord rows.
 */
public class SongSections {

    public GrowableList<PresetList> sections;
    public int currentIndex;
    public boolean sectionLocked = false;

    public static final String[] SECTION_NAMES = {
            "Intro", "Verse", "PreChorus", "Chorus","Bridge", "Instrumental","Outro", "Extras"
    };


    /**
     * Empties the list by zeroing its size, both when locking and when unlocking.
     */
    public void setLocked(boolean b) {
        sections.size = 0;
        sectionLocked = b;
    }

    public SongSections() {
        sections = new GrowableList<>(16);
        // Slot 0 is filled directly, so getCurrentSection can return it at index 0 or -1.
        sections.elements[0] = new PresetList(16);
    }


    public PresetList getCurrentSection() {
        return (PresetList) ((currentIndex == -1) ? sections.elements[0] : sections.elements[currentIndex]);
    }
}
