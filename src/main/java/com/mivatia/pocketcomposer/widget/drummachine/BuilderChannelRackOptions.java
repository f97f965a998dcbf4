/*
 * A ScrollView options panel for the drum builder that answers list selections and button clicks
 * by editing the active channel taken from builderLayout.sequence. Most edits first push a
 * snapshot of the channel's styleChildList onto history and show undoButton, and history_undo pops
 * the newest snapshot and copies it back into the channel. After children change, handlers call
 * builderLayout.listener.onStepsChanged and builderLayout.invalidateViews, and often syncLevels,
 * so levelsView holds one LevelItem per in-use child carrying its velocity. The public view and
 * layout fields are dereferenced without null checks, so they have to be assigned before any
 * callback arrives.
 */
package com.mivatia.pocketcomposer.widget.drummachine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import text.buffer.Notifier;
import text.buffer.GrowableList;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.drummachine.LevelsView.LevelItem;
import com.mivatia.pocketcomposer.widget.layout.OptionCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import listmodel.ListAdapter;

import grid.GridConfig;

import app.cyrorio.ChildListList;
import app.cyrorio.DrumMachineState;
import app.cyrorio.CyroRioChannel;
import app.cyrorio.ListItem;
import app.cyrorio.StyleChild;
import app.cyrorio.StyleChildList;
import app.cyrorio.StyleModel;

