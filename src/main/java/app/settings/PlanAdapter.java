/*
 * Binds each usage section of a group. Title and usage text are always set. When remainText is
 * present, the row also shows the remaining total with its progress bar, an optional carried-over
 * block, and a horizontal list of vice cards backed by a DetailAdapter. The parent GroupAdapter
 * supplies the fragment's activity as the context.
 */
package app.settings;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.base.RecyclerAdapter;
import app.recycler.base.RecyclerViewHolder;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.valderex.ts.R;

import java.util.List;

public class PlanAdapter extends RecyclerAdapter<TrafficFragment.UsageSection> {
	public final GroupAdapter groupAdapter;

	@Override
	public void convert(RecyclerViewHolder holder, TrafficFragment.UsageSection item, int position) {
		holder.setText(R.id.tv_title, item.title);

		holder.setText(R.id.tv_use, item.usageText);

		// A section without remainText shows only its title and usage text.
		if (item.remainText != null) {
			// The ll_before block is shown only for carried-over sections, with usedLabel,
			// remainLabel and usedPercent; otherwise it is hidden.
			if (item.carriedOver) {
				holder.getView(R.id.ll_before).setVisibility(View.VISIBLE);
				holder.setText(R.id.tv_before_use, item.usedLabel);
				holder.setText(R.id.tv_before_total, item.remainLabel);
				((LinearProgressIndicator) holder.getView(R.id.lpi_before))
						.setProgressCompat(item.usedPercent, true);
			} else {
				holder.getView(R.id.ll_before).setVisibility(View.GONE);
			}

			holder.setText(R.id.tv_total, item.remainText);
			((LinearProgressIndicator) holder.getView(R.id.lpi))
					.setProgressCompat(item.remainPercent, true);

			RecyclerView rv = (RecyclerView) holder.getView(R.id.recyclerview);
			// layoutManager stays null when there are no vice cards, so the list is left with
			// neither an adapter nor a layout manager. Otherwise the list gets a fresh
			// DetailAdapter and scrolls horizontally.
			LinearLayoutManager layoutManager = null;
			if (item.viceCards == null) {
				rv.setVisibility(View.GONE);
				rv.setAdapter(null);
			} else {
				rv.setVisibility(View.VISIBLE);
				rv.setAdapter(new DetailAdapter(this, groupAdapter.fragment.mActivity,
						item.viceCards, R.layout.item_traffic_2));
				layoutManager = new LinearLayoutManager(groupAdapter.fragment.mActivity, RecyclerView.HORIZONTAL, false);
			}

			rv.setLayoutManager(layoutManager);
		}
	}

	public PlanAdapter(GroupAdapter parent, Context ctx, List<TrafficFragment.UsageSection> data, int layoutResId) {
		super(ctx, data, layoutResId);
		groupAdapter = parent;
	}
}
