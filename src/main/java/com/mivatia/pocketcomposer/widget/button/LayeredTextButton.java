/*
 * A button view that keeps its text in a growable buffer, styles a label paint from attributes,
 * and stacks up to four optional drawables. The constructor reads the styled attributes once to
 * build the text buffer, the paint (color list, shadow, spacing, size, padding) and, only when at
 * least one layer resource is given, the drawable array with a shared tint. The setText methods
 * write into the buffer, re-lay the text out through updateTextLayout, then schedule a redraw.
 * updateTints and onDraw walk the same four layer slots.
 */
package com.mivatia.pocketcomposer.widget.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mivatia.pcomposer.R;

import app.attrs.AttrIds;
import text.buffer.EllipsisTextBuffer;
import app.drawing.LabelTextPaint;
import app.notes.NoteNames;
import androidx.appcompat.content.res.AppCompatResources;
import app.ui.thumb.ThumbView;

public abstract class LayeredTextButton extends ThumbView
{
    /**
     * Holds four layer slots by index, with each slot's intrinsic size recorded by loadLayer;
     * drawables stays null when no layer resource was given, which updateTints and onDraw check
     * before touching any slot.
     */
    public static class DrawableLayers {
        public Drawable[] drawables;
        public int width0, height0;
        public int width1, height1;
        public int width2, height2;
        public int width3, height3;
        public int drawablePadding;
    }
    
    public   int               textFlags = 0;
    public   EllipsisTextBuffer    text;
    public   String            label;
    public   int               overflowTolerance;
    
    public   LabelTextPaint    paint;
    public   DrawableLayers    layers;
    public   ColorStateList    tintList;
    public   PorterDuff.Mode   tintMode;
    
    public   boolean           autoSize;
    /**
     * Base text size from attributes; autoSize scaling always restarts from this value, so
     * repeated layouts don't keep shrinking the text.
     */
    public   final float       textSize;
    public   int               maxWidth;
    
    /**
     * Runs the parent's update first, then recolors the paint from its color list for the new
     * state (0 when the list has no match) and passes the state to each loaded layer.
     */
    @Override
    public void updateTints(int[] state) {
        super.updateTints(state);
        if(paint.tint != null)
        paint.setColor(paint.tint.getColorForState(state, 0));
        if(layers.drawables != null) {
            if(layers.drawables[0] != null) layers.drawables[0].setState(state);
            if(layers.drawables[1] != null) layers.drawables[1].setState(state);
            if(layers.drawables[2] != null) layers.drawables[2].setState(state);
            if(layers.drawables[3] != null) layers.drawables[3].setState(state);
        }
    }
    