public class BuilderChannelRackOptions extends ScrollView implements View.OnClickListener,
        ListViewBase.ListViewListener, LevelsView.LevelListener, BuilderChannelPicker.ChannelListener {

    public DrumBuilderLayout builderLayout;
    public OptionCoordinatorLayout optionCoordinator;

    public HorizontalListView optionList;
    public IconButton4     muteButton;
    public IconButton      undoButton;
    public HorizontalListView secondaryList;
    /**
     * Indexed by the position picked in the quantize_beat list, and the chosen entry is copied
     * into quantizeValue, which quantize_start and quantize_duration read.
     */
    public int[] quantizeValues;
    public HorizontalListView clipboardList;

    public LevelsView levelsView;

    public BuilderChannelPicker channelPicker;

    public int quantizeValue;

    /**
     * Undo stack of styleChildList snapshots: appendChildList pushes one, and history_undo pops by
     * lowering size.
     */
    public ChildListList history = new ChildListList(16, 0);

    public BuilderChannelRackOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

//******************************************************************************
// Listeners
//******************************************************************************

    @Override
    public void onItemSelected(ListViewBase list, ListAdapter adapter, listmodel.ListItem item, int position) {
        // With no active channel every list is ignored, including the menu, quantize and velocity
        // lists that do not use the channel.
        CyroRioChannel channel = builderLayout.sequence.activeElement();

        if (channel == null) return;

        switch (list.getId()) {
        case R.id.clipboard_list: {

            // The snapshot is taken before the position switch, so undo restores the list as it
            // was before start, stop or onChange ran.
            history.appendChildList(channel.styleChildList);
            undoButton.setVisibility(VISIBLE);

            Notifier<CyroRioChannel> channelList = DrumMachineState.instance.channelList;
            switch (position) {
            case 0: channelList.start(channel); channelList.open = true; break;
            case 1: channelList.stop(channel); channelList.open = true; break;
            // Positions 0 and 1 always leave the list open, while position 2 closes it only when
            // autoClose is set, and that state picks the scroll delta below.
            case 2: channelList.target.onChange(channel); if (channelList.autoClose) {channelList.open = false;} break;
            }
            builderLayout.listener.onStepsChanged();

            if (channelList.open) {
                clipboardList.scrollByDelta(2, 0);
            }
            else {
                clipboardList.scrollByDelta(2, 2);
            }

            break;
        }
        case R.id.menu_option_list: {
            // Returns rather than breaking, so switching the visible option page skips the redraw
            // and level sync at the end.
            optionCoordinator.showChild(position);
            return;
        }
        case R.id.quantize_beat: {
            // The position must be a valid index into quantizeValues. Nothing is edited here, and
            // the value is only used by the two quantize buttons.
            quantizeValue = quantizeValues[position];
            return;
        }
        case R.id.offset_velocity: {
            // Positions map to offsets -8, -4, -1, +1, +4 and +8, and any position above 4 also
            // gives +8.
            int value = 0;
            switch (position) {
            case 0: value = -8; break;
            case 1: value = -4; break;
            case 2: value = -1; break;
            case 3: value = 1; break;
            case 4: value = 4; break;
            default: value = 8; break;
            }

            LevelsView levels = levelsView;
            // Nothing happens unless at least one level bar is selected.
            if (levels.activeCount == 0) return;

            // Offset the levels of the active items, clamped to the allowed range.
            GrowableList<LevelItem> levelItems = levels.items;
            for (int i = 0; i < levelItems.size; i++) {
                LevelItem levelItem = levelItems.get(i);
                if (levelItem != null && levelItem.active) {
                    // Worked example with minValue 0 and maxValue 127: a value of 124 plus 8 gives
                    // 132, which is clamped to 127, and 3 minus 8 gives -5, which becomes 0.
                    levelItem.value += value;
                    if (levelItem.value > levels.maxValue) {
                        levelItem.value = levels.maxValue;
                    }
                    else if (levelItem.value < levels.minValue) {
                        levelItem.value = levels.minValue;
                    }
                    // minValue maps to maxY, and each unit above it raises the bar by unitHeight
                    // pixels.
                    levelItem.yValue = levels.maxY - levels.unitHeight * (levelItem.value - levels.minValue);
                }
            }
            levels.postInvalidateOnAnimation();

            // Write the new levels back to the channel's children.
            if (levels.mListener != null) {
                // The cast requires the levels view's listener to be a BuilderChannelRackOptions.
                BuilderChannelRackOptions options = (BuilderChannelRackOptions) levels.mListener;
                CyroRioChannel selected = options.builderLayout.sequence.activeElement();
                if (selected != null) {
                    // Level item i matches child i because syncLevels builds the items in child
                    // order. Only the first inUse children are written.
                    for (int i = 0; i < selected.styleChildList.inUse; i++) {
                        LevelItem levelItem = levelItems.get(i);
                        if (levelItem != null && levelItem.active) {
                            StyleChild child = selected.styleChildList.get(i);
                            if (child != null) {
                                child.setVelocity(levelItem.value);
                            }
                        }
                    }
                    options.builderLayout.invalidateViews();
                    options.builderLayout.listener.onStepsChanged();
                }
            }
            // Returns here because the level bars were already updated in place, so the trailing
            // syncLevels would only reset the selection.
            return;
        }
        case R.id.fill_each: {

            undoButton.setVisibility(VISIBLE);
            history.appendChildList(channel.styleChildList);

            StyleChildList children   = channel.styleChildList;
            StyleModel    model       = channel.styleModelReference;
            // Position 0 fills every step, position 1 every second step, and so on.
            int           beatDivide  = position + 1;

            GridConfig grid = builderLayout.stepView.delegate;
            int totalSteps = grid.beatQuantize * grid.timeSignatureNumerator, stepWidth = grid.stepWidth();
            // Ticks past which no child is placed: the numerator times 96.
            int beatOffset = builderLayout.stepView.delegate.timeSignatureNumerator * 96;

            // Example: beatQuantize 4 and numerator 4 give 16 steps. Position 1 (beatDivide 2)
            // gives 8 children spaced 2 * stepWidth apart, starting at 0.
            int childCount = totalSteps / beatDivide;
            if (childCount >= 120) {
                childCount = 120; // Maximum.
            }
            int childStep = beatDivide * stepWidth;

            // One slot beyond childCount is reserved, since the loop may touch the slot at
            // childCount.
            children.ensureCapacity(childCount + 1);

            // Splice children into all available beats.
            int childStart = 0,
                childIndex = 0;
            for (; childIndex < childCount; childIndex++) {
                // Existing child objects are reused. An empty slot gets a new child appended at
                // size.
                StyleChild child = (StyleChild) children.elements[childIndex];
                if (child == null) {
                    child = new StyleChild();
                    children.elements[children.size++] = child;
                }

                // Each filled child gets the channel model's pitch, velocity 100, the current
                // start and one step of width.
                child.setAll(model.pitchIndex, 100, childStart, stepWidth, 18);

                // The check comes after setAll, so a child whose start reaches beatOffset is still
                // set, but childIndex is not advanced and it falls outside inUse.
                if (childStart >= beatOffset) {
                    break;
                }
                childStart += childStep;
            }
            // Slots that were in use beyond the new count keep their objects but get flags 1.
            if (childCount < children.inUse) {
                // Mark existing children as removed.
                for (int i = childIndex; i < children.inUse; i++) {
                    ListItem child = (StyleChild) children.elements[i];
                    if (child != null) {child.flags = 1;}
                }
            }

            // inUse becomes the number of children actually placed.
            children.inUse = childIndex;
            builderLayout.listener.onStepsChanged();
            break;
        }
        default:
            return;
        }

        // Reached only by the clipboard and fill_each cases, since every other case returns first.
        builderLayout.invalidateViews();
        syncLevels(channel);
    }

    @Override
    public void onItemLongPress(ListViewBase list, ListAdapter adapter, listmodel.ListItem item, int position) {

    }

    @Override
    public void onItemClick(ListViewBase list, ListAdapter adapter, listmodel.ListItem item, int position) {

    }

    /**
     * Rebuilds levelsView.items to mirror the channel's in-use children. Existing LevelItem
     * objects are reused and only their value is set, while empty slots get new items, and the
     * bars are then laid out with nothing selected.
     */
    public final void syncLevels(CyroRioChannel channel) {
        GrowableList<LevelItem> levelSyncList = levelsView.items;
        levelSyncList.size = 0;
        // size is zeroed, then set to inUse inside the ensureCapacity argument, so the list length
        // matches the channel before elements are written.
        levelSyncList.ensureCapacity((levelSyncList.size = channel.styleChildList.inUse) + 1);
        for (int i = 0; i < channel.styleChildList.inUse; i++) {
            StyleChild child = (StyleChild) channel.styleChildList.elements[i];
            if (levelsView.items.elements[i] == null) {
                levelsView.items.elements[i] = new LevelItem(child.getVelocity());
            }
            else {
                ((LevelItem) levelsView.items.elements[i]).value = child.getVelocity();
            }
        }
        // The list reference is held across deselectAll and put back before layoutItems, so the
        // layout runs on the list just filled.
        LevelsView levels = levelsView;
        GrowableList<LevelItem> items = levels.items;
        levels.deactivateAll();
        levels.items = items;
        levels.layoutItems();
    }

    /**
     * Records an undo snapshot only when a channel is active, but always notifies that steps
     * changed.
     */
    public void refresh() {
        CyroRioChannel channel = builderLayout.sequence.activeElement();
        if (channel != null) {
            history.appendChildList(channel.styleChildList);
            undoButton.setVisibility(VISIBLE);
        }
        builderLayout.listener.onStepsChanged();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
        case R.id.close: {
            builderLayout.channelRack.clearSelection();
            break;
        }
        case R.id.move_up: {
            CyroRioChannel channel = builderLayout.sequence.activeElement();
            if (channel != null) {
                // orderId stops at 0, so the first channel stays where it is.
                if (channel.orderId > 0) {
                    --channel.orderId;
                }
                // Sets bit 8 in the channel's flags before reindexSteps runs.
                channel.flags |= 8;
                builderLayout.reindexSteps();
                builderLayout.invalidateViews();
                builderLayout.listener.onStepsChanged();
            }
            // Runs even when no channel is active.
            builderLayout.refreshTrackState();
            break;
        }
        case R.id.history_undo: {
            CyroRioChannel channel = builderLayout.sequence.activeElement();
            if (channel != null) {

                ChildListList list = this.history;
                int size = list.size;
                // Reading the top entry and storing size - 1 pops it in one step. An empty stack
                // gives null and leaves size at 0.
                StyleChildList history = (StyleChildList) (size == 0 ? null : list.elements[list.size = size - 1]);

                // Restore the graph.
                if (history != null) {
                    channel.styleChildList.copyFrom(history);
                    builderLayout.listener.onStepsChanged();
                    builderLayout.invalidateViews();
                    syncLevels(channel);
                }
                // The undo button stays visible until the last snapshot is used.
                if (this.history.isEmpty()) {
                    undoButton.setVisibility(INVISIBLE);
                }
            }
            break;
        }
        case R.id.move_down: {
            CyroRioChannel channel = builderLayout.sequence.activeElement();
            if (channel != null) {
                channel.orderId += 2;
                channel.flags |= 8;
                builderLayout.reindexSteps();
                builderLayout.invalidateViews();
                builderLayout.listener.onStepsChanged();
            }
            builderLayout.refreshTrackState();
            break;
        }
        case R.id.midi_levels_select_all: {
            LevelsView levels = levelsView;
            // Selection state is recounted from scratch. Null items are skipped, and
            // activeIndex ends at the last non-null item, or -1 if there is none.
            levels.activeCount = 0;
            levels.activeIndex = -1;
            for (int i = 0; i < levels.items.size; i++) {
                LevelItem levelItem = levels.items.get(i);
                if (levelItem != null) {
                    levelItem.active = true;
                    levels.activeIndex = i;
                    levels.activeCount++;
                }
            }
            levels.postInvalidateOnAnimation();
            break;
        }
        case R.id.midi_levels_deselect_all: {
            LevelsView levels = levelsView;
            levels.deactivateAll();
            levels.postInvalidateOnAnimation();
            break;
        }
        case R.id.clear_all: {
            CyroRioChannel channel = builderLayout.sequence.activeElement();
            if (channel != null) {
                undoButton.setVisibility(VISIBLE);
                history.appendChildList(channel.styleChildList);
                // The snapshot is taken first, so clear_all can be undone.
                channel.styleChildList.markAllUnused();
                builderLayout.listener.onStepsChanged();
                builderLayout.invalidateViews();
                syncLevels(channel);
            }
            break;
        }
        case R.id.mute_icon: {
            boolean flag;
            CyroRioChannel channel = builderLayout.sequence.activeElement();
            if (channel != null) {
                undoButton.setVisibility(VISIBLE);
                history.appendChildList(channel.styleChildList);
                // Muting is recorded in history as well, although the snapshot holds only the
                // child list.
                channel.mute = (flag = !channel.mute);
                builderLayout.listener.onStepsChanged();
                builderLayout.invalidateViews();
            }
            else {flag = false;}

            muteButton.setSelected(flag);
            muteButton.setIcon(flag ? 1 : 0, true);
            break;
        }
        case R.id.rotate_left: {
            CyroRioChannel channel = builderLayout.sequence.activeElement();
            if (channel == null) return;
            undoButton.setVisibility(VISIBLE);
            history.appendChildList(channel.styleChildList);

            StyleChild child;
            StyleChildList children = channel.styleChildList;
            int stepWidth = builderLayout.stepView.delegate.stepWidth(), start;
            for (int i = 0; i < children.inUse; i++) {
                // Shifts every child one step earlier. Example with stepWidth 24: start 48 becomes
                // 24, while start 12 would become -12, so that child gets flags 1 instead of
                // wrapping around.
                if ((start = (child = (StyleChild) children.elements[i]).getStart() - stepWidth) < 0) {
                    // Mark for deletion.
                    child.flags = 1;
                }
                else {
                    child.setStart(start);
                }
            }
            // Runs after all starts are shifted, so children that moved past each other are
            // reordered together.
            StyleChildList.sortAndMark(children);

            builderLayout.listener.onStepsChanged();
            builderLayout.invalidateViews();
            syncLevels(channel);
            break;
        }
        case R.id.rotate_right: {
            CyroRioChannel channel = builderLayout.sequence.activeElement();
            if (channel == null) return;
            undoButton.setVisibility(VISIBLE);
            history.appendChildList(channel.styleChildList);

            StyleChild child;
            StyleChildList children = channel.styleChildList;
            int stepWidth = builderLayout.stepView.delegate.stepWidth(), start,
                offsetLimit = builderLayout.stepView.delegate.timeSignatureNumerator * 96;
            for (int i = 0; i < children.inUse; i++) {
                // Example with numerator 4: the limit is 384 and stepWidth is 24, so a child at
                // 372 would land on 396 and gets flags 1, while a child at 336 moves to 360.
                if ((start = (child = (StyleChild) children.elements[i]).getStart() + stepWidth) >= offsetLimit) {
                    // Mark for deletion.
                    child.flags = 1;
                }
                else {
                    child.setStart(start);
                }
            }
            StyleChildList.sortAndMark(children);

            builderLayout.listener.onStepsChanged();
            builderLayout.invalidateViews();
            syncLevels(channel);
            break;
        }
        case R.id.quantize_start: {
            CyroRioChannel channel = builderLayout.sequence.activeElement();
            if (channel == null) return;
            undoButton.setVisibility(VISIBLE);
            history.appendChildList(channel.styleChildList);
            StyleChildList children = channel.styleChildList;
            // Snaps the children using the current quantizeValue. Unlike the rotations, this does
            // not call syncLevels.
            children.snapWidths(quantizeValue);

            builderLayout.listener.onStepsChanged();
            builderLayout.invalidateViews();
            break;
        }
        case R.id.quantize_duration: {
            CyroRioChannel channel = builderLayout.sequence.activeElement();
            if (channel == null) return;
            undoButton.setVisibility(VISIBLE);
            history.appendChildList(channel.styleChildList);
            StyleChildList children = channel.styleChildList;
            // Passes quantizeValue and the numerator * 96 limit used elsewhere in this class.
            children.expandWidths(quantizeValue, builderLayout.stepView.delegate.timeSignatureNumerator * 96);

            builderLayout.listener.onStepsChanged();
            builderLayout.invalidateViews();
            break;
        }
        }
    }

}
