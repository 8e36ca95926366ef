/*
 * Subclasses supply convert to fill a row and may override applyStyle, while this class inflates
 * rows, creates holders and wires clicks. The data list is kept by reference, not copied, so
 * changes to it show after the matching notify call.
 */
package app.recycler.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.callback.ItemClickListener;

import java.util.List;

/**
 * Inflates layoutResId for every row and binds each item through convert. Rows of a selectable
 * adapter take clicks; a click goes to the listener set at that moment, with the row's position.
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
	public final Context context;
	public final List<T> data;
	public final int layoutResId;
	/**
	 * Read only in onCreateViewHolder, so it must be set before the list creates its rows; rows
	 * made earlier never take clicks.
	 */
	public boolean selectable;
	/**
	 * Read at click time, so it may be set or replaced after the rows exist.
	 */
	public ItemClickListener listener;

	public abstract void convert(RecyclerViewHolder holder, T item, int position);

	/**
	 * Runs once for every row view, right after it is inflated.
	 */
	public void applyStyle(View itemView) {
	}

	@Override
	public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
		applyStyle(itemView);
		final RecyclerViewHolder holder = new RecyclerViewHolder(itemView);
		if (selectable) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is looked up at click time instead of being captured at
					// creation, because a recycled holder shows other items; NO_POSITION, as
					// during a removal, is ignored.
					int position = holder.getBindingAdapterPosition();
					if (listener != null && position != RecyclerView.NO_POSITION) {
						listener.onItemClick(v, position);
					}
				}
			});
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerViewHolder holder, int position) {
		// Never reached with a null list, since getItemCount then returns 0.
		convert(holder, data.get(position), position);
	}

	/**
	 * A null list counts as empty.
	 */
	@Override
	public int getItemCount() {
		return data == null ? 0 : data.size();
	}

	public RecyclerAdapter(Context context, List<T> data, int layoutResId) {
		this.context = context;
		this.data = data;
		this.layoutResId = layoutResId;
	}
}
