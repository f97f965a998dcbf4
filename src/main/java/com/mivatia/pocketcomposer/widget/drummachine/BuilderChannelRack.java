/*
 * Draws a vertical rack of drum channels as rounded tiles, each with an icon, a label, a mute dot
 * and a note name, and turns touches into taps, long presses, drag scrolling, flings and
 * two-finger pinch zoom. Most state lives in the shared DrumBuilderLayout (zoom, scrollY,
 * contentHeight, the channel sequence and its activeTrack), which this view reads and writes
 * before calling layout.scrollViews and invalidateViews. The layout field must be assigned before
 * the view is measured, laid out, drawn or touched. onMeasure derives maxZoom and contentHeight,
 * and onLayout then fixes the width, tile edges, text scale and press-animation range used by
 * draw. setChannels rebuilds the sequence from a bitmask of style ids and requests a new layout.
 */
package com.mivatia.pocketcomposer.widget.drummachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.Arrays;

import com.mivatia.pcomposer.R;

import app.animation2.Animator2;
import app.animation2.IntAnimator;
import app.attrs.AttrIds;
import app.cyrorio.CyroRioChannel;
import app.cyrorio.StyleModel;
import app.harmony.PaintFactory;
import app.notes.NoteNames;
import app.stroke.PaintUtil;
import text.buffer.TextBuffer;

public class BuilderChannelRack extends View implements Animator2.OnFinishListener {

    /**
     * Index of the tile under the current press, or -1 for none; only that tile takes its corner
     * radius from scrollAnimator.
     */
    public int pressedChannel = -1;
    public int channelWidth;
    public int viewWidth;
    public final RectF channelRect = new RectF();
    public int channelInset;
    public int channelCornerRadius;
    public int labelHeight;
    public int labelPadding;
    public int labelBaseline;
    public int labelCornerRadius;
    public Paint primaryTextPaint;
    public Paint secondaryTextPaint;
    public Paint backgroundPaint;
    public Paint strokePaint;
    public Paint selectedBackgroundPaint;
    public Paint editModeStrokePaint;
    public TextPaint nameTextPaint;
    public TextPaint labelLeftPaint;
    public TextPaint labelPaint;
    public Paint iconPaint;
    public Paint activeIconPaint;
    public int iconSize;
    public int labelTextBaseSize;
    public int labelTextSize;
    public int muteSoloRadius;
    public int muteSoloRadiusOuter;
    public int muteSoloRadiusWithPadding;

    /**
     * zoom divided by maxZoom, so 1.0 at full zoom; scales the icons and label text together with
     * the tile height.
     */
    public float textScale;
    /**
     * Spread change already turned into zoom during the current pinch; zero means the baseline was
     * just reset and the next move only records a new value.
     */
    public float accumulatedScaleDelta = 0;

    //touch
    public final int touchSlopSquared;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public OverScroller scroller;
    /**
     * Animates the pressed tile's corner radius between channelCornerRadius and maxZoom (the range
     * is set in onLayout); its finish listener clears the press.
     */
    public final IntAnimator scrollAnimator;
    public VelocityTracker velocityTracker;
    public float downTouchY;
    public float lastTouchY;
    public float lastPointerSpread;
    public boolean isZooming;
    public boolean isScrolling;
    public boolean tapPending;
    public boolean longPressPending;

    public DrumBuilderLayout layout;

