/*
 * Base for main-screen fragments. onViewCreated installs the layout's toolbar as the activity's
 * action bar, registers the fragment with the activity through a weak reference, and wires the
 * tempo, audio, label and navigator buttons. Taps open an AudioPanelDialog or the activity's menu,
 * and long taps show hint popups. The dialog's callback refreshes the volume icon and the tempo
 * label. onSelectionChanged turns a selected pitch set into a root, octave and interval code,
 * writes them into ChordCache.current and refreshes the activity's views from it. onStop detaches
 * the action bar, closes open dialogs and saves settings.
 */
package com.mivatia.pocketcomposer.activity.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.editor.EditorFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

import app.audiopanel.AudioPanelDialog;
import app.chart.ChartTCodec;
import app.chart.ChartTStringedView;
import app.chart.ChordBits;
import app.chord.Chord;
import app.chord.ChordCache;
import app.dialog.PitchWheelDialog;
import info.ChordInfo;
import app.notes.NoteNames;
import app.chords.ChordNotes;
import app.piano.PianoSection;
import app.main.AppSettings;
import app.main.PreferenceItem;
import data.scale.ScaleTables;
import chord.ChordCodec;
import chord.SymbolT;

import java.lang.ref.WeakReference;

/**
 * Abstract, so each concrete screen extends it; the callbacks with empty bodies here are defaults
 * a subclass can override.
 */
