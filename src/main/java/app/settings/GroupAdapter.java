/*
 * Binds each service group as a collapsible card. The header shows the group's name and usage, and
 * an arrow shows whether the group is selected. A nested list, backed by a new PlanAdapter, shows
 * the group's details only while the group is selected. The card's background alpha and elevation
 * follow the fragment's scrollAlpha, and the fragment's activity is the context for the nested
 * adapter, layout manager and divider.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.base.RecyclerAdapter;
import app.recycler.base.DividerDecoration;
import app.recycler.base.RecyclerViewHolder;
import app.util.AppUtils;

import com.google.android.material.card.MaterialCardView;
import com.valderex.ts.R;

import java.util.List;

public class GroupAdapter extends RecyclerAdapter<TrafficFragment.ServiceGroup> {
	public final TrafficFragment fragment;

	@Override
	public void convert(RecyclerViewHolder holder, TrafficFragment.ServiceGroup item, int position) {
		View itemView = holder.itemView;
		// Forces the row visible on every bind, whatever state the reused view had before.
		itemView.setVisibility(View.VISIBLE);
		holder.setText(R.id.tv_title, item.name);
		holder.setText(R.id.tv_use, item.use);

		int resId = item.selected ? R.drawable.ic_up : R.drawable.ic_down;
		View view = holder.getView(R.id.iv_state);
		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(resId);
		}

		RecyclerView recyclerView = (RecyclerView) holder.getView(R.id.recyclerview);
		recyclerView.setVisibility(item.selected ? View.VISIBLE : View.GONE);
		// A new PlanAdapter is built on every bind; group type 0 uses item_traffic_0 and any other
		// type uses item_traffic_1.
		PlanAdapter planAdapter = new PlanAdapter(this, fragment.mActivity, item.details, item.type == 0 ? R.layout.item_traffic_0 : R.layout.item_traffic_1);
		recyclerView.setAdapter(planAdapter);
		// The decoration count marks a nested list that is already set up. The layout manager and
		// the inset divider are therefore added only once, instead of a new divider stacking up on
		// each bind of the same view.
		if (recyclerView.getItemDecorationCount() == 0) {
			recyclerView.setLayoutManager(new LinearLayoutManager(fragment.mActivity));

			// Both ends of the divider are inset by 20dp, converted to pixels for the current
			// screen.
			int offsets = AppUtils.dpToPx(fragment.mActivity, 20);
			DividerDecoration dividerItemDecoration =
					new DividerDecoration(fragment.mActivity, DividerItemDecoration.VERTICAL);
			dividerItemDecoration.insetStart = offsets;
			dividerItemDecoration.insetEnd = offsets;
			recyclerView.addItemDecoration(dividerItemDecoration);
		}
	}

	@Override
	public void applyStyle(View itemView) {
		MaterialCardView materialCardView = (MaterialCardView) itemView;
		// A fully opaque scroll alpha (255) gives the card elevation 5; any lower alpha is applied
		// to the background with no elevation.
		if (fragment.scrollAlpha == 255) {
			itemView.getBackground().setAlpha(255);
			materialCardView.setCardElevation(5);
		} else {
			itemView.getBackground().setAlpha(fragment.scrollAlpha);
			materialCardView.setCardElevation(0);
		}
	}

	public GroupAdapter(TrafficFragment fragment, Context ctx, List<TrafficFragment.ServiceGroup> data, int layoutResId) {
		super(ctx, data, layoutResId);
		this.fragment = fragment;
	}
}
