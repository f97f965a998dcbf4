/*
 * Fills a RecyclerView with the chord charts for the current chord and keeps it in step with
 * reloads. setActive shows the section's progress bar and submits updateTask to the task runner.
 * Its execute fills newItems through loadItems and the voicer, posts selectionUpdater, computes a
 * DiffUtil result and then posts the task itself. On the view's thread, run then calls swapBuffers
 * and dispatches the diff. Only one load runs at a time: a request made during a load sets the
 * task state to 1, and that request is replayed when the running load ends. onBindViewHolder
 * copies each chart into its StringedChartView.
 */
package app.chart2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import list.BaseListAdapter;
import list.ListItem;
import app.chart.ChartT;
import app.chart.ChartTExtended;
import app.chart.ChordVoicer;
import app.chord.Chord;
import app.chord.ChordCache;
import android.view.LayoutInflater;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.instrument.stringed.StringedChartView;
import tables.BitTables;
import text.buffer.GrowableList;
import text.buffer.IntList;
import threads.Task;

import java.util.Objects;

public final class ChartSnapAdapter extends BaseListAdapter {
   /**
    * listLimit caps the rows, fretboardState is the voicer that loadItems drives, and minFret and
    * fretsUsed are pushed to every chart view.
    */
   public ChartSettings settings;

   /**
    * When set, it must be a StringedSection, because the progress bar, the play call and the
    * released check all cast to that type.
    */
   public ChartSnapAdapter.ChartSnapListener listener;
   public Task updateTask = new Task() {
      @Override
      public void execute(Task task) {
         ChartSnapAdapter adapter = ChartSnapAdapter.this;
         // The argument is not read; loadItems always refills newItems itself.
         adapter.loadItems(adapter.newItems);
         if (ChartSnapAdapter.this.listener != null) {
            // It is posted ahead of the task itself, so on the view's thread it reads newItems
            // before run calls swapBuffers.
            ChartSnapAdapter.this.recyclerView.post(ChartSnapAdapter.this.selectionUpdater);
         }

         // The diff is built here from items and newItems, so run only has to dispatch the
         // finished result.
         ChartSnapAdapter.this.updateDiff();
         // View.post runs the second half, run, on the view's thread.
         ChartSnapAdapter.this.recyclerView.post(this);
      }

      @Override
      public void run() {
         // Loading is cleared first. Otherwise the setActive call below would find loading still
         // true, only mark the state again, and submit nothing.
         ChartSnapAdapter.this.setLoading(false);
         // A load overtaken by a newer request (see setActive) is dropped; the newer one starts now.
         if (this.state != 0) { this.state = 0; ChartSnapAdapter.this.setActive(false); return; }
         ChartSnapAdapter.this.swapBuffers();
         BaseListAdapter adapter = ChartSnapAdapter.this;
         // Applies the diff computed in execute to the adapter's rows.
         adapter.diffResult.dispatchUpdatesTo(adapter);
         ChartSnapAdapter.this.onDataLoaded();
      }
   };
   public final Runnable selectionUpdater = new Runnable() {
      @Override
      public void run() {
         // It reads the first chart, or null when the load found none.
         ChartSnapAdapter adapter = ChartSnapAdapter.this;
         GrowableList<ChartT> newItems = adapter.newItems;
         int size = newItems.size;
         ChartSnapAdapter.ChartSnapListener listener = adapter.listener;
         ChartT chart;
         if (size > 0) {
            chart = (ChartT)newItems.elements[0];
         } else {
            chart = null;
         }

         // Nothing plays for a section released (updateViews) after this was posted, nor for a
         // load overtaken by a newer request: its chart would replace the chord just picked.
         if (((StringedSection)listener).activityRef == null || adapter.updateTask.state != 0) return;
         ((StringedSection)listener).playSong(chart, false);
      }
   };

   public ChartSnapAdapter(Context context, RecyclerView view, ChartSettings settings) {
      // settings.listLimit is also handed to the base adapter.
      super(context, view, null, settings.listLimit);
      this.settings = settings;
   }