    /**
     * Runs after the long-press timeout if the finger stayed put, making the pressed channel the
     * active track and refreshing the layout's dependent views.
     */
    public Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressPending = false;
            tapPending = false;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // The press ends here, so the tile loses its animated radius and is drawn as the
            // selected track.
            layout.sequence.activeTrack = pressedChannel;
            pressedChannel = -1;
            postInvalidateOnAnimation();
            layout.refreshView(1);
            layout.updateOptionsPanel();
            layout.refreshTrackState();
        }
    };

    public BuilderChannelRack(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BuilderChannelRack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Colors are read from the styled attributes by index into AttrIds.channelRackAttrs, with
        // 0 as the fallback when an attribute is unset.
        TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.channelRackAttrs,
                R.attr.styleDrumBuilderChannelRackStyle, 0);
        final Resources res = context.getResources();

        labelTextSize = res.getDimensionPixelSize(R.dimen.style_builder_channel_text_size);
        primaryTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        primaryTextPaint.setTextSize(labelTextSize);
        primaryTextPaint.setColor(a.getColor(7, 0));
        primaryTextPaint.setFakeBoldText(true);
        primaryTextPaint.setTextAlign(Paint.Align.CENTER);

        secondaryTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        secondaryTextPaint.setTextSize(labelTextSize);
        secondaryTextPaint.setColor(a.getColor(8, 0));
        secondaryTextPaint.setFakeBoldText(true);
        secondaryTextPaint.setTextAlign(Paint.Align.CENTER);
        secondaryTextPaint.descent();
        secondaryTextPaint.ascent();

        labelTextBaseSize = res.getDimensionPixelSize(R.dimen.style_builder_channel_label_size);
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(labelTextBaseSize);
        labelPaint.setColor(a.getColor(3, 0));
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        labelLeftPaint = new TextPaint(labelPaint);
        labelLeftPaint.setTextAlign(Paint.Align.LEFT);

        nameTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        nameTextPaint.setTextSize(labelTextBaseSize);
        nameTextPaint.setColor(a.getColor(4, 0));
        nameTextPaint.setFakeBoldText(true);
        nameTextPaint.setTextAlign(Paint.Align.CENTER);

        labelPadding = res.getDimensionPixelSize(R.dimen.style_builder_channel_label_padding);
        final Paint.FontMetrics fm = nameTextPaint.getFontMetrics();
        // Ascent is negative, so this gives the glyph height above the baseline minus the descent,
        // e.g. ascent -20 and descent 5 give 15.
        final int fontHeight = (int) -(fm.ascent + fm.descent);
        // One padding above and one below the text, e.g. padding 4 and font height 15 give a 23 px
        // label band whose baseline sits at 11.
        labelHeight = (labelPadding << 1) + fontHeight;
        labelBaseline = labelHeight >> 1;

        final int labelColor = a.getColor(2, 0);
        final int muteColor = a.getColor(5, 0);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        // SRC_IN keeps each icon's alpha but replaces its colors, so any icon bitmap is tinted to
        // the label color.
        iconPaint.setColorFilter(new PorterDuffColorFilter(labelColor, PorterDuff.Mode.SRC_IN));
        iconPaint.setColor(labelColor);

        activeIconPaint = new Paint(iconPaint);
        // Same tint in the mute color, used for the icons of muted channels.
        activeIconPaint.setColorFilter(new PorterDuffColorFilter(muteColor, PorterDuff.Mode.SRC_IN));
        activeIconPaint.setColor(muteColor);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        selectedBackgroundPaint = PaintFactory.createPaint(a, 0, 0, backgroundPaint, 7);
        selectedBackgroundPaint.setColor(a.getColor(1, 0));
        iconSize = res.getDimensionPixelSize(R.dimen.style_builder_channel_icon_size);

        res.getDimensionPixelSize(R.dimen.style_builder_channel_label_corner_radius);
        labelCornerRadius = res.getDimensionPixelSize(R.dimen.style_builder_channel_label_corner_radius);

        channelWidth = res.getDimensionPixelSize(R.dimen.style_builder_channel_width);
        channelInset = res.getDimensionPixelSize(R.dimen.style_builder_channel_inset);
        channelCornerRadius = res.getDimensionPixelSize(R.dimen.style_builder_channel_corner_radius);

        scrollAnimator = new IntAnimator();
        scrollAnimator.setDuration(280, 240);
        scrollAnimator.finishListener = this;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(a.getColor(6, 0));
        strokePaint.setStyle(Paint.Style.STROKE);

        final int strokeWidth = res.getDimensionPixelSize(R.dimen.style_builder_edit_mode_stroke_width);
        editModeStrokePaint = PaintUtil.newStrokedPaint(strokePaint, strokeWidth, 1);
        editModeStrokePaint.setColor(muteColor);

        muteSoloRadius = res.getDimensionPixelSize(R.dimen.style_builder_mute_solo_radius);
        muteSoloRadiusOuter = res.getDimensionPixelSize(R.dimen.style_builder_mute_solo_radius_outer);
        muteSoloRadiusWithPadding = res.getDimensionPixelSize(R.dimen.style_builder_mute_solo_radius_with_padding);

        // A TypedArray must not be read after recycle, so every attribute read comes before this
        // line.
        a.recycle();

        scroller = new OverScroller(context);
        final ViewConfiguration vc = ViewConfiguration.get(context);
        final int touchSlop = vc.getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    public void onFinish() {
        // Called when the press animation ends: the tile reverts to the normal corner radius on
        // the next frame.
        pressedChannel = -1;
        postInvalidateOnAnimation();
    }

    @Override//allow awakenScrollBars
    public boolean awakenScrollBars() {
        return true;
    }

    /**
     * Must run after zoom or maxZoom change, since draw and the label band height depend on it;
     * onLayout and the pinch branch of onTouchEvent call it.
     */
    public void updateTextScale() {
        // e.g. zoom 60 with maxZoom 120 gives 0.5, so a 24 px base label becomes 12 px.
        textScale = layout.zoom / layout.maxZoom;
        final float scaledSize = textScale * labelTextBaseSize;
        labelPaint.setTextSize(scaledSize);
        nameTextPaint.setTextSize(scaledSize);
        labelLeftPaint.setTextSize(scaledSize);

        final Paint.FontMetrics fm = nameTextPaint.getFontMetrics();
        final int scaledFontHeight = (int) -(fm.ascent + fm.descent);
        // Padding is scaled too, so the label band shrinks in proportion with the tile.
        labelHeight = ((int) (labelPadding * textScale) << 1) + scaledFontHeight;
        labelBaseline = labelHeight >> 1;
    }

    @Override
    public void computeScroll() {
        // Ticks the press animation and keeps requesting frames while it still changes.
        if (scrollAnimator.tick()) {
            postInvalidateOnAnimation();
        }
        // During a fling the scroller drives layout.scrollY, and the sibling views are scrolled
        // and redrawn to match.
        if (scroller.computeScrollOffset()) {
            layout.scrollY = scroller.getCurrY();
            layout.scrollViews();
            layout.invalidateViews();
        }
    }

    @Override
    @SuppressLint({"MissingSuperCall", "WrongCall"})
    public void draw(Canvas canvas) {
        final DrumBuilderLayout layout = this.layout;
        final int viewHeight = layout.viewHeight;
        final int scrollY = layout.scrollY;
        final int viewBottom = scrollY + viewHeight;
        // Tile edges and label text are centered on the view's horizontal midpoint.
        final float centerX = viewWidth >> 1;

        float channelTop = 0, y;
        final int animRadius = scrollAnimator.value;
        // Left edge that centers the icon before canvas scaling.
        final float imgX = (viewWidth - iconSize) >> 1;

        // With steps shown, the first drawn tile begins at timeBarHeight plus scrollY; without
        // them it begins at timeBarHeight and only tiles overlapping scrollY..viewBottom are
        // drawn.
        if (layout.hasSteps) {
            // Icon top inside the tile is centered vertically, e.g. zoom 120 and icon 48 put it 36
            // px below the tile top.
            y = ((int) (layout.zoom - iconSize) >> 1) + layout.timeBarHeight + scrollY;
            channelTop = layout.timeBarHeight + scrollY;
        } else {
            channelTop = layout.timeBarHeight;
            y = ((int) (layout.zoom - iconSize) >> 1) + channelTop;
        }

        for (int i = 0; i < layout.sequence.inUseCount; i++) {
            // with steps shown, channels above the active one take no space
            if (layout.hasSteps && i < layout.sequence.activeTrack) {
                continue;
            }
            // Step mode draws every remaining tile from the active track down; otherwise
            // off-screen tiles are skipped but still advance y and channelTop below.
            if (layout.hasSteps
                    || (channelTop + layout.zoom >= layout.scrollY && channelTop <= viewBottom)) {

                final CyroRioChannel child = layout.sequence.get(i);
                if (child == null) {
                    // A missing child still takes a row, so later tiles keep their positions.
                    y += layout.zoom;
                    channelTop += layout.zoom;
                    continue;
                }
                // The inset leaves a gap between neighboring tiles; left and right come from
                // onLayout.
                channelRect.top = channelInset + channelTop;
                channelRect.bottom = channelTop + layout.zoom - channelInset;
                final int radius = pressedChannel == i ? animRadius : channelCornerRadius;

                // Three looks: the active track gets the selected background plus its theme fill
                // and theme icon tint, a muted channel gets the mute-color icon, any other channel
                // gets the plain icon tint.
                if (i == layout.sequence.activeTrack) {
                    canvas.drawRoundRect(channelRect, radius, radius, selectedBackgroundPaint);
                    canvas.drawRoundRect(channelRect, radius, radius, layout.themes[child.theme].fillPaint);
                    int sc = canvas.save();
                    // Scales the icon around the tile center, so it shrinks with zoom while
                    // staying centered.
                    canvas.scale(textScale, textScale, centerX, channelRect.centerY());
                    canvas.drawBitmap(child.styleModelReference.icon, imgX, y, layout.themes[child.theme].iconPaint);
                    canvas.restoreToCount(sc);

                    final TextBuffer label = child.styleModelReference.label;
                    if (label != null) {
                        canvas.drawText(label.chars,
                                0, label.length,
                                centerX, channelRect.bottom + channelInset - labelHeight + labelBaseline,
                                nameTextPaint);
                    }
                } else if (child.mute) {
                    canvas.drawRoundRect(channelRect, radius, radius, backgroundPaint);
                    int sc = canvas.save();
                    canvas.scale(textScale, textScale, centerX, channelRect.centerY());
                    canvas.drawBitmap(child.styleModelReference.icon, imgX, y, activeIconPaint);
                    canvas.restoreToCount(sc);

                    final TextBuffer label = child.styleModelReference.label;
                    if (label != null) {
                        canvas.drawText(label.chars,
                                0, label.length,
                                centerX, channelRect.bottom + channelInset - labelHeight + labelBaseline,
                                labelPaint);
                    }
                } else {
                    canvas.drawRoundRect(channelRect, radius, radius, backgroundPaint);
                    int sc = canvas.save();
                    canvas.scale(textScale, textScale, centerX, channelRect.centerY());
                    canvas.drawBitmap(child.styleModelReference.icon, imgX, y, iconPaint);
                    canvas.restoreToCount(sc);

                    final TextBuffer label = child.styleModelReference.label;
                    if (label != null) {
                        canvas.drawText(label.chars,
                                0, label.length,
                                centerX, channelRect.bottom + channelInset - labelHeight + labelBaseline,
                                labelPaint);
                    }
                }

                // The dot in the top-right corner shows mute state: a stroked ring for muted
                // channels, a theme-colored filled dot inside an outer ring otherwise.
                if (child.mute) {
                    canvas.drawCircle(channelRect.right - muteSoloRadiusWithPadding,
                            channelRect.top + muteSoloRadiusWithPadding,
                            muteSoloRadius,
                            editModeStrokePaint);
                    canvas.drawCircle(channelRect.right - muteSoloRadiusWithPadding,
                            channelRect.top + muteSoloRadiusWithPadding,
                            muteSoloRadius,
                            strokePaint);
                } else {
                    canvas.drawCircle(channelRect.right - muteSoloRadiusWithPadding,
                            channelRect.top + muteSoloRadiusWithPadding,
                            muteSoloRadiusOuter,
                            layout.themes[child.theme].iconPaint);
                    canvas.drawCircle(channelRect.right - muteSoloRadiusWithPadding,
                            channelRect.top + muteSoloRadiusWithPadding,
                            muteSoloRadius,
                            layout.themes[child.theme].dotPaint);
                }

                // NoteNames.names is indexed from i + 1, so it needs at least inUseCount + 1
                // entries.
                canvas.drawText(NoteNames.names[i + 1],
                        muteSoloRadiusWithPadding,
                        channelRect.top + muteSoloRadiusWithPadding + labelBaseline,
                        labelLeftPaint);
            }

            // Rows advance even when the tile was culled, so positions stay in content
            // coordinates.
            y += layout.zoom;
            channelTop += layout.zoom;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        // One tracker per gesture, created lazily and recycled in releaseTouchTracking.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        // Focus y is the average of the pointers, leaving out a pointer that is lifting so the
        // focus does not jump when a finger goes up.
        final int pointerCount = ev.getPointerCount();
        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;

        float sum = 0;
        int count = pointerUp ? pointerCount - 1 : pointerCount;
        for (int i = 0; i < pointerCount; i++) {
            if (skipIndex == i) {
                continue;
            }
            sum += ev.getY(i);
        }
        final float y = sum / count;

        float deviationSum = 0;
        for (int i = 0; i < pointerCount; i++) {
            if (skipIndex == i) {
                continue;
            }
            deviationSum += Math.abs(ev.getY(i) - y);
        }
        // Twice the mean distance from the focus, which for two fingers equals their separation,
        // e.g. pointers at 100 and 300 give y 200 and spread 200.
        final float spread = deviationSum / count * 2;
        boolean needsInvalidate = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                downTouchY = y;
                lastPointerSpread = spread;
                // A touch during a fling stops the fling and keeps the parent from stealing the
                // gesture; isScrolling is then reset so the new touch starts fresh.
                isScrolling = !scroller.isFinished();
                if (isScrolling) {
                    requestParentNoIntercept();
                }
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                isScrolling = false;
                isZooming = false;
                tapPending = true;
                pressedChannel = channelAt(y);
                // Below the last in-use channel there is no channel to press.
                if (pressedChannel >= layout.sequence.inUseCount) {
                    pressedChannel = -1;
                }
                if (pressedChannel > -1) {
                    scrollAnimator.reset();
                    postInvalidateOnAnimation();
                    // Long pressing the already active track would change nothing, so no timer is
                    // set for it.
                    if (pressedChannel != layout.sequence.activeTrack) {
                        postDelayed(longPressRunnable, DrumBuilderView.longPressTimeout);
                        longPressPending = true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger moves the focus and spread, so both baselines are reset to avoid a
                // false scroll or zoom.
                lastTouchY = y;
                downTouchY = y;
                lastPointerSpread = spread;
                accumulatedScaleDelta = 0;
                if (longPressPending) {
                    cancelPendingLongPress();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A pinch starts only when the spread changes by more than the touch slop, e.g.
                // slop 8 needs a spread change above 8 px; it then ends the press, tap and
                // selection.
                if (!isZooming && pointerCount > 1) {
                    final float distanceSquared =
                            (spread - lastPointerSpread) *
                                    (spread - lastPointerSpread);
                    if (distanceSquared > touchSlopSquared) {
                        requestParentNoIntercept();
                        clearSelection();
                        isZooming = true;
                        tapPending = false;
                        pressedChannel = -1;
                        if (longPressPending) {
                            cancelPendingLongPress();
                        }
                    }
                }
                if (isZooming && pointerCount > 1) {
                    final float scaleChange = spread - lastPointerSpread;
                    final float previousContentHeight = layout.contentHeight;
                    // Fraction of the content under the focus before the zoom, used below to shift
                    // the scroll so that point stays under the fingers.
                    final float prevContentPos = (layout.scrollY + y) / previousContentHeight;
                    final float delta = scaleChange - accumulatedScaleDelta;
                    final boolean zoomChanged;
                    // No zoom once at the limit in the pinch direction; spread and baseline are
                    // then reset so pinching back responds at once.
                    if (delta > 0 ? layout.zoom >= layout.maxZoom : layout.zoom <= layout.minZoom) {
                        zoomChanged = false;
                    } else {
                        if (accumulatedScaleDelta != 0) {
                            final float heightRatio = layout.zoom / layout.minZoom;
                            // Zoom changes faster when already zoomed in, e.g. delta 20 at zoom 80
                            // with minZoom 40 gives 20 * 2 * 0.25 = 10, so zoom becomes 90.
                            final float zoomDelta = delta * heightRatio * 0.25f;
                            layout.zoom = layout.zoom + zoomDelta;
                        }
                        accumulatedScaleDelta = scaleChange;
                        if (layout.zoom < layout.minZoom) {
                            layout.zoom = layout.minZoom;
                        } else if (layout.zoom > layout.maxZoom) {
                            layout.zoom = layout.maxZoom;
                        }
                        layout.clampScroll();
                        layout.channelRack.updateTextScale();
                        // contentHeight is read again after clampScroll and updateTextScale; the
                        // scroll moves by prevContentPos times the height change.
                        final float newContentHeight = layout.contentHeight;
                        scrollBy(prevContentPos * (newContentHeight - previousContentHeight));
                        zoomChanged = true;
                    }

                    if (zoomChanged) {
                        requestParentNoIntercept();
                        needsInvalidate = true;
                    } else {
                        lastPointerSpread = spread;
                        accumulatedScaleDelta = 0;
                    }
                }
                if (!isScrolling) {
                    // Scrolling starts once the focus has moved more than the slop from where the
                    // gesture began, and it cancels the press, tap and selection.
                    final int yDiff = (int) (y - downTouchY);
                    if (yDiff * yDiff > touchSlopSquared) {
                        isScrolling = true;
                        clearSelection();
                        requestParentNoIntercept();
                        pressedChannel = -1;
                        tapPending = false;
                        if (longPressPending) {
                            cancelPendingLongPress();
                        }
                    }
                }
                if (isScrolling) {
                    // Finger moving up gives a positive delta, which moves scrollY toward the end
                    // of the content.
                    needsInvalidate |= scrollBy(lastTouchY - y);
                    requestParentNoIntercept();
                }
                lastTouchY = y;

                if (needsInvalidate) {
                    layout.invalidateViews();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressedChannel > -1) {
                    // Lets the press animation finish so onFinish clears the pressed tile.
                    scrollAnimator.finishOrRestart(true);
                    postInvalidateOnAnimation();
                }
                releaseTouchTracking();
                break;
            case MotionEvent.ACTION_UP:
                if (isScrolling) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    final int pointerId = ev.getPointerId(0);
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // Velocity is capped at maxFlingVelocity and measured in pixels per second for
                    // the first pointer.
                    final int initialVelocity = (int) velocityTracker.getYVelocity(pointerId);
                    if (Math.abs(initialVelocity) > minFlingVelocity) {
                        // Negated because scrollY grows when the finger moves up, which gives a
                        // negative y velocity.
                        int velocity = -initialVelocity;
                        final DrumBuilderLayout layout = this.layout;
                        // Largest scrollY, e.g. content 1000 and view 400 give 600.
                        final int contentHeight = (int) (layout.contentHeight - layout.viewHeight);
                        int scrollY = layout.scrollY;
                        // A fling starts only if it can move: away from the top edge, or from the
                        // bottom edge back toward the top.
                        if ((scrollY > 0 || velocity > 0) && //canScroll
                                (scrollY < contentHeight || velocity < 0)) {
                            scroller.fling(
                                    0, layout.scrollY,
                                    0, velocity,
                                    0, 0, 0, contentHeight);
                            layout.invalidateViews();
                        }
                        layout.invalidateViews();
                    }
                    pressedChannel = -1;
                    isScrolling = false;
                }
                if (pressedChannel > -1) {
                    scrollAnimator.finishOrRestart(true);

                    if (!tapPending) {
                        postInvalidateOnAnimation();
                    }
                }
                if (tapPending) {
                    // A tap on the time bar only clears the selection.
                    if (y < layout.timeBarHeight) {
                        clearSelection();
                    } else {
                        final int channel = channelAt(y);
                        if (channel > -1) {
                            // A channel tap sends a note for its pitch only when no track is
                            // active; otherwise it just clears the selection.
                            if (layout.sequence.activeTrack == -1) {
                                CyroRioChannel child = layout.sequence.get(channel);
                                if (child != null) {
                                    layout.sendNoteEvent(9,
                                            child.styleModelReference.pitchIndex,
                                            100);
                                }
                            }
                            clearSelection();
                            scrollAnimator.finishOrRestart(true);
                        }
                        postInvalidateOnAnimation();
                    }
                }
            // ACTION_UP falls through to here; the check below sends it to releaseTouchTracking
            // and the rest to pointer-up handling.
            case MotionEvent.ACTION_POINTER_UP:
                if (action != MotionEvent.ACTION_UP) {

                    // The remaining fingers become the new baseline for both scrolling and
                    // zooming.
                    lastTouchY = y;
                    downTouchY = y;
                    lastPointerSpread = spread;
                    accumulatedScaleDelta = 0;
                    if (longPressPending) {
                        cancelPendingLongPress();
                    }

                    // If the lifting pointer moved opposite to any remaining one, the tracker is
                    // cleared so a later fling does not use mixed velocities.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final int index = ev.getActionIndex();
                    final int id1 = ev.getPointerId(index);
                    final float x1 = velocityTracker.getYVelocity(id1);
                    count = ev.getPointerCount();
                    for (int i = 0; i < count; i++) {
                        if (i == index) {
                            continue;
                        }
                        final int id2 = ev.getPointerId(i);
                        final float x = x1 * velocityTracker.getYVelocity(id2);
                        if (x < 0) {
                            velocityTracker.clear();
                            break;
                        }
                    }
                } else {
                    //===> ACTION_UP begin
                    releaseTouchTracking();
                    //<=== ACTION_UP end
                }
                break;
        }

        // Every event is consumed, so this view receives the full gesture after ACTION_DOWN.
        return true;
    }

    /**
     * Returns false when already at the edge in the direction of deltaY, otherwise moves and
     * clamps scrollY into 0..contentHeight - viewHeight, e.g. scrollY 590 plus 30 with a limit of
     * 600 ends at 600 and returns true.
     */
    public final boolean scrollBy(float deltaY) {
        final DrumBuilderLayout layout = this.layout;
        final int contentHeight = (int) (layout.contentHeight - layout.viewHeight);
        if (deltaY > 0) {
            if (layout.scrollY >= contentHeight) {
                return false;
            }
        } else if (layout.scrollY <= 0) {
            return false;
        }
        layout.scrollY = (int) (layout.scrollY + deltaY);
        if (layout.scrollY < 0) {
            layout.scrollY = 0;
        } else if (layout.scrollY > contentHeight) {
            layout.scrollY = contentHeight;
        }
        // Sibling views follow the new scroll position; callers decide about invalidation from the
        // return value.
        layout.scrollViews();
        return true;
    }

    /**
     * Does nothing when no track is active, so repeated calls during a gesture refresh nothing.
     */
    public void clearSelection() {
        if (layout.sequence.activeTrack > -1) {
            layout.sequence.activeTrack = -1;
            layout.updateOptionsPanel();
            layout.refreshTrackState();
            postInvalidateOnAnimation();
        }
    }

    /**
     * Ends a gesture: recycles the tracker, clears zoom and scroll modes, cancels a pending long
     * press and leaves tapPending true.
     */
    public final void releaseTouchTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        tapPending = true;

        isZooming = false;
        isScrolling = false;
        if (longPressPending) {
            cancelPendingLongPress();
        }
    }

    /**
     * Row under a view y, or -1 over the time bar, e.g. y 250, scrollY 100, time bar 50 and zoom
     * 100 give (250 + 100 - 50) / 100 = 3; the result is not capped at the channel count.
     */
    public final int channelAt(float y) {
        final DrumBuilderLayout layout = this.layout;
        if (y < layout.timeBarHeight) {
            return -1;
        }
        return (int) ((y + layout.scrollY - layout.timeBarHeight)
                / layout.zoom);
    }

    public void cancelPendingLongPress() {
        removeCallbacks(longPressRunnable);
        longPressPending = false;
    }

    /**
     * Keeps an ancestor from taking over the gesture once this view is scrolling, zooming or
     * stopping a fling.
     */
    public void requestParentNoIntercept() {
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Paint.FontMetrics fm = nameTextPaint.getFontMetrics();
        // Resets labelHeight to its unscaled value; updateTextScale in onLayout scales it again.
        labelHeight = (labelPadding << 1) +
                (int) -(fm.ascent + fm.descent);
        // A tile at full zoom holds the icon plus a label band and corner radius above and below
        // it, e.g. label 23, radius 6 and icon 48 give 106.
        layout.maxZoom = ((labelHeight + labelCornerRadius) << 1) + iconSize;
        layout.contentHeight = layout.maxZoom * layout.sequence.inUseCount;

        setMeasuredDimension(channelWidth, (int) layout.contentHeight);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        viewWidth = r - l;
        channelRect.left = channelInset;
        channelRect.right = viewWidth - channelInset;
        updateTextScale();
        // Sets the press animation to run from the normal radius up to a tile's full height.
        scrollAnimator.setRange(channelCornerRadius, (int) layout.maxZoom);

        // The layout's track views are refreshed after each layout pass.
        layout.refreshTrackState();
    }

    /**
     * Rebuilds the sequence from inUse, a bitmask with one bit per style id: channels whose id bit
     * is clear are marked free, and ids with no channel yet get one. channels needs at least 61
     * entries.
     */
    public void setChannels(StyleModel[] channels, long inUse) {
        layout.sequence.inUseCount = 0;
        int index = 0;
        int unused = 0;
        layout.sequence.inUseCount = 0;
        // flag bit 1 marks a free channel
        for (; layout.sequence.inUseCount < layout.sequence.size && (((CyroRioChannel) layout.sequence.elements[layout.sequence.inUseCount]
                ).flags & 1) != 1; layout.sequence.inUseCount++) {
            final CyroRioChannel child =
                    ((CyroRioChannel) layout.sequence.elements[layout.sequence.inUseCount]);
            // Java masks a long shift to its low six bits, so ids are meant to be 0..63.
            final long pitch = 1L << child.styleModelReference.id;
            child.orderId = index++;
            if ((inUse & pitch) == 0) {
                child.flags = 1;
                unused++;
            }
            // orderBits packs the order with the free flag at bit 30.
            child.orderBits = child.orderId | ((child.flags
                    & 1) << 30);
            // Clears matched bits, so after the loop inUse holds only ids that still need a
            // channel, e.g. inUse {3, 5} with channels 3 and 7 leaves {5}, marks 7 free and leaves
            // inUseCount at 1.
            inUse &= ~pitch;
        }
        layout.sequence.inUseCount -= unused;
        // Reorders the channels by their natural ordering before new channels are placed after the
        // in-use count.
        Arrays.sort(layout.sequence.elements, 0, layout.sequence.size);

        for (int i = 0; i < 61; i++) {
            final long bitMask = 1L << channels[i].id;
            if ((inUse & bitMask) == 0) {
                continue;
            }
            // The slot just past the in-use channels is reused if it holds a channel, otherwise a
            // new channel is created and added.
            final CyroRioChannel nullChild =
                    ((CyroRioChannel) layout.sequence.elements[layout.sequence.inUseCount]);
            CyroRioChannel child;
            if (nullChild == null) {
                child = new CyroRioChannel(
                        channels[i], i,
                        16,
                        0, index++);
                layout.sequence.add(child);
            } else {
                // A reused channel is reset fully: flags, child list, style, index, order and
                // mute.
                nullChild.flags = 16;
                nullChild.styleChildList.clear();
                nullChild.styleModelReference = channels[i];
                nullChild.cyroRioIndex = i;
                nullChild.orderId = index++;
                nullChild.mute = false;
            }
            layout.sequence.inUseCount++;
        }

        // The in-use count sets the measured height, so a new measure and layout pass is needed.
        requestLayout();
        layout.invalidateViews();
    }

}
