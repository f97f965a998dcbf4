/*
 * A horizontally scrolling strip of fixed-height item blocks read from an ItemList that must also
 * implement LayoutHelper, with drawing, hit testing and reactions left to subclasses through
 * abstract hooks. Flings and scrollToItem run through an OverScroller, while the grooveMotion edge
 * scroller moves the view during item drags. computeScroll advances both scrollers and every owned
 * animator each frame and keeps scrollOffset equal to the view's scroll. Taps and long presses map
 * view x to content x by adding scrollOffset, and item drags shift the flagged items as one packed
 * run through scrollItems.
 */
package com.mivatia.pocketcomposer.widget.drummachine;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import app.animation2.Animator2;
import app.animation2.FloatAnimator;
import app.animation2.Scroller2;
import app.animation2.SimpleAnimator;
import app.animation2.StepIntAnimator;
import app.attrs.AttrIds;
import app.cyrorio.ItemList;
import app.cyrorio.TimedItem;
import app.harmony.PaintFactory;
import com.mivatia.pcomposer.R;
import text.buffer.TextBuffer;

/**
 * Subclasses supply drawing, hit testing and the responses to presses; the view registers itself
 * as springScroller's finish listener.
 */
public abstract class DrumGridView extends View implements Animator2.OnFinishListener
{
	
	public int minItemWidth, itemHeight;
	public int textPaddingLeft, textPaddingRight;
	public int gap, leftInset, rightInset;
	public boolean editable;
	public Paint basePaint, bevelPaint, shadowPaint;
	public TextPaint textPaint;
	public Paint primaryTextPaint;
	public Paint strokePaint;
	/**
	 * When set, the next onLayout measures contentWidth again through the item list; it starts
	 * true and is set again on each attach.
	 */
	public boolean needsLayoutUpdate = true;
	public float contentWidth;
	public int paddingLeft,paddingRight,paddingTop,paddingBottom;
	public TextPaint secondaryTextPaint;
	public int textHeight;
	public final RectF rect;
	public int cornerRadius;
	public final TextBuffer cache;
	public int viewWidth;                  
	public int contentTop, contentBottom, textBaseline, measuredHeight;
	public ItemList items;      
	
	public OverScroller scroller;
	/**
	 * Horizontal scroll in pixels, kept equal to the value passed to scrollTo, so content x is
	 * view x plus scrollOffset.
	 */
	public int scrollOffset;
	/**
	 * Fraction of a pixel left over by scrollByDelta, so drags that move less than a pixel per
	 * event still add up.
	 */
	private float scrollRemainder;
	/**
	 * Distance in content pixels from the dragged item's start to the finger when the drag began;
	 * dragScroll subtracts it so the item keeps its place under the finger.
	 */
	public float dragAnchor;
    public int touchSlop, touchSlopSquared;
	public int minFlingVelocity, maxFlingVelocity;
	
	public VelocityTracker velocityTracker;
	public boolean touching;
	public float lastTouchX, touchStartY, touchX, downX, downY, velocityX, velocityY;
	public float downMaxX, lastMinX, lastMaxX, lastTouchY;
	
	public ViewParent parentView;
	public int activePointerId;
	public boolean dragging,longPressTriggered,draggingItem,scrollingItems;
	public boolean flingActive;
	
	public TimedItem pressedItem;
	public boolean longPressPending, longPressActive,inEditMode, showGrid;
	/**
	 * Content position where the dragged run currently starts; dragScroll and edge scrolling move
	 * items by the change in this value, and resetTouchState zeroes it.
	 */
	public float dragOffset;
	
	public SimpleAnimator envelope;
	public FloatAnimator fadeSmoother;
	final public FloatAnimator jumpSmoother;
	final public Scroller2 grooveMotion;
	final public StepIntAnimator springScroller;
	
    public final static int longPressTimeout;
	
	
	static {
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
	}
	
	
	/**
	 * The object assigned to items must implement this, since onLayout casts items to it to get
	 * the content width.
	 */
	public interface LayoutHelper {
		
		public int measureContentWidth(DrumGridView view);

		public int findIndex(int position, int gap);
	} 
	
