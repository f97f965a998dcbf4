/*
 * Edits one harmony style from a bottom sheet: buttons open list dialogs, toggle lists set or
 * clear bits, and icons add, rename, duplicate or delete styles in the fragment's library view.
 * Every edit writes into the shared params object, mostly into packed fields of its 64-bit flags2,
 * and then asks the fragment's harmony view to redraw the chart. List-dialog results come back
 * through the loadingDialog callback registered in the constructor, keyed by the id passed to
 * showList. updateViews copies params back onto every control, so params must be assigned before
 * the sheet is shown or touched. After library changes the sheet re-reads the current item and
 * calls updateViews again.
 */
package app.harmony;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.harmony.HarmonyFragment;
import com.mivatia.pocketcomposer.activity.main.harmony.HarmonyParamsLibraryView;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.list.ListViewBase.ListViewListener;

import app.bravaro.OnChordActionListener;
import app.bravaro.TimelineChord;
import app.dialog.ActionDialog;
import app.dialog.ListDialog;
import app.dialog.TextInputDialog;
import app.dialog.YesNoDialog;
import app.cyrorio.TimedItem;
import app.hint.HintBar;
import listmodel.ListAdapter;
import listmodel.ListItem;
import app.notes.NoteNames;
import java.util.Objects;

/**
 * Listens to its own buttons, the toggle lists and the shared list dialog; the two onItemSelected
 * overloads come from different interfaces, one for list rows and one for dialog picks.
 */
