/*
 * Lays out a drum step editor made of three children: a channel rack on the left, a step grid to
 * its right, and an options panel that starts one row below the time bar. addView recognises each
 * child by type, links it back to this layout, and, for the options panel, wires the buttons and
 * lists inside it to that panel as their listener. Row height is the zoom value. onLayout, fitZoom
 * and clampScroll derive it, together with the content height, from the number of in-use channels
 * in the current DrumList, and scrollViews pushes the shared scroll to both the rack and the step
 * view. setTrack loads a list, reorders its channels and marks the zoom for refitting on the next
 * layout.
 */
package com.mivatia.pocketcomposer.widget.drummachine;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.OptionCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.layout.RowLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;

import app.attrs.AttrIds;

import app.drawing.BlockStyle;

import app.cyrorio.DrumList;
import app.cyrorio.DrumMachineState;
import app.cyrorio.CyroRioChannel;
import app.cyrorio.DrumStyle;
import app.cyrorio.StyleDrumLibrary;
import app.cyrorio.StyleModel;

import text.buffer.GrowableList;

import java.util.Arrays;
import java.util.Objects;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DrumBuilderLayout extends ViewGroup {

    public interface DrumBuilderListener {
        void onStepsChanged();

        void onPositionChanged();
    }

    // The styled attribute at index 0 picks one of two sets of seven block styles, each with three
    // colours; any value other than 0, including a missing attribute read as 0 only by default,
    // falls to the second set only when it differs from 0. The starting sequence is the current
    // item of the shared style library, or an empty list, so sequence is never null after
    // construction.
    public DrumBuilderLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.styleBuilderLayout, R.attr.styleBuilderLayoutStyle, 0);

        Resources resources = context.getResources();
        timeBarHeight = resources.getDimensionPixelSize(R.dimen.style_builder_time_bar_height);
        final int strokeWidth = resources.getDimensionPixelSize(R.dimen.style_builder_edit_mode_stroke_width);

        final int type = a.getInt(0, 0);
        switch (type) {
            case 0:
                themes = new BlockStyle[7];
                themes[0] = new BlockStyle(strokeWidth);
                themes[0].setColors(
                        Color.parseColor("#56B788"),
                        Color.parseColor("#2F9C69"),
                        Color.parseColor("#288a5c")
                );
                themes[1] = new BlockStyle(strokeWidth);
                themes[1].setColors(
                        Color.parseColor("#67aece"),
                        Color.parseColor("#5694b8"),
                        Color.parseColor("#4c82a5")
                );
                themes[2] = new BlockStyle(strokeWidth);
                themes[2].setColors(
                        Color.parseColor("#6B56B8"),
                        Color.parseColor("#4736a6"),
                        Color.parseColor("#392f9d")
                );
                themes[3] = new BlockStyle(strokeWidth);
                themes[3].setColors(
                        Color.parseColor("#a92da2"),
                        Color.parseColor("#8c008e"),
                        Color.parseColor("#7a0087")
                );
                themes[4] = new BlockStyle(strokeWidth);
                themes[4].setColors(
                        Color.parseColor("#d06772"),
                        Color.parseColor("#b8565d"),
                        Color.parseColor("#a24f57")
                );
                themes[5] = new BlockStyle(strokeWidth);
                themes[5].setColors(
                        Color.parseColor("#c78a51"),
                        Color.parseColor("#bb6f39"),
                        Color.parseColor("#b46334")
                );
                themes[6] = new BlockStyle(strokeWidth);
                themes[6].setColors(
                        Color.parseColor("#a6c26e"),
                        Color.parseColor("#88a84e"),
                        Color.parseColor("#759544")
                );
                break;
            default:
                themes = new BlockStyle[7];
                themes[0] = new BlockStyle(strokeWidth);
                themes[0].setColors(
                        Color.parseColor("#75c49c"),
                        Color.parseColor("#c3e5d3"),
                        Color.parseColor("#9dd4b8")
                );
                themes[1] = new BlockStyle(strokeWidth);
                themes[1].setColors(
                        Color.parseColor("#7986CB"),
                        Color.parseColor("#C5CAE9"),
                        Color.parseColor("#9FA8DA")
                );
                themes[2] = new BlockStyle(strokeWidth);
                themes[2].setColors(
                        Color.parseColor("#9575CD"),
                        Color.parseColor("#D1C4E9"),
                        Color.parseColor("#B39DDB")
                );
                themes[3] = new BlockStyle(strokeWidth);
                themes[3].setColors(
                        Color.parseColor("#F06292"),
                        Color.parseColor("#F8BBD0"),
                        Color.parseColor("#F48FB1")
                );
                themes[4] = new BlockStyle(strokeWidth);
                themes[4].setColors(
                        Color.parseColor("#E57373"),
                        Color.parseColor("#FFCDD2"),
                        Color.parseColor("#EF9A9A")
                );
                themes[5] = new BlockStyle(strokeWidth);
                themes[5].setColors(
                        Color.parseColor("#FF8A65"),
                        Color.parseColor("#FFCCBC"),
                        Color.parseColor("#FFAB91")
                );
                themes[6] = new BlockStyle(strokeWidth);
                themes[6].setColors(
                        Color.parseColor("#b5cd87"),
                        Color.parseColor("#dfe9c9"),
                        Color.parseColor("#cadba8")
                );
                break;
        }

        // Released once both the type and all styles have been read, as TypedArray requires.
        a.recycle();

        DrumStyle currentTrack = (DrumStyle) defaultTheme.currentItem();
        if (currentTrack != null) {
            sequence = currentTrack.list;
        } else {
            sequence = emptyTrack;
        }
    }

    public BuilderChannelRack channelRack;
    public DrumBuilderView stepView;
    public BuilderChannelRackOptions optionsView;

    public int timeBarHeight;

    // The shared scroll offset, which only scrollViews applies to the children.
    public int scrollX = 0;
    public int scrollY = 0;
    public int viewHeight;
    // zoom is the pixel height of one channel row; minZoom is the height that fits all in-use rows
    // under the time bar, capped at maxZoom.
    public float maxZoom;
    public float minZoom;
    public float zoom;
    // Total height of all in-use rows plus the time bar, recomputed by fitZoom and clampScroll.
    public float contentHeight;
    public BlockStyle[] themes;

    public DrumBuilderListener listener;
    // Set again on each attach, so the first layout afterwards refreshes the options panel and
    // resets the zoom to minZoom.
    public boolean needsInitialLayout = true;

    public DrumList sequence;
    public final DrumList emptyTrack = new DrumList();
    public DrumMachineState selectedTheme = DrumMachineState.instance;
    public StyleDrumLibrary defaultTheme = selectedTheme.styleMap;

    public boolean hasSteps = false;
    public boolean trackLoaded = false;
    // Set by setTrack and consumed by the next onLayout, so a newly loaded track gets its zoom
    // refitted even when the size is unchanged.
    private boolean fitPending = false;

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        needsInitialLayout = true;
    }

    public DrumBuilderView getStyleBuilderView() {
        return stepView;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        int R_id_menu_option_list = R.id.menu_option_list;
        int R_id_option_coordinator_layout = R.id.option_coordinator_layout;
        if (child instanceof BuilderChannelRack) {
            BuilderChannelRack bcr = channelRack = (BuilderChannelRack) child;
            bcr.layout = this;
        } else if (child instanceof DrumBuilderView) {
            DrumBuilderView sbv = stepView = (DrumBuilderView) child;
            sbv.layout = this;
        } else {
            BuilderChannelRackOptions optionsView = this.optionsView = (BuilderChannelRackOptions) child;
            optionsView.builderLayout = this;

            final RowLayout container = (RowLayout) child.findViewById(R.id.container);

            final OptionCoordinatorLayout coordinatorLayout =
                    optionsView.optionCoordinator =
                            child.findViewById(R_id_option_coordinator_layout);

            final HorizontalListView listView =
                    optionsView.optionList =
                            (HorizontalListView) (child.findViewById(R_id_menu_option_list));
            listView.setSelectedPosition(0, true);
            listView.setListViewListener(optionsView);

            final BuilderThemeView themeView = (BuilderThemeView) child.findViewById(R.id.theme_view);
            Objects.requireNonNull(themeView);
            // The theme view draws the same seven styles this layout created, and a swatch
            // selection reaches the options panel through ChannelVolumeListener.
            themeView.themes = themes;
            themeView.invalidate();
            themeView.setListener(new ChannelVolumeListener(optionsView));

            IconButton4 optionMute =
                    optionsView.muteButton =
                            (IconButton4) (child.findViewById(R.id.mute_icon));
            optionMute.setOnClickListener(optionsView);

            IconButton undoButton =
                    optionsView.undoButton =
                            child.findViewById(R.id.history_undo);
            undoButton.setOnClickListener(optionsView);

            IconButton optionClose = child.findViewById(R.id.close);
            optionClose.setOnClickListener(optionsView);

            IconButton optionUp = child.findViewById(R.id.move_up);
            optionUp.setOnClickListener(optionsView);

            IconButton optionDown = child.findViewById(R.id.move_down);
            optionDown.setOnClickListener(optionsView);

            IconButton optionClearAll = child.findViewById(R.id.clear_all);
            optionClearAll.setOnClickListener(optionsView);

            LabelButton optionSelectAll =
                    child.findViewById(R.id.midi_levels_select_all);
            optionSelectAll.setOnClickListener(optionsView);

            LabelButton optionDeselectAll =
                    child.findViewById(R.id.midi_levels_deselect_all);
            optionDeselectAll.setOnClickListener(optionsView);

            HorizontalListView fillStepsList =
                    child.findViewById(R.id.fill_each);
            fillStepsList.setListViewListener(optionsView);

            HorizontalListView quantizeBeatList = optionsView.secondaryList =
                    child.findViewById(R.id.quantize_beat);
            quantizeBeatList.setListViewListener(optionsView);
            quantizeBeatList.scrollByDelta(3, 1);

            optionsView.quantizeValue = 4;
            // The quantize value starts at 4, and the list of choices comes from an integer array
            // resource.
            optionsView.quantizeValues = child.getContext().getResources().getIntArray(R.array.beat_division_values_entries);

            LabelButton quantizeStartButton =
                    child.findViewById(R.id.quantize_start);
            quantizeStartButton.setOnClickListener(optionsView);

            LabelButton quantizeDurationButton =
                    child.findViewById(R.id.quantize_duration);
            quantizeDurationButton.setOnClickListener(optionsView);

            LabelButton rotateLeftButton =
                    child.findViewById(R.id.rotate_left);
            rotateLeftButton.setOnClickListener(optionsView);

            LabelButton rotateRightButton =
                    child.findViewById(R.id.rotate_right);
            rotateRightButton.setOnClickListener(optionsView);

            HorizontalListView clipboardList =
                    optionsView.clipboardList =
                            child.findViewById(R.id.clipboard_list);
            clipboardList.setListViewListener(optionsView);

            LevelsView levelsView =
                    optionsView.levelsView =
                            child.findViewById(R.id.curve_view);
            levelsView.setListener(optionsView);
            // Velocity levels span the MIDI range 0..127.
            levelsView.minValue = 0;
            levelsView.maxValue = 127;
            // unitHeight is derived from rangeY once, at the moment the panel is added.
            levelsView.unitHeight = levelsView.rangeY / 127;

            HorizontalListView curvesList =
                    child.findViewById(R.id.offset_velocity);
            curvesList.setListViewListener(optionsView);

            BuilderChannelPicker builderChannelPicker = optionsView.channelPicker =
                    child.findViewById(R.id.instrument_picker);
            // The picker is linked back here as well as to the panel, as the rack and step view
            // are.
            builderChannelPicker.layout = this;
            builderChannelPicker.setListener(optionsView);

        }
        super.addView(child, index, params);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        measureChild(channelRack, widthMeasureSpec, heightMeasureSpec);
        int localWidth = width - channelRack.getMeasuredWidth();
        int localHeight = channelRack.getMeasuredHeight();

        int trackSpecWidth = MeasureSpec.makeMeasureSpec(localWidth, MeasureSpec.EXACTLY);
        int trackSpecHeight = MeasureSpec.makeMeasureSpec(localHeight, MeasureSpec.EXACTLY);
        measureChild(stepView, trackSpecWidth, trackSpecHeight);

        int optionsSpecWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int optionsSpecHeight = MeasureSpec.makeMeasureSpec(height - timeBarHeight, MeasureSpec.EXACTLY);
        measureChild(optionsView, optionsSpecWidth, optionsSpecHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        int height = b - t;
        viewHeight = height;
        // With a height of 900, a time bar of 60 and 7 in-use channels, minZoom is 840 / 7 = 120
        // before the cap. With no in-use channels the float division yields infinity, which the
        // cap replaces with maxZoom.
        float newMin = minZoom = (float) (height - timeBarHeight) / sequence.inUseCount;
        if (newMin > maxZoom) {
            minZoom = maxZoom;
        }

        if (needsInitialLayout) {
            // This runs before the first layout sets the zoom, so the panel is first placed using
            // the previous zoom and then repositioned below.
            updateOptionsPanel();
            needsInitialLayout = false;
            zoom = minZoom;
        }
        // A newly loaded track, or a new size, fits the zoom. Otherwise only the scroll is clamped,
        // so a pinch zoom stays.
        if (trackLoaded && (fitPending || changed)) {
            fitPending = false;
            fitZoom();
        } else {
            clampScroll();
        }
        final int trackRackWidth = channelRack.getMeasuredWidth();
        // The rack spans the full height on the left, and the step view fills the rest. The
        // options panel begins one row (zoom) below the time bar and reaches the bottom.
        channelRack.layout(0, 0, trackRackWidth, height);
        stepView.layout(trackRackWidth, 0, width, height);
        optionsView.layout(0, (int) (timeBarHeight + zoom), optionsView.getMeasuredWidth(), viewHeight);
    }

    // If all rows at minZoom fit under the time bar, the row height grows to fill the view, kept
    // between minZoom and maxZoom; otherwise rows keep minZoom and the content scrolls. With a
    // view of 900, a time bar of 60, 4 rows and minZoom = maxZoom = 150, 660 < 900 gives 840 / 4 =
    // 210, which is capped to 150. The scroll then returns to the top.
    public void fitZoom() {
        float minY = minZoom;
        int seqCount = sequence.inUseCount;
        if (seqCount * minY + timeBarHeight < viewHeight) {
            zoom = (float) (viewHeight - timeBarHeight) / seqCount;
            if (zoom > maxZoom) {
                zoom = maxZoom;
            }
            if (zoom < minY) {
                zoom = minY;
            }
        } else {
            zoom = minY;
        }
        contentHeight = zoom * sequence.inUseCount + timeBarHeight;
        scrollY = 0;
        scrollViews();
    }

    public void refreshTrackState() {
        // hasSteps reflects only whether the list has an active element.
        hasSteps = sequence.activeElement() != null;
        invalidateViews();
    }

    // The first call passes both masks as zero. Drum ids 0 to 62 set bit id in the first mask, and
    // larger ids set bit id - 63 in the second, so id 70 sets bit 7 of the second mask.
    public void sendNoteEvent(int key, int drumId, int velocity) {
        AudioEngine.nPress(0, 0, key, 0);
        if (drumId > 62) {
            AudioEngine.nPress(0, 1L << (long) (drumId - 63), key, velocity);
        } else {
            AudioEngine.nPress(1L << (long) drumId, 0, key, velocity);
        }
    }

    // Id 0 refreshes the rack and id 1 the step view; any other id does nothing.
    public void refreshView(int id) {
        switch (id) {
            case 0:
                channelRack.clearSelection();
                channelRack.postInvalidateOnAnimation();
                break;
            case 1:
                stepView.clearSelection();
                stepView.postInvalidateOnAnimation();
                break;
        }
    }

    public void invalidateViews() {
        channelRack.postInvalidateOnAnimation();
        stepView.postInvalidateOnAnimation();
    }

    // The rack scrolls only vertically while the step view scrolls on both axes, so rows stay
    // aligned.
    public void scrollViews() {
        int finalScrollY = scrollY;
        channelRack.scrollTo(0, finalScrollY);
        stepView.scrollTo(scrollX, finalScrollY);
    }

    // Recomputes the content height from the current zoom, and adjusts only when the list has no
    // active element. If the content is shorter than the view, rows stretch to fill it (capped at
    // maxZoom) and the scroll resets. If the scroll is past the end, it is pulled back: content
    // 1200, view 900 and scrollY 400 give 300.
    public void clampScroll() {
        float h = zoom;
        DrumList d = sequence;
        contentHeight = h * d.inUseCount + timeBarHeight;

        if (d.activeElement() == null) {
            int measuredHeight = viewHeight;
            if (contentHeight < measuredHeight) {
                h = zoom = (float) (measuredHeight - timeBarHeight) / sequence.inUseCount;
                float maxValue = maxZoom;
                if (h > maxValue) {
                    zoom = maxZoom;
                }
                scrollY = 0;
                scrollViews();
            } else if (scrollY > contentHeight - measuredHeight) {
                scrollY = (int) (contentHeight - measuredHeight);
                scrollViews();
            }
        }
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof DrumLayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new DrumLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof DrumLayoutParams) {
            return new DrumLayoutParams((DrumLayoutParams) p);
        } else if (p instanceof MarginLayoutParams) {
            return new DrumLayoutParams((MarginLayoutParams) p);
        } else {
            return new DrumLayoutParams(p);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new DrumLayoutParams(getContext(), attrs);
    }

    public void setListener(DrumBuilderListener listener) {
        this.listener = listener;
    }

    // With an active channel, shows the panel and syncs it to that channel's mute state, levels
    // and instrument column, then empties the undo history and hides its button. Without one, the
    // panel is hidden.
    public final void updateOptionsPanel() {
        CyroRioChannel channel = sequence.activeElement();
        if (channel != null) {

            optionsView.setVisibility(VISIBLE);

            {
                BuilderChannelRackOptions f = optionsView;
                f.muteButton.setIcon(channel.mute ? 1 : 0, true);
                f.muteButton.setSelected(channel.mute);
                // The clipboard list is scrolled with a different second argument depending on
                // whether the shared channel list is open.
                boolean isChannelRack = DrumMachineState.instance.channelList.open;
                if (isChannelRack) {
                    f.clipboardList.scrollByDelta(2, 0);
                } else {
                    f.clipboardList.scrollByDelta(2, 2);
                }
                f.syncLevels(channel);
                BuilderChannelPicker p = f.channelPicker;
                Objects.requireNonNull(p);
                p.selectedChannel = channel.styleModelReference.id;
                p.scrollToColumn(channel.cyroRioIndex);
                p.postInvalidateOnAnimation();
                f.history.size = 0;
                f.undoButton.setVisibility(INVISIBLE);
            }
            // Repositions the panel one row below the time bar at the current zoom, as onLayout
            // does.
            optionsView.layout(0, (int) (timeBarHeight + zoom), optionsView.getMeasuredWidth(), viewHeight);
        } else {
            optionsView.setVisibility(INVISIBLE);
        }
    }

    public void notifyAndRefresh() {
        // A listener must be set first, because it is called without a null check.
        listener.onStepsChanged();
        invalidateViews();
    }

    // reindexSteps runs before the rack and the panel read the list, so both see the new order and
    // active track.
    public void setTrack(DrumStyle track, StyleModel[] channels) {
        trackLoaded = true;
        fitPending = true;
        sequence = track.list;
        reindexSteps();
        channelRack.setChannels(channels, track.instruments);
        updateOptionsPanel();
    }

    public void reindexSteps() {
        int i = 0;
        GrowableList l = sequence;
        // Sort key: deleted channels (flag bit 1) last, otherwise by order id.
        while (i < l.size) {
            CyroRioChannel e = (CyroRioChannel) l.elements[i];
            // Flag value 1 is shifted to bit 30, above any order id; orderId 5 with the flag set
            // gives 1073741829.
            e.orderBits = e.orderId | ((e.flags & 1) << 30);
            i++;
        }
        Arrays.sort(l.elements, 0, l.size);
        int allChannelsCount = 0;
        DrumList list = sequence;
        // Walks the sorted list, renumbering entries 0, 1, 2 and so on, and stops at the first
        // entry with flag value 1, so only the leading unflagged run is counted.
        while (allChannelsCount < list.size) {
            CyroRioChannel e = (CyroRioChannel) list.elements[allChannelsCount];
            int f = e.flags;
            if ((f & 1) == 1) {
                break;
            }
            e.orderId = allChannelsCount;
            // Flag value 8 marks the entry that becomes the active track, and the flag is cleared
            // once it is used.
            if ((f & 8) == 8) {
                e.flags = (f & ~8);
                list.activeTrack = allChannelsCount;
            }
            allChannelsCount++;
        }
        // Rows, zoom and layout all use this count, so flagged entries that stay in the list are
        // never shown.
        list.inUseCount = allChannelsCount;
    }

    // Margin-capable params; checkLayoutParams accepts only this type, so other params are
    // converted by the generateLayoutParams overloads.
    public static class DrumLayoutParams extends ViewGroup.MarginLayoutParams {

        public DrumLayoutParams(int width, int height) {
            super(width, height);
        }

        public DrumLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public DrumLayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public DrumLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