   /**
    * Returns null for any position outside the loaded items, including the placeholder row shown
    * while the list is empty.
    */
   public ChartT chordAt(int position) {
      return position >= 0 && position < this.items.size ? (ChartT)this.items.elements[position] : null;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ChartSnapAdapter.ChartViewHolder chartHolder = (ChartSnapAdapter.ChartViewHolder)holder;
      GrowableList<ChartT> list = this.items;
      ChartT chart = (ChartT)list.elements[position];
      // getItemCount reports one row even for an empty list, so position 0 can arrive with no
      // charts. The else branch then draws a blank chart.
      if (list.size > 0) {
         StringedChartView view = chartHolder.chartView;
         int tonality = ChordCache.current.tonalityIndex;
         int offset = BitTables.stringCount;
         ChartT state = view.chartState;
         Objects.requireNonNull(state);
         state.tab = chart.tab;
         state.fingering = chart.fingering;
         state.capoFinger = chart.capoFinger;
         state.fingerDistance = chart.fingerDistance;
         state.fretUsedDistance = chart.fretUsedDistance;
         state.fingerCount = chart.fingerCount;
         state.firstFret = chart.firstFret;
         state.lastFret = chart.lastFret;
         state.bassFret = chart.bassFret;
         state.bassString = chart.bassString;
         state.muteStringBelowBass = chart.muteStringBelowBass;
         state.muteStringBetween = chart.muteStringBetween;
         state.openChord = chart.openChord;
         state.allStringFretted = chart.allStringFretted;
         state.isFingerCapo = chart.isFingerCapo;
         ChartTExtended extendedState = view.chartState;
         extendedState.barreOffset = tonality;
         extendedState.capoOffset = offset;
         int fingerDistance = chart.fingerDistance;
         float ratio;
         // The difficulty ratio is fingerDistance over 50, capped at 1. For example, 25 gives 0.5
         // and 80 gives 1.0.
         if (fingerDistance > 50) {
            ratio = 1.0F;
         } else {
            ratio = (float)fingerDistance / 50.0F;
         }

         view.difficultyRatio = ratio;
         // one bit for the tonality in each of five 12-step blocks
         long mask = 1L << tonality;
         // For tonality 2 the set bits are 2, 14, 26, 38 and 50.
         view.highlightMask = 1L << tonality + 12 | 1L << tonality + 24 | 1L << tonality + 36 | mask | 1L << tonality + 48;
         // The vertical dot inset is a per-string-count ratio from BitTables scaled by the chart
         // height.
         view.dotInsetY = BitTables.dotInsetRatios[offset] * view.chartHeight;
         // Layout is requested only when resizeLineBuffers returns true, while a redraw is
         // requested on every bind.
         if (view.resizeLineBuffers(offset, 6)) {
            view.requestLayout();
         }

         view.invalidate();
      } else {
         StringedChartView view = chartHolder.chartView;
         ChartTExtended state = view.chartState;
         state.tab = 0L;
         state.fingering = 0L;
         state.capoFinger = 0L;
         state.fingerDistance = 0;
         state.fretUsedDistance = 0;
         state.fingerCount = 0;
         state.firstFret = 0;
         state.lastFret = 0;
         state.bassFret = 0;
         state.bassString = 0;
         state.muteStringBelowBass = 0;
         state.muteStringBetween = 0;
         state.openChord = false;
         state.allStringFretted = false;
         state.isFingerCapo = false;
         int offset = BitTables.stringCount;
         state.capoOffset = offset;
         state.barreOffset = 0;
         view.highlightMask = 0L;
         // The blank chart passes 0 where a filled chart passes 6.
         if (view.resizeLineBuffers(offset, 0)) {
            view.requestLayout();
         }

         view.invalidate();
      }

      StringedChartView view = chartHolder.chartView;
      int minFret = this.settings.minFret;
      int fretsUsed = this.settings.fretsUsed;
      // The settings are copied to the view, and a relayout is requested only when either value
      // differs from what the view already holds.
      if (fretsUsed != view.bassLocation || minFret != view.handConfiguration) {
         view.bassLocation = fretsUsed;
         view.handConfiguration = minFret;
         view.requestLayout();
         view.invalidate();
      }

   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
      // The row is inflated without attaching it, since the RecyclerView attaches it itself.
      View view = LayoutInflater.from(group.getContext()).inflate(R.layout.stringed_chart_snap_recycler_item, group, false);
      return new ChartSnapAdapter.ChartViewHolder(view);
   }

   @Override
   public int getItemCount() {
      // An empty list still shows one placeholder row. Otherwise the count is capped, so 55 charts
      // with listLimit 40 show 40 rows.
      int size = this.items.size;
      if (size == 0) {
         size = 1;
      } else {
         size = Math.min(size, this.settings.listLimit);
      }

      return size;
   }

   @Override
   public boolean areContentsTheSame(ListItem first, ListItem second) {
      ChartT firstChart = (ChartT)first;
      ChartT secondChart = (ChartT)second;
      return false;
   }