    public LayeredTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }
    public LayeredTextButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typearr = context.obtainStyledAttributes(attrs, AttrIds.layeredTextButton, defStyleAttr, defStyleRes);
        int w,h,i,n, color, flags;
        
        int[] state = getDrawableState();
        // An initial string sizes the buffer to exactly its length; without one the buffer starts
        // with room for 16 chars.
        String str = typearr.getString(9);
        if(str != null) {
            text = new EllipsisTextBuffer(str.length());
            text.writeString(str, true);
        }
        else {
            text = new EllipsisTextBuffer(16);
        }
        label = typearr.getString(23);
        
        overflowTolerance = typearr.getDimensionPixelSize(8,
                context.getResources()
                .getDimensionPixelSize(R.dimen.text_button_overflow_tolerance));
        
        paint = new LabelTextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        
        if(typearr.getBoolean(24, false)) paint.setFakeBoldText(true);
        
        flags = typearr.getInt(13, 2);
        
        ColorStateList textColors = typearr.getColorStateList(10);
        if(textColors != null) {
            paint.tint = textColors;
            paint.setColor(textColors.getColorForState(state, 0));
        }
        
        // Here n holds the shadow color, and a color of 0 skips the shadow layer entirely.
        n = typearr.getInt(18, 0);
        if(n != 0) {
            // radius, dx, dy, color
            paint.setShadowLayer(typearr.getFloat(21, 0.0F),
                    typearr.getFloat(19, 0.0F),
                    typearr.getFloat(20, 0.0F), n);
        }
        
        paint.setLetterSpacing(typearr.getFloat(12, 0F));
        
        // autosize takes precedence
        autoSize = typearr.getBoolean(1, false);
        float abstractSize = typearr.getDimensionPixelSize(22, 0);
        textSize = abstractSize;
        paint.setTextSizeAndMode(abstractSize, flags);
        
        // Get padding for text area
        paint.paddingTop = typearr.getDimensionPixelSize(15, 0);
        paint.paddingBottom = typearr.getDimensionPixelSize(16, 0);
        paint.paddingLeft = typearr.getDimensionPixelSize(17, 0);
        paint.paddingRight = typearr.getDimensionPixelSize(14, 0);
        
        // default text direction is LTR
        setTextDirection(typearr.getInt(11, View.TEXT_DIRECTION_LTR));
        
        // i counts how many of the four layer resource ids are present; w, h, n and color are
        // reused here as those ids, with -1 meaning absent.
        i = 0;
        w = typearr.getResourceId(3, -1);
        i += w > -1 ? 1 : 0;
        
        h = typearr.getResourceId(7, -1);
        i += h > -1 ? 1 : 0;
        
        n = typearr.getResourceId(5, -1);
        i += n > -1 ? 1 : 0;
        
        color = typearr.getResourceId(2, -1);
        i += color > -1 ? 1 : 0;
        
        layers = new DrawableLayers();
        if(i > 0) {
            layers.drawables = new Drawable[4];
            layers.drawablePadding = typearr.getDimensionPixelSize(4, 0);
            
            tintList = typearr.getColorStateList(6);
            // Only these six values map to a blend mode; any other value, including the default
            // -1, leaves tintMode null, so loadLayer keeps each drawable's own mode.
            int tintInt = typearr.getInt(0, -1);
            PorterDuff.Mode mode = null;
            switch(tintInt) {
                case 3: mode = PorterDuff.Mode.SRC_OVER; break;
                case 5: mode = PorterDuff.Mode.SRC_IN; break;
                case 9: mode = PorterDuff.Mode.SRC_ATOP; break;
                case 14: mode = PorterDuff.Mode.MULTIPLY; break;
                case 15: mode = PorterDuff.Mode.SCREEN; break;
                case 16: mode = PorterDuff.Mode.ADD; break;
                default:
            }
            tintMode = mode;
            
            context.getTheme();
            
            // tintList and tintMode are set above because loadLayer applies them to each drawable;
            // the slot index follows the attribute, not how many layers exist.
            if(w > -1) loadLayer(context, w, 0, state);
            if(h > -1) loadLayer(context, h, 1, state);
            if(n > -1) loadLayer(context, n, 2, state);
            if(color > -1) loadLayer(context, color, 3, state);
        }
        
        typearr.recycle();
    }
    
    /**
     * Mutates the drawable before tinting so the tint doesn't reach other users of the same
     * resource's shared state, then stores it and its intrinsic size in the matching slot. A
     * resource that resolves to null leaves the slot empty; an index outside 0 to 3 throws on the
     * array store.
     */
    public final void loadLayer(Context context, int id, int index, int[] state)
    {
        Drawable dr = AppCompatResources.getDrawable(context, id);
        if(dr == null) return;
        
        dr.mutate();
        
        int w, h;
        if(tintList != null) dr.setTintList(tintList);
        if(tintMode != null) dr.setTintMode(tintMode);        
        
        w = dr.getIntrinsicWidth();
        h = dr.getIntrinsicHeight();
        if(dr.isStateful()) dr.setState(state);
        
        layers.drawables[index] = dr;
        switch(index) {
            case 0: layers.width0 = w; layers.height0 = h; break;
            case 1: layers.width1 = w; layers.height1 = h; break;
            case 2: layers.width2 = w; layers.height2 = h; break;
            case 3: layers.width3 = w; layers.height3 = h; break;
            default:
        }
    }
    
    public EllipsisTextBuffer getText() {
        return text;
    }
    /**
     * Each setter replaces or appends to the shared buffer, re-lays the text out, then redraws now
     * with invalidate or later through postInvalidate, which may be called off the UI thread.
     */
    public void setText(CharSequence text, boolean append, boolean immediate)
    {
        if(text == null) return;
        this.text.writeSequence(text, append);
        updateTextLayout();
        if(immediate) invalidate();
        else postInvalidate();
    }
    public void setTextString(String text, boolean append, boolean immediate)
    {
        if(text == null) return;
        this.text.writeString(text, append);
        updateTextLayout();
        if(immediate) invalidate();
        else postInvalidate();
    }
    public void setTextChars(char[] text, int offset, int count, boolean append, boolean immediate)
    {
        this.text.writeChars(text, offset, count, append);
        updateTextLayout();
        if(immediate) invalidate();
        else postInvalidate();
    }
    
    /*** layout text based on size (view width by default)      */
    public void updateTextLayout()
    {
        int w;
        // The paint is reset to the base size and the whole text measured; only text wider than
        // the limit (maxWidth when positive, otherwise the view width) scales the size by limit
        // over measured width. For example a base size of 40 with text measuring 300 against a
        // limit of 200 gives 40*200/300, about 26.7.
        if(autoSize) {
            text.snapshot();
            paint.setTextSizeAndMode(textSize, 2);
            w = (int)Math.abs(paint.measureText(text.chars, 0, text.length));

            int limit = maxWidth;
            if(limit > 0) {
                if(w <= limit) return;
            }
            else {
                limit = width;
                if(w <= limit) return;
            }

            // shrink the text size so the text fits the available width
            paint.setTextSizeAndMode(((float)limit/(float)w)*textSize, 2);
            return;
        }
        // Without autoSize the size stays fixed, and NoteNames.ellipsize fits the text into the same
        // width limit.
        w = maxWidth > 0? maxWidth : width;
        NoteNames.ellipsize(w, text, paint);
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
        // Only the layer drawables are drawn here, in slot order 0 to 3, so a higher slot paints
        // over a lower one; this method draws no text.
        if(layers.drawables != null) {
            if(layers.drawables[0] != null) layers.drawables[0].draw(canvas);
            if(layers.drawables[1] != null) layers.drawables[1].draw(canvas);
            if(layers.drawables[2] != null) layers.drawables[2].draw(canvas);
            if(layers.drawables[3] != null) layers.drawables[3].draw(canvas);
        }
    }
    
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }
}
