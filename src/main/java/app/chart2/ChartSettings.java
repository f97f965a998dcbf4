/*
 * Holds the chord-chart options that the stringed section, its tasks and the chart adapter share,
 * with their defaults set here.
 */
package app.chart2;

import selection.SelectionState;
import app.chart.ChordVoicer;
import app.model.IntTriple;
import app.tuning.TuningModel;

public class ChartSettings {
   public static ChartSettings instance;
   public ChordVoicer fretboardState;
   public int capoFret = 0;
   public SelectionState chordRange;
   public final TuningModel chordBuilder;
   public IntTriple chordFilter;
   public boolean enabled;
   public int fretOffset = 0;
   public int fretsUsed = 1;
   public boolean locked;
   public int minFret = 0;
   public SelectionState noteRange;
   public int barreMode = 0;
   /**
    * Caps the rows ChartSnapAdapter shows. PreferenceLoadTask overwrites it from the "listLimit"
    * preference.
    */
   public int listLimit = 40;
   public int stringCount = 3;
   public int strumSpeed = 1;
   public int strumStyle = 1;
   public int tuningIndex = 4;

   public ChartSettings() {
      this.chordRange = new SelectionState(6, -1);
      this.noteRange = new SelectionState(0, -1);
      this.chordBuilder = new TuningModel();
      this.chordFilter = new IntTriple();
   }
}