   @Override
   public void onDataLoaded() {
      this.recyclerView.smoothScrollToPosition(0);
      ChartSnapAdapter.ChartSnapListener listener = this.listener;
      if (listener != null) {
         Objects.requireNonNull(listener);
      }

   }

   @Override
   public void updateDiff() {
      // The old size comes from getItemCount over items, and the new size counts newItems the same
      // way, so both sides include the placeholder row when a list is empty.
      this.diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
         @Override
         public boolean areContentsTheSame(int oldPosition, int newPosition) {
            ChartT oldChart = (ChartT) ChartSnapAdapter.this.items.get(oldPosition);
            ChartT newChart = (ChartT) ChartSnapAdapter.this.newItems.get(newPosition);
            return oldChart == null || newChart == null;
         }

         @Override
         public boolean areItemsTheSame(int oldPosition, int newPosition) {
            ChartT oldChart = (ChartT) ChartSnapAdapter.this.items.get(oldPosition);
            ChartT newChart = (ChartT) ChartSnapAdapter.this.newItems.get(newPosition);
            // Two rows are the same item when their charts share a tab value, or when both charts
            // are absent.
            if (oldChart != null && newChart != null) {
               return oldChart.tab == newChart.tab;
            }

            return oldChart == null && newChart == null;
         }

         @Override
         public Object getChangePayload(int oldPosition, int newPosition) {
            ChartT oldChart = (ChartT) ChartSnapAdapter.this.items.get(oldPosition);
            ChartT newChart = (ChartT) ChartSnapAdapter.this.newItems.get(newPosition);
            return null;
         }

         @Override
         public int getNewListSize() {
            // Counted as getItemCount counts the shown rows.
            int size = ChartSnapAdapter.this.newItems.size;
            return size == 0 ? 1 : Math.min(size, ChartSnapAdapter.this.settings.listLimit);
         }

         @Override
         public int getOldListSize() {
            return ChartSnapAdapter.this.getItemCount();
         }
      });
   }

   @Override
   public void loadItems(GrowableList list) {
      // The list argument is ignored. newItems becomes the voicer's candidates list and is emptied
      // first, so a mask of 0 leaves no charts.
      ChordVoicer voicer = this.settings.fretboardState;
      GrowableList<ChartT> candidates = this.newItems;
      Chord chord = ChordCache.current;
      int mask = ChordCache.voicingMask(chord.voicingCode);
      byte bassIndex = chord.bassIndex;
      voicer.candidates = candidates;
      candidates.size = 0;
      if (mask != 0) {
         // With the voicer disabled, only the chord's bass is used as a root. Otherwise every
         // chord tone is voiced as a root.
         if (!voicer.enabled) {
            voicer.generateVoicings(mask, bassIndex);
         } else {
            // every set bit of the mask, bass included, is a root to voice
            int bits = 1 << bassIndex | mask;
            voicer.chordMask.size = 0;
            int root = 0;
            // For mask 0b10010001 and bassIndex 4, the set bits are 0, 4 and 7. That gives roots
            // 0, 4 and 7, and each is voiced in turn with the full mask.
            while (bits > 0) {
               if ((bits & 1) != 0) {
                  IntList roots = voicer.chordMask;
                  roots.data[roots.size++] = root;
               }

               bits >>= 1;
               root++;
            }

            for (int index = 0; index < voicer.chordMask.size; ++index) {
               voicer.generateVoicings(mask, voicer.chordMask.data[index]);
            }
         }
      }

   }

   @Override
   public void saveItem(ListItem item) {
      ChartT chart = (ChartT)item;
   }

   public void setActive(boolean resetAudio) {
      if (resetAudio) {
         AudioSyncNotifier.getInstance().resetListeners();
      }

      ChartSnapAdapter.ChartSnapListener listener = this.listener;
      if (listener != null) {
         ((StringedSection)listener).progressBar.setVisibility(0);
      }

      // Loads share newItems, so one runs at a time: a reload asked for meanwhile starts when the
      // running one ends (see updateTask.run), instead of refilling the list run is to show.
      if (this.loading) { this.updateTask.state = 1; return; }
      this.setLoading(true);
      AppConfig.getInstance().taskRunner.submit(this.updateTask);
   }

   /**
    * Looks the chart view up once, when the holder is created, so each bind can reuse it.
    */
   public static class ChartViewHolder extends RecyclerView.ViewHolder {
      public final StringedChartView chartView;

      public ChartViewHolder(View view) {
         super(view);
         this.chartView = (StringedChartView)view.findViewById(R.id.stringedChartView);
      }
   }

   public interface ChartSnapListener {
   }
}
