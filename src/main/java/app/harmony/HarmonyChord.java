/*
 * Extends the inherited chord model with harmony-specific codes, grouping and display flags, all
 * kept as public mutable fields. toString renders them together with the inherited fields in one
 * debug string.
 */
package app.harmony;


import chord.ChordModel;

public class HarmonyChord extends ChordModel {
    public int scaleIntervalCode;
    public long compareCode;
    public int symbolDifficulty;
    public int gradeGroup;
    public boolean removed = false;
    /**
     * A fresh chord has every int field at 0 and both booleans false, whether or not the
     * initializer is written out.
     */
    public int functionType = 0;
    public boolean highlight = false;
    public int intervalIndex = 0;
    public int tonalFunction;

    @Override
    public String toString() {
        // Some labels differ from the field names: removed prints as isRemoved and highlight as
        // isHighlight, so log searches must use the labels.
        StringBuilder builder = new StringBuilder().append("HarmonyChordModel{isRemoved=");
        builder.append(this.removed);
        builder.append(", scaleIntervalCode=");
        builder.append(this.scaleIntervalCode);
        builder.append(", compareCode=");
        builder.append(this.compareCode);
        builder.append(", symbolDifficulty=");
        builder.append(this.symbolDifficulty);
        builder.append(", gradeGroup=");
        builder.append(this.gradeGroup);
        builder.append(", functionType=");
        builder.append(this.functionType);
        builder.append(", isHighlight=");
        builder.append(this.highlight);
        builder.append(", intervalIndex=");
        builder.append(this.intervalIndex);
        builder.append(", code=");
        // code, tonalityIndex, intervalCode, specialChord and text are inherited from ChordModel.
        builder.append(this.code);
        builder.append(", tonalityIndex=");
        builder.append(this.tonalityIndex);
        builder.append(", intervalCode=");
        builder.append(this.intervalCode);
        builder.append(", specialChord=");
        builder.append(this.specialChord);
        builder.append(", tonalFunction=");
        builder.append(this.tonalFunction);
        builder.append(", text=");
        builder.append((Object) this.text);
        builder.append(", theme=");
        // theme is always printed as the literal 0, because no field backs it.
        builder.append(0);
        builder.append('}');
        return builder.toString();
    }
}
