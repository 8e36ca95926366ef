/*
 * Implemented by screens that set RecyclerAdapter.listener; the adapter never passes NO_POSITION.
 */
package app.recycler.callback;

import android.view.View;

/**
 * Receives a click on a row of a RecyclerAdapter, with the row's adapter position.
 */
public interface ItemClickListener {
	void onItemClick(View view, int position);
}
