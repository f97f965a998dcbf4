/*
 * Adapter for the channel selector, with one row per entry of the channel_option_entries array.
 * Rows 1 to 5 stand for the five instrument tracks, row i being instrumentTracks[i - 1]. State 1
 * marks the selected row, 3 an unselected track whose instrument index is 15, and 0 the rest.
 * populateChannels rebuilds rows 1 to 5 from the track labels, while select only resets the states
 * of the rows already present.
 */
package app.bribenor;

import android.content.Context;

import app.audiopanel.InstrumentTrack;
import app.audiopanel.TrackManager;
import app.cyrorio.ChildListList;
import listmodel.ListAdapter;
import listmodel.ListItem;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.audio.AudioEngine;

public class ChannelOptionList extends ListAdapter<ListItem> {

   /**
    * Fixed by the resource length and reported by getCount, so the resource must have at least six
    * entries for rows 1 to 5.
    */
   public final int channelCount;

   public ChannelOptionList (Context context) {
      CharSequence[] entries = context.getResources().getTextArray(R.array.channel_option_entries);
      this.channelCount = entries.length;

      items = new ChildListList<>(channelCount, 1);
      for (CharSequence entry : entries) {
         ListItem item = new ListItem();
         item.state = 0;
         item.setText(entry, true);

         items.add(item);
      }
   }

   @Override
   public void select(int activeIndex) {
      for (int i = 0; i < channelCount; i++) {
         ListItem item = (ListItem) items.elements[i];

         if (activeIndex == i) {
            item.state = 1;
         } else {
            // Row 0 and rows from 6 up have no track behind them, so they only switch between 0
            // and 1.
            if (i < 1 || i >= 6) {
               item.state = 0;
            } else {
               // tracks of instrument type 15 are marked with state 3
               if (AudioEngine.trackManager.instrumentTracks[i -1].getInstrumentIndex() == 15) {
                  item.state = 3;
               } else {
                  item.state = 0;
               }
            }
         }
      }
   }

   @Override
   public ListItem getItem(int i) {
      return items.get(i);
   }

   @Override
   public int getCount() {
      return channelCount;
   }

   public void populateChannels(int selection) {
      // Keeps only row 0, then re-adds rows 1 to 5, reusing any item peekNext hands back.
      items.truncate(1);

      int channel = 0;
      for (int i = 1; i < 6; i++) {
         ListItem item = items.peekNext();
         ++channel;

         if (item == null) {
            item = new ListItem();
         }

         InstrumentTrack track = AudioEngine.trackManager.instrumentTracks[i - 1];
         int type = track.getInstrumentIndex();
         // The label is rewritten from functionNames indexed by the instrument index, so that
         // index must be inside the table.
         track.label.writeString(TrackManager.functionNames[type], true);

         if (type == 15) {
            item.state = selection != channel ? 3 : 1;
         } else {
            item.state = selection != channel ? 0 : 1;
         }

         // At most the first three characters are shown, e.g. a label "Piano" becomes "Pia".
         item.setText(track.label.chars, 0, Math.min(track.label.length, 3), true);
         items.add(item);
      }

      // Six rows have been added at this point; size is set back to channelCount, the count
      // getCount reports.
      items.size = this.channelCount;

      notifyItemChanged(-1);
   }
}
