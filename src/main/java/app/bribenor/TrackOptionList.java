/*
 * Adapter with eight track option rows from track_options_entries, each using the same string as
 * text and subtext and starting at state 0. Five more string arrays for octave offset, track
 * start, beats, time and duration modifiers and repeats are loaded once here and kept in public
 * final fields.
 */
package app.bribenor;

import android.content.Context;
import android.content.res.Resources;

import app.cyrorio.ChildListList;
import listmodel.ListAdapter;
import listmodel.ListItem;
import com.mivatia.pcomposer.R;

public class TrackOptionList  extends ListAdapter<ListItem> {

   public final String[] octaveOffsetEntries;
   public final String[] trackStartEntries;
   public final String[] beatEntries;
   public final String[] timeModifierEntries;
   public final String[] durationModifierEntries;
   public final String[] repeatEntries;

   public TrackOptionList(Context context) {
      Resources res = context.getResources();

      String[] entries = res.getStringArray(R.array.track_options_entries);
      this.octaveOffsetEntries = res.getStringArray(R.array.channel_octave_offset_entries);
      this.trackStartEntries = res.getStringArray(R.array.timeline_track_start_with_entries);
      this.beatEntries =  res.getStringArray(R.array.beat_entries);
      this.timeModifierEntries = res.getStringArray(R.array.time_modifier_entries);
      this.durationModifierEntries = res.getStringArray(R.array.duration_modifier_entries);
      this.repeatEntries = res.getStringArray(R.array.repeat_options_entries);

      items = new ChildListList<>(8, 1);
      // track_options_entries needs at least eight entries, or this throws
      // ArrayIndexOutOfBoundsException; entries past the eighth are ignored.
      for (int i = 0; i < 8; ++i) {
         ListItem item = new ListItem();
         item.setText(entries[i], true);
         item.setSubText(entries[i], true);
         item.state = 0;
         items.add(item);
      }
   }
}
