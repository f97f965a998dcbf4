/*
 * Stacks visible children into rows grouped by section index under a Toolbar pinned at the top,
 * and lets a CoordinatorLayout drag or animate the whole view vertically between the section
 * offsets it computes. onMeasure records one height per row plus the total contentHeight, and
 * onLayout places the children and fills sectionOffsets from those row heights. The nested
 * SectionBehavior uses those offsets to place the view on each parent layout and to pick a target
 * when a drag is released. One ViewDragHelper, created on the first behavior layout, drives both
 * finger drags and smoothScrollTo, while scrollState and computeScroll keep a settle animation
 * running.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.sheet.SheetStateListener;

import com.mivatia.pocketcomposer.AppConfig;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.lang.ref.WeakReference;

public class CollapsingSectionToolbarLayout extends BottomSectionLayout implements CoordinatorLayout.AttachedBehavior {
	
	/**
	 * Returned by getBehavior, so the CoordinatorLayout attaches it without any XML declaration.
	 */
	public CoordinatorLayout.Behavior<CollapsingSectionToolbarLayout> behavior;
	public SheetStateListener offsetListener;
	/**
	 * Set by addView when a Toolbar child is added; onLayout dereferences it, so a Toolbar child
	 * is required.
	 */
	public Toolbar toolbar;
	/**
	 * Written by onMeasure as padding plus background radius plus all row heights, without the
	 * toolbar; it is also the drag range and the clamp limit.
	 */
	public int contentHeight;
	public int toolbarHeight;
	/**
	 * Null until SectionBehavior.onLayoutChild first runs, so smoothScrollTo and the touch
	 * handlers must not be reached before that.
	 */
	public ViewDragHelper dragHelper;
	// 0 = idle, 1 = dragging, 2 = settling
	public int scrollState = 0;

	public CollapsingSectionToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		background.flags = 16;
		// SectionBehavior is an inner class, so it reads and writes this layout's dragHelper,
		// toolbar and scrollState directly.
		behavior = new SectionBehavior<>(context);
	}
	
	/**
	 * A section of -1 is treated as section 0. If the parent has a layout pending and
	 * ViewCompat.isAttachedToWindow(this) passes, the scroll is posted so getSectionOffset reads the offsets that
	 * onLayout writes in that pass.
	 */
	public final void requestOffset(int b) {
		if (b == -1) b = 0;
		
		ViewParent p = getParent();
		if (p != null && p.isLayoutRequested() && ViewCompat.isAttachedToWindow(this)) {
			// Copied into a final local so the posted Runnable can read the normalised section.
			final int target = b;
			post(new Runnable() {
				@Override
				public void run() {
					int offset = getSectionOffset(target);
					smoothScrollTo(offset);
				}
			});
		} else {
			smoothScrollTo(getSectionOffset(b));
		}
	}
	
	// Section
	
	public void updateCurrentSection() {
		// Scrolls to the collapsed section and reports that section's stored offset at once,
		// before any posted or animated scroll has finished.
		requestOffset(collapsedSection);
		
		if (offsetListener == null) return;
		offsetListener.onStateChanged(collapsedSection, this, sectionOffsets.data[collapsedSection], false);
	}
	
	public void updateLastSection() {
		// Uses sectionCount as the index of the final offset entry, the one onLayout writes after
		// the loop.
		requestOffset(sectionCount);
		
		if (offsetListener == null) return;
		offsetListener.onStateChanged(sectionCount, this, sectionOffsets.data[sectionCount], false);
	}
	
	public int getScrollConsumed() {
		int[] section = sectionOffsets.data;
		// With offsets -300, -100, 0, currentSection 2 and collapsedSection 0, this returns 0 -
		// (-300) = 300.
		return (section[currentSection] - section[collapsedSection]);
	}
	
	public void showSection(DualSectionLayoutContainer ctn, int section, View... views) {
		// The flag is set before visibilities change, and requestLayoutUnlocked is the call made
		// once all views are updated; a section of -1 leaves currentSection as it is.
		ctn.layoutDisabled = true;
		for (View v : views) {
			v.setVisibility(View.VISIBLE);
		}

		if (section > -1) currentSection = section;

		ctn.requestLayoutUnlocked();
	}
	
	public void hideSection(DualSectionLayoutContainer ctn, int section, View... views) {
		ctn.layoutDisabled = true;
		for (View v : views) {
			v.setVisibility(View.GONE);
		}
		
		if (section > -1) currentSection = section;
		ctn.requestLayoutUnlocked();
	}
	
	/**
	 * Targets are made relative to the last section's offset. scrollState becomes 2 only when
	 * dragHelper.smoothSlideViewTo returns true, and the invalidate keeps computeScroll running for the settle.
	 */
	public void smoothScrollTo(int to) {
		// Example: with offsets -300, -100, 0, a target of -100 stays -100 because the last offset
		// is 0.
		to = to - sectionOffsets.data[sectionCount];
		
		if (dragHelper.smoothSlideViewTo(this, getLeft(), to)) {
			scrollState = 2;
			postInvalidateOnAnimation();
		} else {
			scrollState = 0;
		}
	}
	
	public void notifySectionChanged(int offset, BottomSectionLayout v) {
		if (v == null || offsetListener == null) return;
		
		SheetStateListener sl = offsetListener;
		// If collapsedSection equals sectionCount only onCollapsed fires; onStateChanged is called
		// in every case once a listener and view are present.
		if (v.currentSection == v.collapsedSection) {
			sl.onCollapsed(v);
		} else if (v.currentSection == v.sectionCount) {
			sl.onExpanded(v);
		}
		sl.onStateChanged(v.currentSection, v, offset, false);
	}
	
	// Overiden 
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutInProgress = true;
		
		int width = r - l;
		// The background extends past the right edge by its radius.
		background.setBounds(0, 0, width + background.radius, b - t);
		
		int childCount = getChildCount();
		
		// Toolbar sits at the top, outside the sections
		BottomSectionLayout.SectionLayoutParams tlp = (BottomSectionLayout.SectionLayoutParams) toolbar.getLayoutParams();
		int toolbarMeasuredHeight = toolbar.getMeasuredHeight();
		// addView zeroed the left, top and right margins, so the toolbar normally starts at the
		// top-left corner.
		toolbar.layout(tlp.leftMargin, tlp.topMargin,
				toolbar.getMeasuredWidth() + tlp.leftMargin, tlp.topMargin + toolbarMeasuredHeight);
		
		int pt = paddingTop;
		int pl = paddingLeft;
		int pr = paddingRight;
		int ch = contentHeight;
		int th = toolbarHeight;
		int offsetY = pt;
		int rowHeight = sectionHeights.data[0];
		int wr = background.radius;
		// Children are placed within a horizontal band inset by padding and by the background
		// radius on each side.
		int offsetLeft = pl + wr;
		int offsetRight = width - wr - pr;
		
		int lastD = -1;
		int currentRow = 0;
		
		// Entry 0 is minus the content height; with rows of 100 and 200, no padding and no radius,
		// ch is 300 and entry 0 becomes -300.
		sectionOffsets.set(currentRow, -ch);
		sectionCount = 0;
		
		int gravity;
		int hgravity, vgravity;
		int childWidth, childHeight;
		int childLeft, childTop, childRight;
		BottomSectionLayout.SectionLayoutParams lp;
		
		View v;
		boolean rowChanged;
		int axisValue;
		
		// layout child
		int layoutDir = ViewCompat.getLayoutDirection(this);
		
		for (int i = 0; i < childCount; i++) {
			v = getChildAt(i);
			if (v.getVisibility() == GONE || v instanceof Toolbar) continue;
			
			lp = (BottomSectionLayout.SectionLayoutParams) v.getLayoutParams();
			childWidth = v.getMeasuredWidth();
			childHeight = v.getMeasuredHeight();

			if (lastD == -1) {
				// The first laid child fixes the starting section, so its row begins without
				// moving offsetY.
				lastD = lp.sectionIndex;
				sectionCount = 1;
			}
			
			gravity = lp.gravity;
			// A gravity of -1 falls back to start and top, which Gravity.getAbsoluteGravity then
			// resolves for right-to-left layouts.
			if (gravity == -1) gravity = (Gravity.START | Gravity.TOP);
			
			gravity = Gravity.getAbsoluteGravity(gravity, layoutDir);
			vgravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
			hgravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			
			// A row starts on a section change or when flags is 1. Only a section change adds an
			// offset entry.
			rowChanged = (lastD != lp.sectionIndex || lp.flags == 1);
			if (rowChanged) {
				offsetLeft = (pl + wr);
				offsetRight = (width - wr - pr);
				// offsetY moves down by the height of the row just finished, and the horizontal
				// band is reset for the new row.
				offsetY += sectionHeights.data[currentRow++];
				
				if (lp.flags != 1) {
					// The pre-increment writes the new section's entry: sectionCount goes from 1
					// to 2 and index 1 gets -offsetY, so with a first row of 100 it stores -100.
					sectionOffsets.set(++sectionCount - 1, -offsetY);
				}
			}
			
			// Gravity.right
			if (hgravity == Gravity.RIGHT) {
				// Right-aligned children are packed from the right edge inward, each shrinking the
				// band's right side and being clamped so they do not cross its left side.
				childRight = offsetRight - lp.rightMargin;
				childLeft = Math.max(childRight - childWidth, offsetLeft + lp.leftMargin);
				offsetRight = childLeft - lp.leftMargin;
			} 
			// Gravity.center_horizontal
			else if (hgravity == Gravity.CENTER_HORIZONTAL) {
				// Centering uses the full width rather than the band, and only the margins and the
				// band edges clamp it.
				axisValue = (width >> 1) - (childWidth >> 1);
				childLeft = (axisValue - lp.leftMargin < offsetLeft) ? offsetLeft + lp.leftMargin : axisValue;
				childRight = (width >> 1) + (childWidth >> 1);
				if (childRight + lp.rightMargin > offsetRight) childRight = offsetRight - lp.rightMargin;
			} 
			// Gravity.left
			else {
				childLeft = offsetLeft + lp.leftMargin;
				// Left-aligned children are packed from the left edge, with the right side clamped
				// to the band.
				childRight = Math.min(childLeft + childWidth, offsetRight - lp.rightMargin);
				offsetLeft = childRight + lp.rightMargin;
			}
			
			// Gravity.center_vertical
			if (vgravity == Gravity.CENTER_VERTICAL) {
				// Vertical placement uses the height of the row the child belongs to, as recorded
				// by onMeasure.
				childTop = offsetY + lp.topMargin + (sectionHeights.data[currentRow] >> 1) - (childHeight >> 1);
			} 
			// Gravity.bottom
			else if (vgravity == Gravity.BOTTOM) {
				childTop = offsetY + sectionHeights.data[currentRow] - lp.bottomMargin - childHeight;
			}
			// Gravity.top
			else {
				childTop = offsetY + lp.topMargin;
			}
			
			// #Toolbar
			childTop += th;
			lastD = lp.sectionIndex;
			v.layout(childLeft, childTop, childRight, childTop + childHeight);
		}
		
		// last row offset 
		sectionOffsets.set(sectionCount, offsetY + sectionHeights.data[currentRow] - ch);
		layoutInProgress = false;
	}
	
	@Override
	public void onMeasure(int wSpec, int hSpec) {
		// Padding is cached in fields because onLayout reads these values rather than calling the
		// getters again.
		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		
		int paddingBottom = getPaddingBottom();
		int lastSectionIndex = -1;
		int sections = 0;
		
		int totalHeight = paddingTop + paddingBottom + background.radius;
		int maxHeight = 0;
		rowCount = 0;
		
		int childHeight = 0;
		int measuredHeight;
		int verticalMargin;
		int childHeightMeasureSpec;
		int childWidthMeasureSpec;
		BottomSectionLayout.SectionLayoutParams lp;
		
		View c;
		
		int n = getChildCount();
		// The first pass counts rows and sections so the arrays can be sized. A new section counts
		// only when its index is greater than any seen before, and a flags value of 1 adds a row.
		// Example: indexes 0, 0, 1 with the second child flagged give 3 rows and 2 sections.
		for (int i = 0; i < n; i++) {
			c = getChildAt(i);
			
			if (c.getVisibility() == GONE || c instanceof Toolbar) continue;
			
			lp = (BottomSectionLayout.SectionLayoutParams) c.getLayoutParams();
			int layoutDir = lp.sectionIndex;
			
			if (lastSectionIndex < layoutDir) {
				lastSectionIndex = layoutDir;
				sections++;
				rowCount++;
			} else if (lp.flags == 1) {
				rowCount++;
			}
		}
		
		// One extra offset slot is needed because onLayout writes a final entry at index
		// sectionCount.
		sectionOffsets.ensureCapacity(sections + 1);
		sectionHeights.ensureCapacity(rowCount);
		sectionHeights.size = 0;
		sectionOffsets.size = 0;
		
		int currentRow = 0;
		lastSectionIndex = -1;
		
		for (int i = 0; i < n; i++) {
			c = getChildAt(i);
			// Unlike the first pass, the toolbar is measured here so that toolbarHeight can be
			// taken from it.
			if (c.getVisibility() == GONE) continue;
			
			lp = (BottomSectionLayout.SectionLayoutParams) c.getLayoutParams();
			
			childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(
					wSpec, (lp.leftMargin + lp.rightMargin), lp.width);

			verticalMargin = lp.topMargin + lp.bottomMargin;
			int height = lp.maxHeight;
			// A positive maxHeight caps an explicit height. WRAP_CONTENT and MATCH_PARENT are
			// negative constants, so Math.min keeps them unchanged.
			if (height > 0) {
				height = Math.min(height, lp.height);
			} else {
				height = lp.height;
			}
			
			childHeightMeasureSpec = ViewGroup.getChildMeasureSpec(hSpec, verticalMargin, height);
			c.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			
			// Skip content measurement
			if (c instanceof Toolbar) {
				// The toolbar's height with margins is kept apart from the rows and added only to
				// the measured height.
				toolbarHeight = c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
				continue; 
			}
			
			measuredHeight = c.getMeasuredHeight();
			maxHeight = measuredHeight + lp.topMargin + lp.bottomMargin;
			
			if (lastSectionIndex == -1) {
				// initial the first
				lastSectionIndex = lp.sectionIndex;
			}
			
			// row heights
			if (lastSectionIndex != lp.sectionIndex || lp.flags == 1) {
				// A new row starts with this child's height, and childHeight is reset so later
				// children in the row compare against it.
				sectionHeights.set(++currentRow, maxHeight);
				childHeight = maxHeight;
			} else {
				// A row's height is the tallest child in it, margins included.
				if (maxHeight > childHeight) childHeight = maxHeight;
				sectionHeights.set(currentRow, childHeight);
			}
			
			lastSectionIndex = lp.sectionIndex;
		}
		
		// Sums exactly rowCount entries, the row count taken in the first pass.
		for (int i = 0; i < rowCount; i++) {
			totalHeight += sectionHeights.data[i];
		}
		
		contentHeight = totalHeight;
		setMeasuredDimension(wSpec, totalHeight + toolbarHeight);
	}
	
	@Override
	public void addView(View v, int index, ViewGroup.LayoutParams params) {
		if (v instanceof Toolbar) {
			// The toolbar is forced to full width with zero left, top and right margins before the
			// superclass stores the params.
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
			lp.topMargin = lp.rightMargin = lp.leftMargin = 0;

			toolbar = (Toolbar) v;
		}
		super.addView(v, index, params);
	}
	
	@Override
	public void computeScroll() {
		// Another frame is requested while dragHelper.continueSettling(true) returns true.
		if (dragHelper != null && dragHelper.continueSettling(true)) {
			postInvalidateOnAnimation();
		}
	}
	
	@Override
	public CoordinatorLayout.Behavior<CollapsingSectionToolbarLayout> getBehavior() {
		return behavior;
	}
	
	public void setOnOffsetListener(SheetStateListener listener) {
		this.offsetListener = listener;
	}

	/**
	 * Keeps a weak reference to the sheet view and tracks whether the current gesture began inside
	 * it.
	 */
	public class SectionBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

		public WeakReference<CollapsingSectionToolbarLayout> sectionRef;
		public boolean dragging = false;
		public boolean interceptDisallowed = false;
		public int initialX;
		public int initialY;

		public SectionBehavior(Context context) {
			super(context, null);
		}
		
		// Listen onTouchEvent(MotionEvent) when dragging
		@Override
		public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent event) {
			// A view that is not shown takes no touches, and this check comes before the drag
			// helper is fed.
			if (!child.isShown()) return false;
			
			dragHelper.processTouchEvent(event);

			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Absolute distances from the ACTION_DOWN point recorded in onInterceptTouchEvent.
				int yDiff = (initialY - y) < 0 ? (initialY - y) * -1 : (initialY - y);
				int xDiff = (initialX - x) < 0 ? (initialX - x) * -1 : (initialX - x);

				if (yDiff < xDiff) {
					// Scroll in horizontal (don't drag)
					if (!interceptDisallowed) {
						// A mostly horizontal move asks the parent to stop intercepting, once per
						// gesture, and leaves the event unhandled.
						parent.requestDisallowInterceptTouchEvent(true);
						interceptDisallowed = true;
					}
					return false;
				}

				// A move that is mostly vertical captures the sheet with the pointer at the action
				// index so the helper begins dragging it.
				dragHelper.captureChildView(child, event.getPointerId(event.getActionIndex()));
			}
			
			// Consumes the event only when the gesture began inside this view.
			return dragging;
		}
		
		//  Listen onInterceptTouchEvent(MotionEvent) when dragging
		@Override
		public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent event) {
			// sectionRef is null until the first onLayoutChild, so nothing is intercepted before
			// the view has been laid out.
			if (!child.isShown() || sectionRef == null) {
				dragging = false;
				return false;
			}

			final int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				dragging = false;
				interceptDisallowed = false;
				initialX = (int) event.getX();
				initialY = (int) event.getY();
				// ACTION_DOWN resets the gesture state; dragging becomes true only if the press
				// lands inside this view.
				dragging = parent.isPointInChildBounds(child, initialX, initialY);
			}

			if (dragging && dragHelper.shouldInterceptTouchEvent(event)) {
				// When the helper already wants the gesture, the sheet is captured and the whole
				// stream is intercepted.
				dragHelper.captureChildView(child, event.getPointerId(event.getActionIndex()));
				return true;
			}

			if (action == MotionEvent.ACTION_MOVE) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				int yDiff = (initialY - y) < 0 ? (initialY - y) * -1 : (initialY - y);
				int xDiff = (initialX - x) < 0 ? (initialX - x) * -1 : (initialX - x);

				if (yDiff < xDiff) {
					// Scroll in horizontal (don't drag)
					if (!interceptDisallowed) {
						parent.requestDisallowInterceptTouchEvent(true);
						interceptDisallowed = true;
					}
					return false;
				}
				// A drag that starts beside the toolbar, on content that can scroll that way, is
				// left to the content.
				for (int i = parent.getChildCount() - 1; !dragging && i >= 0; i--) {
					View c = parent.getChildAt(i);
					if (c != child && c.isShown() && parent.isPointInChildBounds(c, initialX, initialY)
							&& c.canScrollVertically(initialY > y ? 1 : -1)) return false;
				}
				// Interception needs vertical movement that beats horizontal movement and is
				// larger than dragHelper.getTouchSlop().
				return (yDiff > xDiff && yDiff > dragHelper.getTouchSlop());
			}

			return false;
		}
		
		// Initial behavior
		@Override
		public boolean onLayoutChild(CoordinatorLayout coordinatorLayout, V child, int layoutDirection) {
			// The parent's fitsSystemWindows setting is copied to the child before it is laid out.
			if (coordinatorLayout.getFitsSystemWindows() && !child.getFitsSystemWindows()) {
				child.setFitsSystemWindows(true);
			}
			
			if (sectionRef == null) {
				// Set only once, so later calls keep pointing at the first laid-out child.
				sectionRef = new WeakReference<CollapsingSectionToolbarLayout>((CollapsingSectionToolbarLayout) child);
			}
			
			coordinatorLayout.onLayoutChild(child, layoutDirection);
			int offsetTop, index;
			
			CollapsingSectionToolbarLayout s = CollapsingSectionToolbarLayout.this;
			// Until a section has been chosen, initialSection from the child is used.
			if(s.currentSection == -1) s.currentSection = ((CollapsingSectionToolbarLayout) child).initialSection;
			
			index = s.currentSection;
			offsetTop = s.sectionOffsets.data[index];
			
			s.offsetTopAndBottom(offsetTop);
			// The toolbar is moved back by the same amount, so it keeps its screen position while
			// the rest of the view shifts.
			toolbar.offsetTopAndBottom(-offsetTop);
			
			// The listener gets the current section's offset on every behavior layout.
			s.notifySectionChanged(s.sectionOffsets.data[index], s);
			
			if (dragHelper == null) {
				// The helper is built once, on the CoordinatorLayout, so it can move this view
				// within its parent.
				dragHelper = ViewDragHelper.create(
						coordinatorLayout, new ViewDragHelper.Callback() {

					@Override
					public boolean tryCaptureView(View child, int pointerId) {
						// While scrollState is 1, a new capture is refused, so a second pointer
						// cannot take over an active drag.
						if (scrollState == 1) return false;
						
						return (sectionRef != null && 
								sectionRef.get() == child) ? true : false;
					}
					
					@Override
					public void onViewDragStateChanged(int state) {
						// State 1 is ViewDragHelper.STATE_DRAGGING; only this state is copied
						// here.
						if (state == 1) scrollState = 1;
					}

					@Override
					public void onViewReleased(View releasedChild, float xvel, float yvel) {
						int top = releasedChild.getTop();
						// The release point is projected by velocity: a top of -200 with yvel 1000
						// becomes -200 + 175 = -25 before the nearest section is looked up.
						if (yvel != 0) top = (int) (yvel * 0.175F + top);
						
						BottomSectionLayout s = (BottomSectionLayout) releasedChild;
						
						int targetSection = s.findNearestSection(top);				
						// The value from findNearestSection is used as the settle top, and that
						// same value is passed to notifySectionChanged as the offset.
						boolean settling = dragHelper.settleCapturedViewAt(releasedChild.getLeft(), targetSection);

						if (settling) {
							scrollState = 2;
							postInvalidateOnAnimation();
						} else {
							scrollState = 0;
						}
						
						notifySectionChanged(targetSection, s);
					}
					
					@Override
					public int clampViewPositionVertical(View child, int top, int dy) {
						// The top is held between -contentHeight and 0, matching the drag range
						// reported below.
						if (top < -contentHeight) {
							return -contentHeight;
						} else if (top > 0) {
							return 0;
						}
						return top;
					}
					
					@Override
					public int getViewVerticalDragRange(View child) {
						return contentHeight;
					}
					
					@Override
					public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
						// The toolbar is moved by the opposite of each drag step so it stays
						// pinned while the sheet moves.
						toolbar.offsetTopAndBottom(-dy);
					}
				});

				// The fling threshold scales with screen density: 400 per density unit.
				dragHelper.setMinVelocity(AppConfig.getInstance().density * 400.0F);
			}
			return true;
		}
	}
}
