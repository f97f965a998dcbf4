/*
 * Holds the app's shared editor and playback state as public fields, reached through the static
 * instance that getInstance returns but that this class never assigns. The constructor sets
 * defaults and creates the sound pool, section clock, history and notifier. save writes only the
 * persistent subset to a SharedPreferences editor under short string keys. Play state, channel
 * choice, tabs and panel indexes are not saved, so they start from their defaults on every
 * construction.
 */
package app.bribenor;

import android.content.Context;
import android.content.SharedPreferences;

import app.bravaro.ChordList;
import app.bravaro.GrooveList;
import app.bravaro.History;
import app.bravaro.SongSections;
import app.util.Clipboard;
import text.buffer.Notifier;

public class AppSettings {

   public static AppSettings instance;

   public SongSections clock;
   public GrooveList soundPool;
   public History history;
   public Notifier objectPool;

   public boolean playing;
   public String lastProgression;

   public byte theme;
   public boolean repeatVisible;
   public boolean tickVisible;
   public boolean loop;
   public boolean soundSelected;
   public boolean progressionAsTimeline;
   public boolean followPosition;

   public int progressionSection;
   public int inputMode;
   public int activeTab;
   public int previousTab;
   public int mode;
   public int zoom;
   /**
    * One position per channel, indexes 0 to 4, saved in save under keys pl_ch_A to pl_ch_E in that
    * order.
    */
   public long[] channelPositions;

   public int sectionIndex;
   public int beatIndex;

   public int bravaRoSection;

   /** 0 stopped, 1 starting, 2 playing (progression); channelPlayState the same for one channel. */
   public int playState;
   public int channelPlayState;
   public int volume;

   /** Channel edited by the modifier panel: -1 all channels (time options), 0..4 a track, -2 template tab. */
   public int channel = -1;
   public int generalTab;
   public int modifierTab;
   public int mixerSection;
   public int sheetState;
   public int infoMode;
   public int libraryTrack;
   public int librarySlot;
   public boolean modified;
   public boolean soundOnTouch;
   public boolean playAsProgression;
   public boolean openingTemplate;
   public final Clipboard<ChordList> clipboard = new Clipboard<>(new ChordList());

   /**
    * Starts false in the constructor and is not written by save.
    */
   public boolean dirty;

   /**
    * Sets the defaults used before any saved values are applied. Play state, volume, mode and zoom
    * start at zero.
    */
   public AppSettings (Context context) {
      playing = false;
      theme = 1;

      progressionAsTimeline = false;
      tickVisible = true;
      loop = true;
      soundSelected = true;
      repeatVisible = false;
      inputMode = 0;
      mode = 0;
      activeTab = 0;
      zoom = 0;
      followPosition = true;

      progressionSection = 0;

      // Length 5 must match the five keys written in save; a shorter array would throw there.
      channelPositions = new long[5];
      sectionIndex = 0;
      beatIndex = 0;

      // Starts at 2, unlike the other section and index fields, and is saved under cpl_p_section.
      bravaRoSection = 2;

      playState = 0;
      volume = 0;

      objectPool = new Notifier(new ChordList());
      dirty = false;

      // soundPool is still null at this point, so the pool is built with arguments 8 and 16
      // together with a new clock and history.
      if (soundPool == null) {
         soundPool = new GrooveList(context, 8, 16);
         clock = new SongSections();
         history = new History();
      }
   }

   public static AppSettings getInstance() {
      return instance;
   }

   /**
    * Only writes to the editor. The caller must commit or apply it. Play state, volume, mode, zoom and
    * the indexes are not written.
    */
   public void save(SharedPreferences.Editor editor) {
      // lastProgression has no default and may still be null when saved.
      editor.putString("t_last_p", lastProgression);
      // The byte theme is widened to int here, so whatever loads it must narrow it back.
      editor.putInt("t_theme", theme);
      editor.putInt("t_p_section", progressionSection);
      editor.putInt("cpl_p_section", bravaRoSection);
      editor.putBoolean("t_repeat_v", repeatVisible);
      editor.putBoolean("t_tick_v", tickVisible);
      editor.putBoolean("t_loop", loop);
      editor.putBoolean("t_sound_sel", soundSelected);
      editor.putBoolean("t_p_as_timeline", progressionAsTimeline);
      editor.putBoolean("t_fol_pos", followPosition);
      editor.putInt("t_i_mode", inputMode);
      editor.putInt("t_act_tab", activeTab);

      // The key letters map to array indexes, A to 0 through E to 4; reordering either side swaps
      // channel positions on reload.
      editor.putLong("pl_ch_A", channelPositions[0]);
      editor.putLong("pl_ch_B", channelPositions[1]);
      editor.putLong("pl_ch_C", channelPositions[2]);
      editor.putLong("pl_ch_D", channelPositions[3]);
      editor.putLong("pl_ch_E", channelPositions[4]);
   }
}