public class HarmonyParamsSheet extends BottomSheetDialog
    implements View.OnClickListener,
  View.OnLongClickListener,
  ListViewListener,
  OnChordActionListener,
  ListDialog.Callback {

  /**
   * The constructor casts its context to this type, so the sheet can only be built from a
   * MainActivity.
   */
  public MainActivity activity;
  public HarmonyFragment fragment;
  /**
   * The style being edited. The constructor leaves it unset, so whoever opens the sheet must
   * assign it before any input or updateViews call. It is replaced by the library's current item
   * after new, duplicate and delete.
   */
  public HarmonyStyle params;


  public LabelButton scaleSearchButton;
  public LabelButton chordSearchButton;
  public LabelButton maxColumnButton;
  public LabelButton gradeOrderButton;

  /**
   * Toggle lists whose rows map to bits: chordTypeList row p to bit p+3 of the symbol code,
   * chordGroupList row p to bit p of the color index, and gradeBitsList row p to bit p of the
   * accent. panelSettingsList rows 0 and 1 map to flags2 bits 61 and 60.
   */
  public ListViewBase chordTypeList;
  public ListViewBase gradeBitsList;
  public ListViewBase chordGroupList;
  public ListViewBase dominantChordTypeList;
  public ListViewBase panelSettingsList;

  /**
   * Labels from string arrays. The dialogs return an index into the same array, and that index is
   * written to params, so array order must match the stored values.
   */
  public String[] columnOptions;
  public String[] gradeOrderOptions;
  public String[] chordTypeOptions;
  public String[] scaleSearchOptions;

  public HarmonyParamsSheet(Context context, HarmonyFragment fragment) {
    super(context);
    this.activity = (MainActivity) context;
    this.fragment = fragment;

    setContentView(R.layout.harmony_params_bottom_sheet);
    // Routes picks from the fragment's shared list dialog to onItemSelected(String, int, int), so
    // every later showList call reports back to this sheet.
    fragment.loadingDialog.listener = this;

    Resources resources = context.getResources();

    scaleSearchOptions = resources.getStringArray(R.array.harmony_scale_search);
    chordTypeOptions = resources.getStringArray(R.array.harmony_chord_type_entries);
    gradeOrderOptions = resources.getStringArray(R.array.harmony_order_entries);
    columnOptions = resources.getStringArray(R.array.columns_entries);

    scaleSearchButton = findViewById(R.id.harmony_scale_search_type);
    scaleSearchButton.setOnClickListener(this);
    scaleSearchButton.setOnLongClickListener(this);

    chordSearchButton = findViewById(R.id.harmony_chord_search_type);
    chordSearchButton.setOnClickListener(this);
    chordSearchButton.setOnLongClickListener(this);

    gradeOrderButton = findViewById(R.id.harmony_grade_order);
    gradeOrderButton.setOnClickListener(this);
    gradeOrderButton.setOnLongClickListener(this);

    gradeBitsList = findViewById(R.id.harmony_grades_bits);
    gradeBitsList.setListViewListener(this);

    panelSettingsList = findViewById(R.id.harmony_panel_settings);
    panelSettingsList.setListViewListener(this);

    IconButton icon = findViewById(R.id.close_icon);
    // The icon buttons and the max column button are null-checked, unlike the lists and search
    // buttons, so a layout without them still builds the sheet; the absent control simply has no
    // action.
    if (null != icon) {
      icon.setOnClickListener(this);
      icon.setOnLongClickListener(this);
    }

    icon = findViewById(R.id.harmony_params_new);
    if (null != icon) {
      icon.setOnClickListener(this);
      icon.setOnLongClickListener(this);
    }

    icon = findViewById(R.id.harmony_params_rename);
    if (null != icon) {
      icon.setOnClickListener(this);
      icon.setOnLongClickListener(this);
    }

    icon = findViewById(R.id.harmony_params_duplicate);
    if (null != icon) {
      icon.setOnClickListener(this);
      icon.setOnLongClickListener(this);
    }

    icon = findViewById(R.id.harmony_params_delete);
    if (null != icon) {
      icon.setOnClickListener(this);
      icon.setOnLongClickListener(this);
    }

    maxColumnButton = findViewById(R.id.max_column);
    if (null != maxColumnButton) {
      maxColumnButton.setOnClickListener(this);
      maxColumnButton.setOnLongClickListener(this);
    }

    chordTypeList = findViewById(R.id.harmony_chord_type);
    chordGroupList = findViewById(R.id.harmony_chord_group);
    chordTypeList.setListViewListener(this);
    chordGroupList.setListViewListener(this);

    dominantChordTypeList = findViewById(R.id.harmony_dominant_chord_type);
    dominantChordTypeList.setListViewListener(this);
  }

  /**
   * Selecting a row turns a feature on by ORing the row's bit into the matching params field. For
   * example, chord-type row 2 sets bit 5, which adds 32 to the symbol code. Unknown list ids
   * return without a redraw.
   */
  @Override
  public void onItemSelected(
    ListViewBase listView,
    ListAdapter adapter,
    ListItem item, int position) {
    if (null == activity) return;
    int id = listView.getId();

    if (id == R.id.harmony_chord_type) {
      int symbolCode = params.getSymbolCode() | (1 << (position + 3));
      params.setSymbolCode(symbolCode);

    } else if (id == R.id.harmony_dominant_chord_type) {
      // The dominant list holds a single choice. Bits 56-59 of flags2 are cleared and position+1
      // is written there, so row 0 stores 1. updateViews selects getSpecialChord()-1 to get the
      // row back.
      long specialChord = (long) (position + 1);
      params.flags2 = (params.flags2 & 0xF0FFFFFFFFFFFFFFL) | (specialChord << 56);

      fragment.harmonyView.updateChart(params, true);
      return;

    } else if (id == R.id.harmony_chord_group) {
      int chordGroup = params.getColorIndex() | (1 << position);
      params.setColorIndex(chordGroup);

    } else if (id == R.id.harmony_grades_bits) {
      int accentBit = params.getAccent() | (1 << position);
      params.setAccent(accentBit);

    } else if (id == R.id.harmony_panel_settings) {

      // Row 0 sets flags2 bit 61 and row 1 sets bit 60; updateViews reads them back through
      // isHighlighted and isLocked. Only the lock row also refreshes the parallel scales and
      // progression slots.
      if (position == 0) {

        long value = 0x2000000000000000L;
        params.flags2 = (params.flags2 & 0xDFFFFFFFFFFFFFFFL) | value;

        fragment.harmonyView.updateChart(params, true);
      }
      else if (position == 1) {

        long value = (0x1L << 60);
        params.flags2 = (params.flags2 & 0xEFFFFFFFFFFFFFFFL) | value;

        fragment.harmonyView.updateChart(params, true);
        fragment.updateParallelScales(params);
        fragment.updateProgressionSlots(params);
      }

      return;

    } else return;

    // Only the three bit-field branches reach this shared redraw; the dominant and panel branches
    // redraw and return above.
    fragment.harmonyView.updateChart(params, true);
  }

  /**
   * A long press keeps only the pressed row on, because the field is replaced by that one bit;
   * grade row 3, for example, leaves the accent at 8. updateViews is needed so the other rows are
   * redrawn as off.
   */
  @Override
  public void onItemLongPress(
    ListViewBase listView,
    ListAdapter adapter,
    ListItem item, int position) {
    if (null == activity) return;
    int id = listView.getId();

    if (id == R.id.harmony_chord_type) {
      params.setSymbolCode(1 << (position + 3));

    } else if (id == R.id.harmony_chord_group) {
      params.setColorIndex(1 << position);

    } else if (id == R.id.harmony_grades_bits) {
      params.setAccent(1 << position);

    } else return;

    // The list shows the one row left on.
    updateViews();
    fragment.harmonyView.updateChart(params, true);
  }

  /**
   * Clicking a row turns its feature off by clearing the same bit that onItemSelected sets.
   * Chord-group row 1, for example, clears bit 1 (value 2) and leaves the other groups untouched.
   */
  @Override
  public void onItemClick(
    ListViewBase listView,
    ListAdapter adapter,
    ListItem item, int position) {
    if (null == activity) return;
    int id = listView.getId();

    if (id == R.id.harmony_chord_type) {
      int symbolCode = params.getSymbolCode() & ~(1 << (position + 3));
      params.setSymbolCode(symbolCode);
      fragment.harmonyView.updateChart(params, true);

    } else if (id == R.id.harmony_chord_group) {
      int chordGroup = params.getColorIndex() & ~(1 << position);
      params.setColorIndex(chordGroup);
      fragment.harmonyView.updateChart(params, true);

    } else if (id == R.id.harmony_grades_bits) {
      int accentBit = params.getAccent() & ~(1 << position);
      params.setAccent(accentBit);
      fragment.harmonyView.updateChart(params, true);
    }

    else if (id == R.id.harmony_panel_settings) {

      // Clears bit 61 or bit 60, the reverse of the panel rows in onItemSelected.
      if (position == 0) {
        params.flags2 = (params.flags2 & 0xDFFFFFFFFFFFFFFFL);
        fragment.harmonyView.updateChart(params, true);
      }
      else if (position == 1) {
        // locked for edit
        params.flags2 = (params.flags2 & 0xEFFFFFFFFFFFFFFFL);
        fragment.harmonyView.updateChart(params, true);

        fragment.updateParallelScales(params);
        fragment.updateProgressionSlots(params);
      }
    }
    fragment.harmonyView.updateChart(params, true);
  }


  /**
   * Receives picks from the shared list dialog. id is the one passed to showList in onClick, and
   * index is the row in the matching options array. Each branch updates its button label and packs
   * the index into flags2, then the chart and library view refresh.
   */
  @Override
  public void onItemSelected(String item, int index, int id) {

    if (id == R.id.harmony_scale_search_type) {

      scaleSearchButton.setTextString(item, true, true);
      params.name.writeString(item, true);

      long value = index;
      // The mask clears flags2 bits 20-23 before the index is shifted in; index 5 becomes
      // 0x500000. Four bits hold indices 0-15.
      params.flags2 = (params.flags2 & 0xFFFFFFFFFF0FFFFFL) | (value << 20);

      fragment.updateParallelScales(params);
      fragment.updateProgressionSlots(params);


      // Scale options 4, 5 and 6 show the dominant chord list with the stored choice. updateViews
      // applies the same rule, so the two must stay in step.
      if (index == 4 || index == 5 || index == 6) {
        dominantChordTypeList.setVisibility(View.VISIBLE);
        int dominant = params.getSpecialChord();
        dominantChordTypeList.setSelectedPosition(dominant - 1, true);
      }
      else {
        dominantChordTypeList.setVisibility(View.GONE);
      }

      scaleSearchButton.requestLayout();


    } else if (id == R.id.max_column) {

      maxColumnButton.setTextString(item, true, true);

      // Stored one higher than the row, across bits 44-51: row 0 is saved as 1. The dialog and
      // updateViews subtract 1 from getSymbolDifficulty to get the row back.
      long value = (long) (index + 1);
      params.flags2 = (params.flags2 & 0xFFF00FFFFFFFFFFFL) | (value << 44);

      maxColumnButton.requestLayout();

    }
    else if (id == R.id.harmony_grade_order) {

      gradeOrderButton.setTextString(item, true, true);
      long value = index;
      // Clears bits 32-35 and writes the order index there.
      params.flags2 = (params.flags2 & 0xFFFFFFF0FFFFFFFFL) | (value << 32);

      gradeOrderButton.requestLayout();

    }
    else if (id == R.id.harmony_chord_search_type) {

      chordSearchButton.setTextString(item, true, true);
      long value = index;
      // Clears bits 52-55 for the chord search index. Option 0 shows the per-type list and any
      // other option shows the chord group list. INVISIBLE keeps the hidden list's space in the
      // layout, unlike the GONE used for the dominant list.
      params.flags2 = (params.flags2 & 0xFF0FFFFFFFFFFFFFL) | (value << 52);

      if (index == 0) {
        chordTypeList.setVisibility(View.VISIBLE);
        chordGroupList.setVisibility(View.INVISIBLE);
      }
      else {
        chordTypeList.setVisibility(View.INVISIBLE);
        chordGroupList.setVisibility(View.VISIBLE);
      }

      chordSearchButton.requestLayout();
    }

    fragment.harmonyView.updateChart(params, true);
    fragment.paramsLibraryView.refreshState();
  }

  /**
   * Required by OnChordActionListener.
   */
  @Override
  public void onChordSelected(
    TimelineChord chord,
    int chordIndex,
    boolean allLocked,
    boolean allLongPress) {
    // not used
  }

  @Override
  public void onClick(View view) {
    // Both the activity and the fragment are needed, because the dialogs, the library view and the
    // chart all come from the fragment.
    if (null == activity) return;
    if (null == fragment) return;
    int id = view.getId();
    Resources res = activity.getResources();

    // top buttons, select
    if (id == R.id.harmony_scale_search_type) {

      // The dialog opens on the row currently stored in params and reports the choice to
      // onItemSelected with this same id.
      fragment.loadingDialog.showList(
        scaleSearchOptions,
        null,
        R.id.harmony_scale_search_type,
        res.getString(R.string.harmony_type),
        params.getGroup(),
        null);
    }
    else if (id == R.id.harmony_chord_search_type) {
      fragment.loadingDialog.showList(
        chordTypeOptions,
        null,
        R.id.harmony_chord_search_type,
        res.getString(R.string.harmony_chord),
        params.getAccidental(),
        null);
    }
    else if (id == R.id.harmony_grade_order) {
      fragment.loadingDialog.showList(
        gradeOrderOptions,
        null,
        R.id.harmony_grade_order,
        res.getString(R.string.harmony_order),
        params.getLevel(),
        null);
    }

    // control icons
    else if (id == R.id.close_icon) {
      dismiss();
    }
    else if (id == R.id.harmony_params_new) {

      HarmonyParamsLibraryView library = fragment.paramsLibraryView;
      // The new item is named after the current scale search option, so getGroup must be a valid
      // index into scaleSearchOptions.
      String scaleName = scaleSearchOptions[params.getGroup()];

      // With an item at the cursor, the new style goes right after it and inherits its flags2.
      // Otherwise it goes after the last visible item, or at 0 in an empty list, and starts from
      // HarmonyLibrary.defaultFlags.
      HarmonyStyle current = (HarmonyStyle) library.items.get(library.items.cursor);
      if (null != current) {
        // add after the current
        int position = current.position + 1;
        HarmonyStyle newItem = (HarmonyStyle) library.items.appendItem(position);
        if (null != newItem) {

          // The list is refreshed before scrolling to the new row and redrawing the chart with it.
          library.updateEditor(false);
          newItem.setText(library, scaleName);

          // copy the flags of the current
          newItem.flags2 = current.flags2;
          library.inEditMode = true;
          library.refreshItems();

          // make the new item active
          library.scrollToItem(newItem);

          HarmonyFragment ref = (HarmonyFragment) library.listener;
          Objects.requireNonNull(ref);
          ref.harmonyView.updateChart(newItem, true);
        }
      }
      else {
        // append to end of list
        current = library.items.visibleCount > 0
          ? (HarmonyStyle) library.items.get(library.items.visibleCount - 1) : null;
        // Position example: a last visible item at position 4 gives 5, and an empty list gives 0.
        int position = current != null ? current.position + 1 : 0;

        HarmonyStyle newItem = (HarmonyStyle) library.items.appendItem(position);
        if (null != newItem) {

          library.updateEditor(false);
          newItem.setText(library, scaleName);

          // clone from default settings
          newItem.flags2 = HarmonyLibrary.defaultFlags;
          library.inEditMode = true;
          library.refreshItems();

          // make the new item active
          library.scrollToItem(newItem);

          HarmonyFragment ref = (HarmonyFragment) library.listener;
          Objects.requireNonNull(ref);
          ref.harmonyView.updateChart(newItem, true);
        }
      }

      // get the new params and update the UI
      params = (HarmonyStyle)
        fragment.harmonyState.library.currentItem();
      if (null == params) dismiss();

      fragment.updateParallelScales(params);
      fragment.updateProgressionSlots(params);
      updateViews();
    }
    else if (id == R.id.harmony_params_rename) {

      TextInputDialog.OnTextEnteredListener listener = new TextInputDialog.OnTextEnteredListener() {
        @Override
        public void onTextEntered(int id, CharSequence text) {

          // update the name for the model items
          HarmonyParamsLibraryView library = fragment.paramsLibraryView;
          // The branch depends on how many library items are selected. None renames the current
          // item, more than one numbers them, and exactly one gives that item the plain text.
          int selected = library.items.selectedCount;

          if (selected == 0) {
            HarmonyStyle style = (HarmonyStyle) library.items.currentItem();
            if (null != style) {
              style.setText(library, text);

              library.refreshItems();
              library.scrollToItem(style);
            }
          }
          else if (selected > 1) {
            // number the selected items from 1 in library order
            int n = 1;
            for (int i = 0; i < library.items.visibleCount; i++) {
              HarmonyStyle style = (HarmonyStyle) library.items.elements[i];
              // Flag bit 1 (value 2) marks a selected item. Each name is built in library.cache
              // from the entered text followed by n, which NoteNames formats into its shared chars
              // buffer. With three selected items, n runs 1, 2, 3.
              if ((style.flags & 2) == 2) {

                library.cache.writeSequence(text, true);
                NoteNames.format(n, true);
                library.cache.writeChars(NoteNames.chars, 0, NoteNames.length, false);
                style.setText(library, library.cache);
                n += 1;
              }
            }

            library.refreshItems();
            library.scrollToItem(library.getActiveChild());
          }
          else {
            // apply new text to all the selected items
            for (int i = 0; i < library.items.visibleCount; i++) {
              HarmonyStyle style = (HarmonyStyle) library.items.elements[i];
              if ((style.flags & 2) == 2) {
                style.setText(library, text);
              }
            }
            library.refreshItems();
            library.scrollToItem(library.getActiveChild());
          }

          fragment.paramsLibraryView.refreshState();
        }
      };

      // The dialog starts from the edited style's name and calls the listener above once text is
      // entered.
      new TextInputDialog(activity, listener).openWithText(
        res.getString(R.string.harmony_rename_param),
        params.name,
        2);
    }
    else if (id == R.id.harmony_params_duplicate) {
      HarmonyParamsLibraryView library = fragment.paramsLibraryView;
      // Duplication runs only while fewer than 119 items are visible. At or past that count
      // nothing is added, though the views below still refresh.
      if (library.items.visibleCount < 119) {

        // With no selection the current item is duplicated; with a selection,
        // library.addItem(false) handles the selected items.
        if (library.items.selectedCount == 0) {

          HarmonyStyle current = (HarmonyStyle) library.items.currentItem();

          if (null != current) {
            // duplicate the current only
            int level = 8;
            TimedItem newItem = (TimedItem) library.items.appendItem(level);
            if (null != newItem) {
              // After appendItem and moveItem, the library's current item is re-read instead of
              // using newItem, and that item is scrolled to and drawn.
              library.items.moveItem(current, newItem);
            }
            library.refreshItems();

            // the new item is now current
            HarmonyStyle duplicate = (HarmonyStyle) library.items.currentItem();
            library.scrollToItem(duplicate);
            HarmonyFragment ref = (HarmonyFragment) library.listener;
            ref.refreshHarmony(duplicate);
          }
        }
        else {
          // could be one or more
          library.addItem(false);
        }
      }

      // get the new params and update the UI
      params = (HarmonyStyle)
        fragment.harmonyState.library.currentItem();
      if (null == params) dismiss();
      updateViews();
      fragment.paramsLibraryView.refreshState();

      fragment.updateParallelScales(params);
      fragment.updateProgressionSlots(params);
    }
    else if (id == R.id.harmony_params_delete) {

      // The removal is done in onReject, while onAccept leaves the library as it is, so the
      // dialog's reject action is the one that deletes.
      YesNoDialog.create(activity, new ActionDialog.Listener() {
        @Override
        public void onReject() {
          // remove the active item(s)

          HarmonyParamsLibraryView library = fragment.paramsLibraryView;
          if (library.items.selectedCount == 0) {

            // The cursor is saved before removal so the item that takes over the old slot can be
            // selected afterwards.
            int visualIndex = library.items.cursor;
            HarmonyStyle current = (HarmonyStyle) library.items.currentItem();
            if (null != current) {
              // remove the current
              current.flags = 1;
              library.refreshItems();

              // check for no more items...
              if (library.items.visibleCount == 0) {
                // When the list is empty, the scroll is reset and createMeasured adds a default
                // style, so the library is not left empty.
                library.scrollOffset = 0;
                library.scrollTo(0, 0);

                // re-add the default
                // the new item is now current
                HarmonyStyle newItem = ((HarmonyLibrary) library.items)
                  .createMeasured(library);
                library.refreshItems();
                library.scrollToItem(newItem);

                HarmonyFragment ref = (HarmonyFragment)
                  library.listener;
                ref.refreshHarmony((HarmonyStyle) library.items.get(0));
              }
              else {
                // clampCursor brings the saved index back into range for the shorter list before
                // the item there is fetched.
                visualIndex = library.items.clampCursor(visualIndex);
                HarmonyStyle next = (HarmonyStyle)
                  library.items.get(visualIndex);

                // select the (new) item at the same position
                library.scrollToItem(next);

                HarmonyFragment ref = (HarmonyFragment)
                  library.listener;
                ref.refreshHarmony(next);
              }
            }
          }
          else {
            // With any selection, the removal is left to removeActive.
            library.removeActive();
          }

          // get the new params and update the display
          params = (HarmonyStyle)
            fragment.harmonyState.library.currentItem();
          // Returns after dismissing, so updateViews never runs without a style.
          if (null == params) {
            dismiss();
            return;
          }
          updateViews();
          fragment.paramsLibraryView.refreshState();

          fragment.updateParallelScales(params);
          fragment.updateProgressionSlots(params);
        }
        @Override
        public void onAccept() { /* do nothing */ }

      }).showWithSummary(
        res.getString(R.string.harmony_remove_param),
        res.getString(R.string.harmony_remove_param_message));
    }

    else if (id == R.id.max_column) {
      // The dialog highlights getSymbolDifficulty()-1, matching the +1 stored by the max column
      // pick.
      fragment.loadingDialog.showList(
        columnOptions,
        null,
        R.id.max_column,
        res.getString(R.string.harmony_max_columns),
        params.getSymbolDifficulty() - 1,
        null);
    }
  }

  /**
   * A long press on any listed control shows a hint popup when hints are enabled in AppConfig, and
   * returns true to consume the press. With hints off, or for other views, it returns false.
   */
  @Override
  public boolean onLongClick(View view) {
    if (null == activity) return false;

    int id = view.getId();
    AppConfig config = AppConfig.getInstance();

    if (id == R.id.harmony_params_new) {
      if (config.hintsEnabled) {

        String text = activity.getResources().getString(
          R.string.hint_summary_harmony_add_params);
        // The popup is raised by a quarter of the button height; a 96-pixel button gives -24.
        int yOffset = -(
          view.getHeight() >> 2);

        HintBar popup = activity.hintPopup;
        popup.messageView.setText(text);
        popup.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
        popup.showAt(view, yOffset);
        popup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.harmony_params_rename) {
      if (config.hintsEnabled) {

        String text = activity.getResources().getString(
          R.string.hint_summary_harmony_rename_params);
        int yOffset = -(
          view.getHeight() >> 2);

        HintBar popup = activity.hintPopup;
        popup.messageView.setText(text);
        popup.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
        popup.showAt(view, yOffset);
        popup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.harmony_params_duplicate) {
      if (config.hintsEnabled) {

        String text = activity.getResources().getString(
          R.string.hint_summary_harmony_duplicate);
        int yOffset = -(
          view.getHeight() >> 2);

        HintBar popup = activity.hintPopup;
        popup.messageView.setText(text);
        popup.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
        popup.showAt(view, yOffset);
        popup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.harmony_params_delete) {
      if (config.hintsEnabled) {

        String text = activity.getResources().getString(
          R.string.hint_summary_harmony_remove);
        int yOffset = -(
          view.getHeight() >> 2);

        HintBar popup = activity.hintPopup;
        popup.messageView.setText(text);
        popup.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
        popup.showAt(view, yOffset);
        popup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.close_icon) {
      if (config.hintsEnabled) {

        String text = activity.getResources().getString(
          R.string.hint_summary_harmony_close);
        int yOffset = -(
          view.getHeight() >> 2);

        HintBar popup = activity.hintPopup;
        popup.messageView.setText(text);
        popup.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
        popup.showAt(view, yOffset);
        popup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.harmony_scale_search_type) {
      if (config.hintsEnabled) {
        String text = activity.getResources().getString(
          R.string.hint_summary_harmony_param_type);
        int yOffset = -(
          view.getHeight() >> 2);

        HintBar popup = activity.hintPopup;
        popup.messageView.setText(text);
        popup.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
        popup.showAt(view, yOffset);
        popup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.harmony_chord_search_type) {
      if (config.hintsEnabled) {
        String text = activity.getResources().getString(
          R.string.hint_summary_harmony_param_chord_type);
        int yOffset = -(
          view.getHeight() >> 2);

        HintBar popup = activity.hintPopup;
        popup.messageView.setText(text);
        popup.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
        popup.showAt(view, yOffset);
        popup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.harmony_grade_order) {
      if (config.hintsEnabled) {
        String text = activity.getResources().getString(
          R.string.hint_summary_harmony_param_grade_order);
        int yOffset = -(
          view.getHeight() >> 2);

        HintBar popup = activity.hintPopup;
        popup.messageView.setText(text);
        popup.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
        popup.showAt(view, yOffset);
        popup.hintId = 62;
        return true;
      }
    }
    else if (id == R.id.max_column) {
      if (config.hintsEnabled) {
        String text = activity.getResources().getString(
          R.string.hint_summary_harmony_max_column);
        int yOffset = -(
          view.getHeight() >> 2);

        HintBar popup = activity.hintPopup;
        popup.messageView.setText(text);
        popup.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
        popup.showAt(view, yOffset);
        popup.hintId = 62;
        return true;
      }
    }
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Opens fully expanded, and setSkipCollapsed makes the sheet hide straight from expanded instead
   * of stopping at the collapsed state. The peek height comes from a dimension resource.
   */
  @Override
  public void onStart() {
    super.onStart();

    // show the sheet expanded
    BottomSheetBehavior bottom = getBehavior();
    bottom.setState(BottomSheetBehavior.STATE_EXPANDED);
    bottom.setSkipCollapsed(true);

    // override the default height for preview
    int heightPeek = activity.getResources().getDimensionPixelSize(R.dimen.harmony_sheet_param_peek_height);
    bottom.setPeekHeight(heightPeek);
  }

  /**
   * Copies every value from params onto the controls. It runs after params is replaced or after a
   * long press. Each options array is indexed by a getter, so a stored value outside its array
   * throws.
   */
  public final void updateViews() {

    int group = params.getGroup();
    scaleSearchButton.setTextString(
      scaleSearchOptions[group], true, true);
    scaleSearchButton.requestLayout();

    // Same group 4-6 rule as the scale pick: shows the dominant list at row getSpecialChord()-1,
    // or otherwise removes it from the layout.
    if (group == 4 || group == 5 || group == 6) {
      dominantChordTypeList.setVisibility(View.VISIBLE);
      int dominant = params.getSpecialChord();
      dominantChordTypeList.setSelectedPosition(dominant - 1, true);
    }
    else {
      dominantChordTypeList.setVisibility(View.GONE);
    }

    int chordType = params.getAccidental();
    chordSearchButton.setTextString(chordTypeOptions[chordType], true, true);
    chordSearchButton.requestLayout();

    if (chordType == 0) {
      chordTypeList.setVisibility(View.VISIBLE);
      chordGroupList.setVisibility(View.INVISIBLE);
    }
    else {
      chordTypeList.setVisibility(View.INVISIBLE);
      chordGroupList.setVisibility(View.VISIBLE);
    }

    // the symbol summary
    int symbolCode = params.getSymbolCode();
    // scrollTo2 gets 1 for a set bit and 0 for a clear one. Symbol bits 7 down to 3 map to rows 4
    // down to 0, so a symbol code of 40 (bits 3 and 5) marks rows 0 and 2.
    for (int i = 7; i >= 3; --i) {
      if ((symbolCode & (1 << i)) != 0) {
        chordTypeList.scrollTo2(i - 3, 1);
      }
      else {
        chordTypeList.scrollTo2(i - 3, 0);
      }
    }

    // the chord group summary
    int colorIndex = params.getColorIndex();
    // Chord group rows 0-5 mirror bits 0-5 of the color index.
    for (int i = 5; i >= 0; --i) {
      if ((colorIndex & (1 << i)) != 0) {
        chordGroupList.scrollTo2(i, 1);
      }
      else {
        chordGroupList.scrollTo2(i, 0);
      }
    }

    // the grade bits summary
    int accent = params.getAccent();
    // Grade rows 0-7 mirror bits 0-7 of the accent.
    for (int i = 7; i >= 0; --i) {
      if ((accent & (1 << i)) != 0) {
        gradeBitsList.scrollTo2(i, 1);
      }
      else {
        gradeBitsList.scrollTo2(i, 0);
      }
    }
    // the grade order summary
    int level = params.getLevel();
    gradeOrderButton.setTextString(gradeOrderOptions[level], true, true);
    gradeOrderButton.requestLayout();

    // the max column display for complexity
    int diff = params.getSymbolDifficulty() - 1;
    // A difficulty of 0 would give row -1, so it is clamped to the first column option.
    if (diff < 0) diff = 0;
    maxColumnButton.setTextString(columnOptions[diff], true, true);
    maxColumnButton.requestLayout();

    // the panel settings state from the params
    if (params.isHighlighted() == 1) {
      panelSettingsList.scrollTo2(0, 1);
    }
    else {
      panelSettingsList.scrollTo2(0, 0);
    }
    if (params.isLocked() == 1) {
      panelSettingsList.scrollTo2(1, 1);
    }
    else {
      panelSettingsList.scrollTo2(1, 0);
    }
  }
}
