/*
 * Lets convert fetch child views by id through getView and set text through setText, and caches
 * each lookup for the row.
 */
package app.recycler.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one row and keeps every view looked up by id, so a rebind finds it without a new search.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {
	public final SparseArray<View> views = new SparseArray<>();

	public View getView(int id) {
		View view = views.get(id);
		if (view == null) {
			view = itemView.findViewById(id);
			// A missing id is stored as null, and since get then returns null the search runs
			// again on the next call.
			views.put(id, view);
		}
		return view;
	}

	/**
	 * Throws ClassCastException when the view with this id is not a TextView.
	 */
	public void setText(int id, CharSequence text) {
		((TextView) getView(id)).setText(text);
	}

	public RecyclerViewHolder(View itemView) {
		super(itemView);
	}
}