	/**
	 * Retargets springScroller and clears pressedItem.
	 */
	public void animateTo(int target, int duration) {
		pressedItem = null;
		
		StepIntAnimator animator = springScroller;
		
		animator.endValue = target;
		animator.setDuration(duration);
		
		// restart from the current value
		animator.startValue = animator.value;
		// Clearing fraction and progress makes the new duration count from now, so a retarget in
		// mid-animation carries on from the current value instead of jumping.
		animator.fraction = 0.0f;
		animator.progress = 0.0f;
		
		// Setting running and posting an invalidate is what starts it: computeScroll ticks it on
		// the next frame.
		animator.running = true;
		
		postInvalidateOnAnimation();
	}                                      
    
	@Override
    public void computeScroll() {
		final int x;
		
		// The non-short-circuit | makes every animator tick on every frame; with || a running
		// first animator would keep the others from advancing.
		boolean subAnimatorRunning =
        springScroller.tick() |        
		            jumpSmoother.tick() |
		            grooveMotion.advance()|
		envelope.tick() |
		fadeSmoother.tick(); 
		
		
		// A fling or scrollToItem scroll takes priority; the edge scroller moves the view only
		// after the OverScroller has finished.
		if (scroller.computeScrollOffset()) {
			x = scroller.getCurrX();
			scrollOffset = x;
			scrollTo(x, 0);
			subAnimatorRunning = true;
		} else {
			Scroller2 motion = grooveMotion;
			if (motion.active) {
				x = motion.current;
				
				scrollOffset = x;
				
				// move the dragged items along with the edge scroll
				if (motion.overEdge) {
					int dir = motion.step*motion.direction;
					scrollItems(items, dir);
					dragOffset += dir;       
				} else {
					// The first active frame only sets overEdge, so dragged items start moving
					// from the next frame; with step 4 and direction -1, each later frame shifts
					// them and dragOffset by -4.
					motion.overEdge = true;
				}
				scrollTo(x, 0);
			}
		}
		
		// Frames keep coming while any animator or the OverScroller still moves, and stop once all
		// have stopped.
		if (subAnimatorRunning) {
			postInvalidateOnAnimation();
		}
    }  
	
	
    /**
     * On an editable view, selects the item under the last touch x, reports it as pressed and then
     * long-pressed, and enters edit mode; otherwise it changes nothing.
     */
    public Runnable longPressRunnable = new Runnable() {
    	
    	@Override
    	public void run() {
            if (editable) {
                longPressTriggered = true;
                longPressPending = false;
                
                int selected = indexForX(touchX);
                                         
            	// The editor is updated without cancelling before the selection changes, so both
            	// hooks below see the newly selected item.
            	updateEditor(false);
            	                                   
            	items.select(selected);
                TimedItem item = (TimedItem)items.get(selected);                
            	onItemPressed(item, selected);           	
                inEditMode = true;
                onItemLongPressed(selected);
                
                DrumGridView.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                
                longPressActive = false;
                postInvalidateOnAnimation();
            }
    	}
    };

	
	/**
	 * Style attributes are read by index from AttrIds.builderGroove, with builderGrooveStyle as
	 * the default style, and sizes come from dimension resources; the TypedArray is recycled at
	 * the end, so every read must come before that.
	 */
	public DrumGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	     
		rect = new RectF();   
		cache = new TextBuffer(16);
        
        scrollOffset = 0; 

        touching = false;
        downX = 0;
        downY = 0;
        velocityX = 0;
        velocityY = 0;
        parentView = null; 
        activePointerId = -1;
        
        dragging = false;
        longPressTriggered = false;
        draggingItem = false;
        scrollingItems = false;        
         
        inEditMode = false; 
        
        TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.builderGroove, 
        		R.attr.builderGrooveStyle, 0);

	    Resources res = context.getResources();
	    
	    showGrid = ta.getBoolean(8, true);
	    
	    envelope = new SimpleAnimator(null, 200, 200);
	    fadeSmoother = new FloatAnimator(200);
	    jumpSmoother = new FloatAnimator(200);
	    
	    springScroller = new StepIntAnimator(200);
	    springScroller.finishListener = this;
	    
        int textSize = res.getDimensionPixelSize(R.dimen.builder_item_text_size);
        int strokeWidth = res.getDimensionPixelSize(R.dimen.builder_item_edit_mode_stroke_width);
        minItemWidth = res.getDimensionPixelSize(R.dimen.builder_item_min_width);
        itemHeight = res.getDimensionPixelSize(R.dimen.builder_item_height);
        
        textPaddingLeft = res.getDimensionPixelSize(R.dimen.builder_item_text_padding_left);
        textPaddingRight = res.getDimensionPixelSize(R.dimen.builder_item_text_padding_right);
        cornerRadius = res.getDimensionPixelSize(R.dimen.builder_item_corner_radius);
        
        grooveMotion = new Scroller2(res.getDimensionPixelSize(R.dimen.groove_min_jump), 
        		res.getDimensionPixelSize(R.dimen.groove_max_jump), 
        		res.getDimensionPixelSize(R.dimen.groove_edge_size));
        
        gap = ta.getDimensionPixelSize(4, 0);
        
        leftInset = ta.getDimensionPixelSize(6, 0);
        rightInset = ta.getDimensionPixelSize(5, 0);
        
        editable = ta.getBoolean(0, true);
        
        setHapticFeedbackEnabled(true);
        
        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each paint here is built from the previous one passed in, so basePaint, bevelPaint and
        // shadowPaint must be created in this order.
        bevelPaint = PaintFactory.createPaint(ta, 1, Color.TRANSPARENT, basePaint, 1);
        
        shadowPaint = PaintFactory.createPaint(ta, 3, Color.TRANSPARENT, bevelPaint, 1);
        shadowPaint.setColor(ta.getColor(2, Color.TRANSPARENT));
                
        int flags = Paint.ANTI_ALIAS_FLAG;
        
        textPaint = new TextPaint(flags); 
        textPaint.setFakeBoldText(true);
    	textPaint.setTextSize(textSize);        	
    	textPaint.setColor(ta.getColor(10, Color.TRANSPARENT));
    	// Half the gap between ascent and descent, rounded: ascent -30 and descent 8 give 22, so
    	// textHeight is 11.
    	textHeight = (int)((int)Math.abs(-textPaint.ascent() - textPaint.descent()) * 0.5f + 0.5f);
    	
        primaryTextPaint = new TextPaint(flags);    
        primaryTextPaint.setFakeBoldText(true);
        primaryTextPaint.setTextSize(textSize);

        primaryTextPaint.setColor(ta.getColor(9, Color.TRANSPARENT));
        
        // The copy keeps the size and fake-bold setting, so only the color differs.
        secondaryTextPaint = new TextPaint(primaryTextPaint);
        secondaryTextPaint.setColor(ta.getColor(11, Color.TRANSPARENT));
        
        strokePaint = new Paint(flags);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(ta.getColor(7, Color.TRANSPARENT));

        scroller = new OverScroller(context);  
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        touchSlopSquared = touchSlop*touchSlop;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        ta.recycle();
	}
	
	public DrumGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}                 
	
	/**
	 * Returns all touch and drag state to idle: recycles the VelocityTracker, stops edge
	 * scrolling, removes the long-press callback only when longPressActive is set, and zeroes
	 * dragOffset. The selection and running animators are left as they are.
	 */
	public void resetTouchState() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
    	}
    	touching = false; 
        pressedItem = null;                     
        longPressPending = false;  
        dragging = false;
        grooveMotion.active = false;
        if (longPressActive) {
        	cancelLongPress();
        }
        activePointerId = -1;
        
        draggingItem = false;
        scrollingItems = false;
        
        dragOffset = 0;
	}
    
    /**
     * Removing the callback keeps longPressRunnable from firing after the gesture has ended.
     */
    public void cancelLongPress() {               
    	removeCallbacks(longPressRunnable);
    	longPressActive = false;
    }
    
    /**
     * The parent is looked up once and cached, then told not to intercept, so a scrolling
     * container does not take over the gesture.
     */
    public void requestParentNoIntercept() {
    	if (parentView == null) {
    		parentView = getParent();
    	}
    	parentView.requestDisallowInterceptTouchEvent(true);
    }
    
    /**
     * With touchX 50, scrollOffset 200 and item.position 220, dragAnchor is 30 and dragOffset
     * starts at 220.
     */
    public void startDrag(TimedItem item) {
    	draggingItem = true;
    	dragAnchor = (touchX + scrollOffset) - item.position;
    	dragOffset = item.position;
    }
    
    /**
     * Adds the x movement since the last call to springScroller.value and stores dx as lastTouchX:
     * lastTouchX 100, dx 112 and value 5 give 17. With no pressed item, returns false and changes
     * nothing.
     */
    public boolean dragTo(float dx) {
    	TimedItem item = pressedItem;
    	if (item == null) {
    		return false;
    	}
    	
    	final StepIntAnimator scroller = this.springScroller;
    	scroller.value = (int)(dx - lastTouchX + scroller.value);
    	lastTouchX = dx;
    	
    	return true;
    }               
    
    /**
     * Starts an OverScroller scroll just far enough to bring the item inside the padded span. With
     * scroll 300 and paddingLeft 16, an item at 250 scrolls by -66. With viewWidth 400 and
     * paddingRight 16, an item at 650 with duration 40 and gap 8 ends at 698 against 684, so it
     * scrolls by 14. The left edge is checked first, so it wins when both apply.
     */
    public void scrollToItem(TimedItem item) {               
    	if (item == null) {
        	return;
    	}
    	int scroll = scrollOffset;
    	int threshold = scroll + paddingLeft;
    	int position = item.position;
    	if (position < threshold) {
    		scroller.startScroll(scroll, 0, (int)(position - threshold), 0);
    		return;
    	} 
    
    	float threshold2 = scroll + viewWidth - paddingRight;
    	float position2 = position + item.duration + gap;
    	if (position2 > threshold2 && threshold2 > 0) {
    		scroller.startScroll(scroll, 0, (int)(position2 - threshold2), 0);
    	}
    }               
           
    public boolean scrollByDelta(float delta) {         
    	// Largest allowed scroll: contentWidth 1000, viewWidth 400 and padding 16 plus 16 give
    	// 632.
    	final int right = (int)(contentWidth - viewWidth + paddingLeft + paddingRight);
		// Returns false, leaving scrollRemainder as it is, when already at the edge the delta
		// points toward.
		if (delta > 0) {
	    	if (scrollOffset >= right) {
	    		return false;
	    	}
		} else if (scrollOffset <= 0) {
			return false;
		}
		// Whole pixels move the int field; the fraction carries over to the next call.
		final float total = scrollRemainder + delta;
		final int step = (int) total;
		// Remainder 0.3 plus delta 1.9 makes 2.2, a step of 2 and a remainder of 0.2; the int cast
		// truncates toward zero, so -0.5 gives step 0 and keeps -0.5.
		scrollRemainder = total - step;
		final int scroll = scrollOffset + step;
		scrollOffset = scroll;
		if (scroll < 0) {
			scrollOffset = 0;
		} else if (scroll > right) {
			scrollOffset = right;
		}
		scrollTo(scrollOffset, 0);
		return true;
    }  
    
    /**
     * The run's target start is dx + scrollOffset - dragAnchor, truncated and kept at 0 or more,
     * and only its change is passed to scrollItems. With dx 80, scrollOffset 200 and anchor 30 the
     * target is 250, so a run at 220 moves by 30.
     */
    public boolean dragScroll(float dx) {
    	if (pressedItem == null) {
    		return false;
    	}
    	float dragOffset = (int)(dx + scrollOffset - dragAnchor);
    	if (dragOffset < 0) {
    		dragOffset = 0;
    	}
		scrollItems(items, dragOffset - this.dragOffset);                       
		this.dragOffset = dragOffset;
    	return true;
    }
    
    // Shifts the flagged items by the given amount, laying them out one after another
    public void scrollItems(ItemList items, float scroll) {
		int position = 0;
		int start = 0;
		float previousDuration = 0;
		boolean first = true;
		for (int i = 0; i < items.size; i++) {
    		final TimedItem item = ((TimedItem)items.elements[i]);
			int flags = item.flags;
			// An item with bit 1 set ends the pass, so no item after it is touched.
			if ((flags & 1) == 1) {
				break;
			}
			// Items without bit 2 are skipped without breaking the chain, so the bit-2 items are
			// packed back to back from the first one's new start.
			if ((flags & 2) == 2) {
		
				if (first) {
					final int position0 = item.position;
					// The shift is clamped so the run never starts below 0: a first item at 300
					// with scroll -400 lands at 0. With durations 100 and 50 the next one lands at
					// 100.
					if (position0 + scroll < 0) {
						scroll = -position0;
					}                       
					start = (int)(position0 + scroll);
					item.position = start;
					first = false;
					position = start;
					previousDuration = item.duration;
				} else {
					position = (int)(position + previousDuration);
					previousDuration = item.duration;
					item.position = position;
				}
				
				// Every moved item gets bit 8, and its endPosition is set to the run's new start.
				item.flags = flags | 8;
				item.endPosition = start;
			}
    	}
    }  
    
	/**
	 * Padded visible span in content coordinates: scrollOffset 300, paddingLeft 16, viewWidth 400
	 * and paddingRight 16 give 316 to 684.
	 */
	public int getMinBound() {
		return scrollOffset + paddingLeft;
	}
	                      
    public int getMaxBound() {
    	return viewWidth + scrollOffset - paddingRight;
    }    
    
    // reports the scroll bars as awake without drawing them
    @Override
    public boolean awakenScrollBars() {
    	return true;
    }

    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();   
    	// Forces contentWidth to be measured again on the first layout after each attach.
    	needsLayoutUpdate = true;
    }     
    
    public boolean layoutInProgress;
    
    @Override
    public void requestLayout() {
    	// Layout requests are dropped while onLayout runs, so measuring content inside it cannot
    	// schedule another pass.
    	if (!layoutInProgress) {
    		super.requestLayout();		
    	}
    }           
    
    @Override
    public void onLayout (boolean changed, int left, int top, int right, int bottom) {
    	layoutInProgress = true;
    	
    	// viewWidth is set only here, so scroll limits computed before the first layout use 0.
    	viewWidth = right - left;
    	// The baseline set below is contentTop plus half the item height plus textHeight: 8 + 24 +
    	// 11 = 43.
    	contentBottom = (contentTop = paddingTop) + itemHeight;
    	
    	if (needsLayoutUpdate) {
    		needsLayoutUpdate = false;
    		// items must be set and implement LayoutHelper before the first layout that needs
    		// measuring.
    		contentWidth = ((LayoutHelper)items).measureContentWidth(this);
    	} 
    	
    	// in the center of item
    	textBaseline = contentTop + (itemHeight >> 1) + textHeight;
                                          
    	layoutInProgress = false;
    }    
    
    
	/**
	 * Width is taken from the spec's size whatever its mode; height is always one item plus
	 * vertical padding. Padding is cached here for onLayout and the scroll bounds.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paddingTop = getPaddingTop();
		paddingBottom = getPaddingBottom();  
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		measuredHeight = itemHeight + paddingTop + paddingBottom;  
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight); 
	}
    
    /**
     * Hooks for subclasses: handleTap and longPressRunnable call onItemPressed with the item and
     * its index, and onItemsUpdated after the selection changes.
     */
    public abstract void onItemPressed(TimedItem item, int index);
    
    public abstract void onItemLongPressed(int index);
    
    public abstract void onItemsUpdated();

    /**
     * Flings only away from an edge the view already rests on: at scrollOffset 0 a negative
     * velocity is ignored. The OverScroller keeps the result within 0 to maxLeft.
     */
    public void fling(int velocityX) {
        final int maxLeft = (int) (contentWidth - viewWidth + paddingLeft + paddingRight);
		int scrollOffset = this.scrollOffset;
		if ((scrollOffset > 0 || velocityX > 0) && (scrollOffset < maxLeft || velocityX < 0)) {	
	    	scroller.fling(scrollOffset, 0, velocityX, 0, 0, maxLeft, 0, 0);
	    	postInvalidateOnAnimation();
		}
    }
    
    /**
     * Snaps toward measuredHeight, since startSnap gets false, using the view's own itemHeight and
     * contentTop.
     */
    public void settleScroll() {
		flingActive = true;
		startSnap(false, itemHeight, contentTop);
    }

    
    /**
     * Does nothing while springScroller is running. A vertical speed above 10 snaps away, upward
     * when negative; a slower release returns the value to 0 in 120 ms.
     */
    public void endDrag(float velocityY, int itemHeight, int paddingTop) {
    	if (springScroller.isInProgress()) {  
    		return;
    	}
    	if (Math.abs(velocityY) > 10) {
    		flingActive = true;
    		startSnap(velocityY < 0, itemHeight, paddingTop);
    	} else {
    		flingActive = false;
    		animateTo(0, 120);    		
    	}
    } 
    
    
    /**
     * Duration scales with distance over measuredHeight: itemHeight 48, paddingTop 8 and
     * measuredHeight 64 give a target of -56 and 175 ms, while snapping down always takes 200 ms.
     */
    public void startSnap(boolean snapUp, int itemHeight, int paddingTop) {
    	pressedItem = null;
    	int targetY =  snapUp ? -itemHeight - paddingTop : measuredHeight;
    	animateTo(targetY, (int)((float)Math.abs(targetY) / measuredHeight * 200));
    } 
	
    
    /**
     * Ignored while springScroller is running. In an editable view, tapping a selected item
     * deselects it; with nothing selected, a tap presses the item; otherwise the item is added to
     * the selection.
     */
    public void handleTap(int x) { 
        if (springScroller.isInProgress()) {
        	return;
        }
   	
        int selected = -1;
        // x is in view coordinates; adding scrollOffset gives the content coordinate that
        // hitTestIndex and the bounds use.
        int position = x + scrollOffset;
        int minBound = getMinBound();
		if (position >= minBound && position <= getMaxBound() && 
				(selected = hitTestIndex(position, gap)) != -1) {
			// -1 if not within a display range
		    if (editable) {                
		    	if (items.isActive(selected)) {
		    		items.deselect(selected);
		    		onItemsUpdated();
		    	} else {
		    		if (items.selectedCount <= 0) {
		        		updateEditor(false);  
		        		onItemPressed((TimedItem)items.get(selected), selected);
		    		} else {
		    			items.select(selected);
		    			onItemsUpdated();
		    		}
		    	}
		    } else {                        
		    	updateEditor(false);
		    	TimedItem item = (TimedItem)items.get(selected);
		    	onItemPressed(item, selected);
		    }
        } else {    
    		// A tap outside the padded span, or on no item, updates the editor with cancel set.
    		updateEditor(true); 
        } 
		
		postInvalidateOnAnimation();
    }
    
    public void clearSelection() {
    	if (editable) {
			items.deselectAll();
			postInvalidateOnAnimation();
    	}
    }

    public void selectAll() {
    	if (editable) {
			items.selectAll();
			postInvalidateOnAnimation();
    	}
    }

    // Selected items are flagged removed and the rest are laid out again.
    public void removeSelected() {
    	items.resetActive();
    	refreshItems();
    }

    public void clearSelection(boolean notify) {
    	clearSelection();
    }
    
    /**
     * Returns false, without refreshing or scrolling, when moveSelectedToEnd reports no change.
     */
    public boolean addItem(boolean isRepeater) {
    	if (this.items.moveSelectedToEnd(isRepeater)) {
    		refreshItems();
    		
    		// scroll the last item into view, if necessary
    		ItemList items = this.items;
    		// After refreshItems lays the list out again, the item at visibleCount - 1 is scrolled
    		// into view.
    		scrollToItem((TimedItem)items.get(items.visibleCount - 1));	
    		return true;
    	}
    	return false;
    }
    
    public abstract void updateEditor(boolean cancelEdit);
    
    public abstract void refreshItems();
    
    public abstract int hitTestIndex(int position, int gap);
    
    /**
     * scrollOffset is added before truncating, so fractional touch positions resolve in content
     * coordinates.
     */
    public int indexForX(float touchX) {
    	return hitTestIndex((int)(touchX + scrollOffset), gap);    
	}   
	
	/**
	 * The index from indexForX goes straight to items.get.
	 */
	public TimedItem itemAt(float x) {    
		int index = indexForX(x);
    	return (TimedItem)items.get(index);
    }
}