public abstract class BaseMainFragment extends Fragment
implements MainActivity.ActivityListener, View.OnClickListener, View.OnLongClickListener,
AudioPanelDialog.VolumeIconListener, PopupMenu.OnMenuItemClickListener, MainPanelController.SelectionListener, PitchWheelDialog.PitchWheelCallback 
{
  /**
   * Looked up in onViewCreated and set as the support action bar; onStop sets the action bar back
   * to null.
   */
  public Toolbar toolbar;
  /**
   * Set when the audio icon or tempo label is tapped; cleared to null by onVolumeIconChanged, and
   * by onStop after dismissing it.
   */
  public AudioPanelDialog valueDialog;
  /**
   * Optional in the layout, so every use checks for null; shows AudioEngine.tempo followed by "
   * bpm".
   */
  public LabelButton tempoButton;
  /**
   * Not looked up by onViewCreated, which wires its long click only if it is already non-null;
   * onReady writes a note name into it.
   */
  public LabelButton labelButton;
  /**
   * Saved to the activity's SharedPreferences in onStop, after its priority may have been reset
   * there.
   */
  public PreferenceItem settings;
  public IconButton navigatorButton;
  /**
   * Looked up without a null check, so the layout must contain R.id.audio_setting_icon.
   */
  public IconButton4 audioSettingIcon;

  /***** Fragment *****/

  @Override
  public void onCreate(Bundle savedState){
    super.onCreate(savedState);

    // The toolbar becomes the support action bar in onViewCreated, but this fragment adds no
    // options menu items.
    setHasOptionsMenu(false);
  }

  @Override
  public void onStop(){
    super.onStop();
    MainActivity act = (MainActivity) getActivity();
    if (act == null) return;

    // Priority is reset only when the audio helper is not showing, and before saveTo so the reset
    // is persisted.
    if (act.audioHelper != null && act.audioHelper.isShowing())
      act.audioHelper.dismiss();

    else settings.priority = 0;

    // Detaches this fragment's toolbar so the activity stops using a view from a stopped fragment.
    act.setSupportActionBar(null);

    if (valueDialog != null && valueDialog.isShowing()) {
      valueDialog.dismiss(); valueDialog = null;
    }

    // apply() queues the write asynchronously, so onStop does not block on disk I/O.
    SharedPreferences.Editor editor = act.preferences.edit();
    settings.saveTo(editor);
    editor.apply();
  }

  @Override
  public void onViewCreated(View v, Bundle savedState){
    MainActivity act = (MainActivity) getActivity();
    AppConfig config = AppConfig.getInstance();
    if (act == null) return;

    // Editor screens leave the activity's instrument button as it is; every other screen makes it
    // visible.
    if (!(this instanceof EditorFragment)) 
      act.instrumentButton.setVisibility(View.VISIBLE);
    // A weak reference lets the activity call back into the current screen without keeping a
    // destroyed fragment alive.
    act.currentListener = new WeakReference<>(this);

    toolbar = (Toolbar) v.findViewById(R.id.toolbar);
    act.setSupportActionBar(toolbar);

    androidx.appcompat.app.ActionBar ab = act.getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(false);
      ab.setDisplayShowTitleEnabled(false);
    }

    audioSettingIcon = (IconButton4) v.findViewById(R.id.audio_setting_icon);
    audioSettingIcon.setOnClickListener(this);
    audioSettingIcon.setActiveIcon(AudioEngine.getVolumeIcon());

    tempoButton = (LabelButton) v.findViewById(R.id.tempo);
    if (tempoButton != null) {
      tempoButton.setOnClickListener(this);
      tempoButton.setOnLongClickListener(this);
      // NoteNames.format writes into the shared NoteNames.chars and length fields, which the next
      // line reads, so nothing may run in between; the same steps recur in onVolumeIconChanged and
      // onToggle.
      NoteNames.format(AudioEngine.tempo, true);

      tempoButton.setTextChars(NoteNames.chars, 0, NoteNames.length, true, true);
      tempoButton.setTextString(" bpm", false, true);
    }

    if (labelButton != null)
      labelButton.setOnLongClickListener(this);

    if (navigatorButton != null) {

      // Shows hint 11 when the config allows it, offset upward by a quarter of the button's
      // height, e.g. -12 for a 48 px button.
      if (config.shouldShowHint(11))
        act.hintPopup.show(navigatorButton,
          act.getResources().getString(R.string.hint_summary_navigate),
          -(navigatorButton.getHeight() >> 2),
          11);

      navigatorButton.setOnLongClickListener(this);
    }
    audioSettingIcon.setOnLongClickListener(this);
  }

  /**** Menu item listener ****/

  @Override
  public boolean onMenuItemClick(MenuItem item){
    MainActivity act = (MainActivity) getActivity();
    if (act == null) return false;

    item.getItemId();
    // Returns false in every case, so the menu click is never consumed here.
    return false;
  }

  /**** View.onClickListener ****/

  @Override
  public void onClick(View view){
    int id = view.getId();
    MainActivity act = (MainActivity) getActivity();
    if (act == null) return;

    if (id == R.id.navigator_menu) {
      act.menuHelper.show();
    }
    else if (id == R.id.audio_setting_icon || id == R.id.tempo) {
      // Each tap builds a new dialog and keeps it in valueDialog so onStop can close it; this
      // fragment receives its volume icon changes.
      valueDialog = new AudioPanelDialog(act);
      valueDialog.volumeIconListener = this;
      valueDialog.show();
    }
  }

  /**** View.onLongClickListener *****/

  @Override
  public boolean onLongClick(View view){
    MainActivity act = (MainActivity) getActivity();
    AppConfig config = AppConfig.getInstance();
    if (act == null) return false;

    int id = view.getId();

    // Each branch fills the activity's shared hint popup, offsets it by minus a quarter of the
    // view's height and records the hint id: 11 for the navigator, 62 for every other view. The
    // branches run only with hints enabled, so setActiveIcon always receives 1.
    if (id == R.id.navigator_menu) {
      if (config.hintsEnabled) {
        act.hintPopup.messageView.setText(act.getResources().getString(R.string.hint_summary_navigate));
        act.hintPopup.iconView.setActiveIcon(config.hintsEnabled ? 1:0);
        act.hintPopup.showAt(view, -(view.getHeight() >> 2));
        act.hintPopup.hintId = 11;
        return true;
      }
    }
    else if (id == R.id.show_progression_line_icon) {
      if (config.hintsEnabled) {
        act.hintPopup.messageView.setText(act.getResources().getString(R.string.hint_summary_progression_line_icon));
        act.hintPopup.iconView.setActiveIcon(config.hintsEnabled ? 1:0);
        act.hintPopup.showAt(view, -(view.getHeight() >> 2));
        act.hintPopup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.audio_setting_icon) {
      if (config.hintsEnabled) {
        act.hintPopup.messageView.setText(act.getResources().getString(R.string.hint_summary_audio_setting));
        act.hintPopup.iconView.setActiveIcon(config.hintsEnabled ? 1:0);
        act.hintPopup.showAt(view, -(view.getHeight() >> 2));
        act.hintPopup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.tempo) {
      if (config.hintsEnabled) {
        act.hintPopup.messageView.setText(act.getResources().getString(R.string.hint_summary_audio_setting));
        act.hintPopup.iconView.setActiveIcon(config.hintsEnabled ? 1:0);
        act.hintPopup.showAt(view, -(view.getHeight() >> 2));
        act.hintPopup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.scale_tonality) {
      if (config.hintsEnabled) {
        act.hintPopup.messageView.setText(act.getResources().getString(R.string.hint_summary_scale_tonality));
        act.hintPopup.iconView.setActiveIcon(config.hintsEnabled ? 1:0);
        act.hintPopup.showAt(view, -(view.getHeight() >> 2));
        act.hintPopup.hintId = 62;
        return true;
      }
    }
    // Reached when hints are disabled or the view has no hint, leaving the long click unconsumed.
    return false;
  }

  /**** AudioPanelDialog.VolumeIconListener ****/

  @Override
  public void onVolumeIconChanged(int newIconRes){
    // The dialog reference is dropped, the icon takes the resource id passed in, and the tempo
    // label is rebuilt from AudioEngine.tempo.
    valueDialog = null;
    audioSettingIcon.setActiveIcon(newIconRes);

    if (tempoButton != null) {
      NoteNames.format(AudioEngine.tempo, true);

      tempoButton.setTextChars(NoteNames.chars, 0, NoteNames.length, true, true);
      tempoButton.setTextString(" bpm", false, true);
    }
  }

  @Override
  public void onAttached(MainActivity act){ }
  @Override
  public void onToggle(boolean active){
    // Rebuilds the tempo label whether the toggle turns on or off.
    if (tempoButton != null) {
      NoteNames.format(AudioEngine.tempo, true);

      tempoButton.setTextChars(NoteNames.chars, 0, NoteNames.length, true, true);
      tempoButton.setTextString(" bpm", false, true);
    }
  }
  @Override
  public void onReady(){
    // Row ChordNotes.rowIndex and column ScaleTables.state.step of chordTable give an index into
    // noteNames.
    labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], true, true);
  }

  @Override
  public void onItemSelected(String dir, int intervals, int steps) { }

  /**
   * lowBits holds pitches 0 to 62 with bit 0 a C, and highBits holds pitches from 63 up. With
   * snapping on, root, octave and code are derived here; otherwise ChordInfo.analyze fills them.
   * The result goes into ChordCache.current, views are refreshed, and for non-piano instruments
   * the chart from ctv is copied in.
   */
  @Override
  public void onSelectionChanged(ChordInfo ci, ChartTStringedView ctv){
    MainActivity act = (MainActivity) getActivity();
    if (act == null) return;

    if (act.settings.snapEnabled) {
      // Take the lowest set pitch as root and pack the bits above it into the chord code
      long lowBits = ci.lowBits;
      long highBits = ci.highBits;
      // Reset first because the code below is built with OR.
      ci.rootNote = 0;
      ci.code = 0;

      // Empty octaves are skipped 12 bits at a time, then the first set bit gives the root and bit
      // ends as its absolute pitch. Example: pitches 26, 30, 33 skip to bit 24, stop at note 2, so
      // rootNote is 2 and bit is 26.
      if (lowBits != 0) {
        int bit = 0;
        search:
        while (bit < 63) {
          if ((lowBits & 0xFFF) == 0) {
            lowBits >>= 12;
            bit += 12;
            continue;
          }
          for (int note = 0; note < 12 && bit < 63; note++, bit++) {
            if ((1L << note & lowBits) != 0) {
              ci.rootNote = note;
              break search;
            }
          }
        }
        // For the example, 26 / 12 = 2, so octave is 2 minus octaveBase.
        ci.octave = bit / 12 - ci.octaveBase;

        // Shifts both words down so the root sits at bit 0; high-word pitches 63 or more semitones
        // above the root do not fit and are kept in upper.
        long intervals = (ci.highBits << 63 - bit | ci.lowBits >> bit) & Long.MAX_VALUE;
        long upper = ci.highBits >> bit;
        // Slices of 24 bits are ORed onto the same bits, so the code records each interval modulo
        // 24. Example: pitches 30 and 33 give intervals 4 and 7, code 0x91; a pitch 28 above the
        // root would also set bit 4.
        for (int remaining = 63; remaining > 24; remaining -= 24) {
          ci.code |= (int) (intervals & 0xFFFFFF);
          intervals >>= 24;
        }
        ci.code |= (int) (intervals & 0x7FFFF);

        // Continues the same fold: interval 63 is 15 modulo 24, so upper's first 9 bits go to code
        // bits 15 to 23, and later slices start at intervals 72, 96 and 120, each landing at bit
        // 0.
        if (upper > 0) {
          ci.code |= (int) ((0x1FF & upper) << 15);
          upper >>= 9;
          ci.code |= (int) (upper & 0xFFFFFF);
          upper >>= 24;
          ci.code |= (int) (upper & 0xFFFFFF);
          ci.code |= (int) (upper >> 24 & 0x3F);
        }
      } else {
        // Bit indexes here are offsets from pitch 63; with no pitches at all the search runs past
        // the end and root note and code stay 0.
        int bit = 0;
        search:
        while (bit < 63) {
          if ((highBits & 0xFFF) == 0) {
            highBits >>= 12;
            bit += 12;
            continue;
          }
          for (int note = 0; note < 12 && bit < 63; note++, bit++) {
            if ((1L << note & highBits) != 0) {
              // High-word bit n is pitch 63 + n, whose pitch class is (n + 3) modulo 12; e.g. bit
              // 1 is pitch 64, class 4.
              ci.rootNote = (note + 3) % 12;
              break search;
            }
          }
        }
        // Adds 63 back for the absolute pitch; pitch 64 gives octave 5 minus octaveBase.
        ci.octave = (bit + 63) / 12 - ci.octaveBase;

        long intervals = (ci.highBits << 63 - bit | ci.highBits >> bit) & Long.MAX_VALUE;
        for (int remaining = 63; remaining > 24; remaining -= 24) {
          ci.code |= (int) (intervals & 0xFFFFFF);
          intervals >>= 24;
        }
        ci.code |= (int) (intervals & 0x7FFFF);
      }
    } else {
      ci.analyze();
    }
    // Piano sections take the chord's octave. Other instruments take the selected octave in that field
    // instead.
    boolean wv = act.instrumentController instanceof PianoSection;
    int scale = wv ? ci.octave : AppSettings.instance.octave;

    long pitches1 = ci.lowBits;
    long pitches2 = ci.highBits;

    long root = 0;

    // This root is the voicing: the set shifted down by whole octaves so the lowest occupied
    // octave starts at bit 0, keeping pitch classes in place. Example: pitches 26, 30, 33 shift by
    // 24 to bits 2, 6, 9.
    if (pitches1 != 0) {
      int pitchIterator = 0;
      while (pitchIterator < 63 && (pitches1 & 0xFFF) == 0) {
        pitches1 >>= 12;
        pitchIterator += 12;
      }
      int rbl = 63 - pitchIterator;
      root = (ci.lowBits >> pitchIterator | ci.highBits << rbl) & Long.MAX_VALUE;

      // The guard keeps the loop from spinning forever on an empty set.
      if (root > 0)
        while ((root & 0xFFF) == 0) root >>= 12;

    } else {
      int pitchIterator = 0;
      while (pitchIterator < 63 && (pitches2 & 0xFFF) == 0) {
        pitches2 >>= 12;
        pitchIterator += 12;
      }
      // The high word starts at pitch 63, three semitones above a C.
      root = ((ci.highBits >> pitchIterator) << 3) & Long.MAX_VALUE;

      // After the shift by 3 the first octave can be empty: pitch 72 is high bit 9, lands on bit
      // 12, and this loop moves it to bit 0, a C.
      if (root > 0)
        while ((root & 0xFFF) == 0) root >>= 12;

    }

    int code, rcode;

    code = ci.code;
    rcode = ci.rootNote;
    ChordCache.setRoot(rcode, rcode, false);
    {
      Chord r = ChordCache.current;
      ChordCodec.normalizeFlags(code, 0, r, true);
      ChordCodec.writeChordName(r.symbol, r.symbolCode, true);
      {
        // Set after normalizeFlags and writeChordName, so r keeps the code taken from the
        // selection.
        r.code = code;

        r.voicingCode = root;
        r.intervalCount = (byte) ChordCache.pitchCount(r.intervalCode);
        r.voicingPitchesCount = (byte) ChordCache.pitchCount(root);
        r.voicingId = -2;
        r.octave = (byte) scale;
        r.octaveOffset = 0;

        // Omission starts from the full interval set with nothing omitted.
        r.omissionIntervalCode = r.intervalCode;
        r.omission.reset();
        ChordCache.update(r);
        ChordCache.update(r);
        r.chart.reset();

        // Cleared here; only the non-piano path below refills them from encoded frets.
        r.pitches1 = 0;
        r.pitches2 = 0;
        ChordCache.refresh();
      }
    }

    // Volume is forced to 3 before being passed with the current chord mask to the presenter.
    act.settings.volume = 3;
    act.presenter.resetQuery(ChordCache.getChordMask(), act.settings.volume);

    act.omissionView.refresh();
    act.instrumentController.refreshSettings();

    if (!wv) {
      // ChartTCodec.encodedResult is read right after encodeFrets, so the two calls must stay in this order.
      ChartTCodec.encodeFrets(ctv.tab);
      ChordBits chordBits = ChartTCodec.encodedResult;
      {
        // Runs after r.chart.reset() above, so the copied chart and fret pitches are what the
        // current chord keeps.
        ChordCache.current.chart.copyFrom(ctv);

        ChordCache.current.pitches1 = chordBits.low;
        ChordCache.current.pitches2 = chordBits.high;
      }
    }

    // Runs last so the symbol view shows the chord with every field already set.
    act.instrumentController.symbolView.set(ChordCache.current);
  }

  @Override
  public void onOctaveSet(int octave) {  }

  @Override
  public void onInversionChanged() { }

  @Override
  public void onVoicingChanged() { }

  @Override
  public void onSymbolSelected(SymbolT symbol){  }

  @Override
  public void onOffsetChanged(float x, View view) { }

  @Override
  public void onCollapsed(View view) { }

  @Override
  public void onExpanded(View view) { }

  @Override
  public void onSubscriptionChanged(){ }

  @Override
  public void onStateChanged(int id, View view, int index, boolean now){ }

  @Override
  public void onActivityResultReceived(MainActivity act, Intent data, int reqCode){ }

  @Override
  public void onRefreshRequested() { }

  /**
   * Returns false, so this base class never reports the back press as handled.
   */
  @Override
  public boolean handleBack() { return false; }

  @Override
  public boolean handleBackConsumed() { return false; }
}
