/*
 * Sets offsets only and draws nothing, so the gaps show whatever lies behind the list.
 */
package app.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts spacing pixels between the rows of a vertical list and edge pixels above the first row and
 * below the last one.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
	public final int spacing;
	public final int edge;

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// Example with spacing 8 and edge 16 on 3 rows: the tops are 16, 8 and 8, and only row 2
		// gets a bottom of 16, so rows sit 8 apart.
		outRect.top = position == 0 ? edge : spacing;
		if (position == state.getItemCount() - 1) {
			outRect.bottom = edge;
		}
	}

	public SpacingItemDecoration(int spacing, int edge) {
		this.spacing = spacing;
		this.edge = edge;
	}
}
