/*
 * Binds each sub-card's name and usage text into the title and content views of a row; the
 * PlanAdapter passed to the constructor is not kept.
 */
package app.settings;

import android.content.Context;

import app.recycler.base.RecyclerAdapter;
import app.recycler.base.RecyclerViewHolder;

import com.valderex.ts.R;

import java.util.List;

public class DetailAdapter extends RecyclerAdapter<TrafficFragment.SubCard> {

	@Override
	public void convert(RecyclerViewHolder holder, TrafficFragment.SubCard item, int position) {
		holder.setText(R.id.tv_title, item.name);
		holder.setText(R.id.tv_content, item.use);
	}

	public DetailAdapter(PlanAdapter parent, Context ctx, List<TrafficFragment.SubCard> data, int layoutResId) {
		super(ctx, data, layoutResId);
	}
}
