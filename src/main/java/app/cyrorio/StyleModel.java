/*
 * Holds one style choice: its icon, name text, optional label, pitch index and id, with toString
 * showing each field.
 */
package app.cyrorio;

import android.graphics.Bitmap;

import text.buffer.TextBuffer;

public class StyleModel
{
    public Bitmap icon;
    public TextBuffer name;
    /**
     * Stays null unless the five-argument constructor is used, so readers must handle a missing
     * label.
     */
    public TextBuffer label = null;

    public int pitchIndex;
    public int id;

    public StyleModel(Bitmap icon, String name, int pitchIndex, int id)
    {
        this.icon = icon;
        this.name = new TextBuffer(name);
        this.pitchIndex = pitchIndex;
        this.id = id;
    }

    public StyleModel(Bitmap icon, String name, String label, int pitchIndex, int id)
    {
        this.icon = icon;
        this.name = new TextBuffer(name);
        this.label = new TextBuffer(label);
        this.pitchIndex = pitchIndex;
        this.id = id;
    }

    @Override
    public String toString()
    {
        return "StyleModel{" +
                "bitmap=" + this.icon +
                ", name=" + this.name +
                ", label=" + this.label +
                ", pitchIndex=" + this.pitchIndex +
                ", id=" + this.id +
                '}';
    }
}
