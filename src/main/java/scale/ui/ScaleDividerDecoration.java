/*
 * Separates groups of scales in a RecyclerView with a gap and a line, but only while the shared
 * ScaleSettings filter orders by mode (orderBy 3). getItemOffsets reserves dividerHeight above
 * each item whose modeCode differs from the previous adapter item. onDrawOver draws a horizontal
 * line at the middle of that gap, inset by dividerMargin on both sides. Both methods index the
 * adapter's items array by adapter position, so that array must match what the RecyclerView shows.
 */
package scale.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.scale.ScaleListAdapter;

public class ScaleDividerDecoration extends RecyclerView.ItemDecoration {

	public Paint dividerPaint;
	public int dividerHeight = 0;
	public int dividerMargin = 0;
	/**
	 * Its filter is read on every offset and draw pass, so a change to orderBy takes effect on the
	 * next layout and redraw.
	 */
	public ScaleSettings listener;

	public ScaleDividerDecoration(Context context, ScaleSettings settings) {

		Resources resources = context.getResources();
		dividerHeight = resources.getDimensionPixelOffset(
			R.dimen.scale_recycler_mode_divider
		);
		dividerMargin = resources.getDimensionPixelOffset(
			R.dimen.scale_recycler_mode_divider_horizontal_margin
		);
		dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dividerPaint.setStyle(Paint.Style.STROKE);
		dividerPaint.setStrokeCap(Paint.Cap.ROUND);
		dividerPaint.setStrokeJoin(Paint.Join.ROUND);
		dividerPaint.setStrokeWidth(resources.getDimensionPixelOffset(
			R.dimen.scale_recycler_mode_divider_stroke_width
		));
		// The color comes from the theme attribute strokeColorIntense; if that is unset it is
		// transparent, so gaps still appear but the lines are invisible.
		TypedArray a = context.obtainStyledAttributes(
			new int[]{R.attr.strokeColorIntense}
		);
		int dividerColor = a.getColor(0, Color.TRANSPARENT);
		a.recycle();
		dividerPaint.setColor(dividerColor);
		this.listener = settings;
	}

	/**
	 * Adds spaces between different modes
	 *
	 * @param mRect Rect
	 * @param mView View
	 * @param mParent RecyclerView
	 * @param state RecyclerView.State
	 */
	@Override
	public void getItemOffsets(Rect mRect, View mView, RecyclerView mParent, RecyclerView.State state) {
		var adapter = (ScaleListAdapter) mParent.getAdapter();
		if (adapter == null) {
			return;
		}
		// 3 is the order that groups scales by mode
		if (listener.filter.orderBy != 3) {
			return;
		}
		// Position 0 and -1 (no adapter position) get no gap; for modeCodes 2, 2, 5 only the third
		// item gets one.
		int position = mParent.getChildAdapterPosition(mView);
		if (position > 0) {
			ScaleModel current = (ScaleModel) adapter.items.elements[position];
			ScaleModel before = (ScaleModel) adapter.items.elements[position - 1];
			if (before.modeCode != current.modeCode) {
				mRect.set(0, dividerHeight, 0, 0);
				return;
			}
		}
		mRect.setEmpty();
	}

	/**
	 * Draws lines between different modes
	 *
	 * @param canvas Canvas
	 * @param parent RecyclerView
	 * @param state RecyclerView.State
	 */
	@Override
	public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		var adapter = (ScaleListAdapter) parent.getAdapter();
		if (adapter == null) {
			return;
		}
		// Lines are drawn under the same conditions that add space in getItemOffsets, only when order is 3.
		if (listener.filter.orderBy != 3) {
			return;
		}
		var mLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
		if (mLayoutManager == null) {
			return;
		}
		int x = mLayoutManager.getChildCount();
		for (int i = 0; i < x; i++) {
			View view = mLayoutManager.getChildAt(i);
			// The line sits half a gap above the child's top, the gap's midpoint; lines that would
			// fall above the list's top edge are skipped.
			float dividerTop = (float) view.getTop() - (0.5f * (float) dividerHeight);
			if (dividerTop < 0) {
				continue;
			}
			int position = parent.getChildAdapterPosition(view);
			if (position <= 0) {
				continue;
			}
			ScaleModel current = (ScaleModel) adapter.items.elements[position];
			ScaleModel before = (ScaleModel) adapter.items.elements[position - 1];
			// Uses the same modeCode test as getItemOffsets, so each line falls inside a gap that
			// was reserved.
			if (before.modeCode != current.modeCode) {
				canvas.drawLine(
					dividerMargin,
					dividerTop,
					mLayoutManager.getWidth() - dividerMargin,
					dividerTop,
					dividerPaint
				);
			}
		}
	}
}
