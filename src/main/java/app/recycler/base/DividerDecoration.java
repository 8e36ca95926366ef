/*
 * getItemOffsets reserves the divider's intrinsic size after every row but the last, and onDraw
 * paints the divider into that reserved strip, so the two methods must agree on orientation and
 * size. The drawable is read once from the theme's listDivider attribute in the constructor.
 */
package app.recycler.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider between rows (none after the last one). insetStart and insetEnd
 * shorten it at the start and end of the list's cross axis.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
	public final Drawable divider;
	public final int orientation;
	/**
	 * In pixels; they can be changed at any time and take effect on the next draw.
	 */
	public int insetStart, insetEnd;

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// In a right-to-left layout the start is the right side, so insetStart and insetEnd swap
		// sides for the vertical divider; the horizontal divider uses top and bottom, which don't
		// depend on direction.
		boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// Checked against the adapter's item count, not the child count, so only the adapter's
			// last item goes without a divider.
			if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
				continue;
			}
			if (orientation == RecyclerView.VERTICAL) {
				// Adding the translation keeps the divider under its row while the row animates.
				int top = child.getBottom() + Math.round(child.getTranslationY());
				divider.setBounds(parent.getPaddingLeft() + (rtl ? insetEnd : insetStart), top,
						parent.getWidth() - parent.getPaddingRight() - (rtl ? insetStart : insetEnd), top + divider.getIntrinsicHeight());
			} else {
				int left = child.getRight() + Math.round(child.getTranslationX());
				divider.setBounds(left, parent.getPaddingTop() + insetStart,
						left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom() - insetEnd);
			}
			divider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
			return;
		}
		if (orientation == RecyclerView.VERTICAL) {
			outRect.bottom = divider.getIntrinsicHeight();
		} else {
			outRect.right = divider.getIntrinsicWidth();
		}
	}

	public DividerDecoration(Context context, int orientation) {
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();
		this.orientation = orientation;
	}
}
