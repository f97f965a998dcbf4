/*
 * Builds a run of music-font glyphs for one chord in a TextBuffer, and sets up the Paint used to
 * draw them. The constructor loads the font asset once into a static typeface shared through
 * NoteUtils, then sets colour, alignment and a size of 20 before measuring one glyph. renderChord
 * appends a lead glyph, then a slice of a fixed sequence of glyphTable rows. The quality code it
 * looks up in ChordNotes for the note decides where that slice starts and stops, and the major
 * flag picks the column.
 */
package app.cynenor.rules;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import app.chords.ChordNotes;
import text.buffer.TextBuffer;
import app.ui.NoteUtils;

public class ChordSymbolRenderer {

    /**
     * Receives the lead glyph and every glyph chosen by renderChord; nothing here resets its
     * length, so successive calls keep appending.
     */
    public TextBuffer glyphWriter;
    /**
     * Width of one glyph at text size 20, cut to a whole number before it is stored as a float.
     */
    public float textWidth;
    public float baseline;

    public int slotCount;
    public int selectedIndex;
    public Paint paint;

    /**
     * Each row holds two glyphs: column 0 for major chords, column 1 otherwise. renderChord reads
     * rows in one fixed order (18, 3, 23, 8, 28, 13, 33, 19, 4, 24, then 31, 11, 26, 6, 21, 1),
     * entering and leaving that order at points set by the quality code.
     */
    public static final char[][] glyphTable = {
        { 57718, 57716 }, { 57654, 57652 }, { 0, 0 }, { 57622, 57620 }, { 57686, 57684 },
        { 57719, 57717 }, { 57655, 57653 }, { 0, 0 }, { 57623, 57621 }, { 57687, 57685 },
        { 57720, 57718 }, { 57656, 57654 }, { 0, 0 }, { 57624, 57622 }, { 57688, 57686 },
        { 57721, 57719 }, { 57657, 57655 }, { 0, 0 }, { 57625, 57623 }, { 57689, 57687 },
        { 57715, 57713 }, { 57651, 57649 }, { 0, 0 }, { 57632, 57624 }, { 57696, 57688 },
        { 57716, 57714 }, { 57652, 57650 }, { 0, 0 }, { 57620, 57618 }, { 57684, 57682 },
        { 57717, 57715 }, { 57653, 57651 }, { 0, 0 }, { 57621, 57619 }, { 57685, 57683 }
    };

    /**
     * Typeface, colour and size must all be set before measureText, so that textWidth matches the
     * glyphs as drawn.
     */
    public ChordSymbolRenderer(Context context, int color) {
        this.paint = new Paint(1);
        this.paint.setStyle(Paint.Style.FILL);
        // 129 combines the anti-alias flag (1) and the subpixel-text flag (128) of Paint.
        this.paint = new TextPaint(129);
        // The typeface is static and loaded only while still null, so later renderers reuse the
        // first one loaded instead of reading the asset again.
        if (NoteUtils.defaultTypeface == null) {
            NoteUtils.defaultTypeface =
                Typeface.createFromAsset(context.getAssets(), "fonts/music.ttf");
        }
        this.paint.setTypeface(NoteUtils.defaultTypeface);
        this.paint.setColor(color);
        this.paint.setTextAlign(Paint.Align.LEFT);
        this.paint.setTextSize(20.0F);
        this.textWidth = (int)this.paint.measureText("\ue102");
        this.glyphWriter = new TextBuffer(10);
        this.baseline = 0.0F;
        this.selectedIndex = 0;
        this.slotCount = 0;
    }

    /**
     * Worked cases traced through the branches below: quality 2 writes only the lead glyph; 6
     * skips the first run and writes rows 31, 11, 26, 6, 21; 8 starts at row 23 and stops after
     * row 4; 28 starts at row 8 and stops after row 24; 17 writes only row 31; any code not tested
     * here writes all sixteen rows.
     */
    public void renderChord(boolean isMajor, int noteIndex) {
        int quality = ChordNotes.chordTable[ChordNotes.rowIndex][noteIndex];
        // Only the lead glyph goes through writeChar; every later glyph is stored straight into
        // chars, with length advanced by hand.
        this.glyphWriter.writeChar(isMajor ? '\ue100' : '\ue101', true);
        int col = isMajor ? 0 : 1;
        // The first run of glyphs starts and stops at points chosen by quality;
        // some qualities skip it. The second run follows unless quality ends it first.
        firstRun:
        {
            if (quality != 6) {
                leadGlyphs:
                {
                    if (quality != 8) {
                        // These codes jump straight to the second run, which then stops at 17
                        // after one row, at 31 after two, at 11 after three, at 26 after four,
                        // while 21 runs to row 1.
                        if (quality == 11 || quality == 17 || quality == 21) {
                            break firstRun;
                        }
                        // Code 23 skips row 18 and starts at row 3; code 8 was sent past this
                        // block above and starts at row 23.
                        if (quality != 23) {
                            if (quality == 26) {
                                break firstRun;
                            }
                            if (quality == 28) {
                                // Code 28 leaves the lead group entirely and starts at row 8.
                                break leadGlyphs;
                            }
                            if (quality == 31) {
                                break firstRun;
                            }
                            if (quality == 2) {
                                return;
                            }
                            // Codes not tested above enter the run here, at row 18.
                            this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[18][col];
                        }
                        // Code 22 stops after row 18 alone.
                        if (quality == 22) {
                            return;
                        }
                        this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[3][col];
                    }
                    // Code 7 stops after rows 18 and 3.
                    if (quality == 7) {
                        return;
                    }
                    this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[23][col];
                }
                // Each check below ends the run right after the row just written; for example, 27
                // returns before row 8, and 12 returns right after it.
                if (quality == 27) {
                    return;
                }
                this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[8][col];
                if (quality == 12) {
                    return;
                }
                this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[28][col];
                if (quality == 32) {
                    return;
                }
                this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[13][col];
                if (quality == 18) {
                    return;
                }
                this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[33][col];
                if (quality == 3) {
                    return;
                }
                this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[19][col];
                // Codes 23, 8 and 28 are tested twice: once above to choose where they enter the
                // run and once here to choose where they leave it.
                if (quality == 23) {
                    return;
                }
                this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[4][col];
                if (quality == 8) {
                    return;
                }
                this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[24][col];
                if (quality == 28) {
                    return;
                }
            }
        }
        // Reached by falling out of the first run, by break firstRun, or directly for code 6,
        // whose first-run block is skipped.
        this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[31][col];
        if (quality == 17) {
            return;
        }
        this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[11][col];
        if (quality == 31) {
            return;
        }
        this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[26][col];
        if (quality == 11) {
            return;
        }
        this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[6][col];
        if (quality == 26) {
            return;
        }
        this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[21][col];
        if (quality == 6) {
            return;
        }
        this.glyphWriter.chars[this.glyphWriter.length++] = glyphTable[1][col];
    }
}
