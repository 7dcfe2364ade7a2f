/*
 * Binds a list of ProfileItem rows to recycled row views and passes clicks on unlocked rows to the
 * listener function given at construction. onCreateViewHolder inflates the row layout into an
 * ItemViewHolder, and onBindViewHolder fills its text, icon and arrow from the item and sets its
 * click handling.
 */
package app.vpn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.emoji2.text.TextFormat;
import androidx.emoji2.text.ViewEffects;

import app.list.RecyclerAdapter;
import app.list.ViewHolder;

import com.pelrovik.boltnetvpn.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ItemAdapter extends RecyclerAdapter
{
	public final List<ProfileItem> items;
	public final Function1 listener;

	public ItemAdapter(ArrayList<ProfileItem> items, Function1 listener)
	{
		this.items = items;
		this.listener = listener;
	}

	@Override
	public final int getItemCount()
	{
		return items.size();
	}

	@Override
	public final ViewHolder onCreateViewHolder(ViewGroup p)
	{
		// attachToRoot is false because the list attaches the row itself.
		View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item, p, false);
		return new ItemViewHolder(v);
	}

	@Override
	public final void onBindViewHolder(ViewHolder holder, int position)
	{
		ItemViewHolder h = (ItemViewHolder) holder;
		View itemView = h.itemView;
		ProfileItem profile = items.get(position);
		h.title.setText(TextFormat.display(profile.name));
		// Expandable rows with options show a count, for example "3 options"; others show their
		// description, and a blank or null result hides the subtitle.
		String subtitle = profile.expandable && profile.optionCount > 0
			? profile.optionCount + " options"
			: profile.description;
		h.subtitle.setText(subtitle);
		h.subtitle.setVisibility(subtitle != null && !subtitle.isBlank() ? View.VISIBLE : View.GONE);
		h.summary.setText(profile.details);
		h.summary.setVisibility(!profile.expandable && !profile.details.isBlank() ? View.VISIBLE : View.GONE);
		if (profile.iconRes != 0) {
			h.icon.setImageResource(profile.iconRes);
			h.icon.setVisibility(View.VISIBLE);
		} else
			h.icon.setVisibility(View.INVISIBLE);
		h.arrow.setVisibility(profile.expandable && !profile.locked ? View.VISIBLE : View.GONE);
		h.arrow.setRotation(profile.expanded ? 180f : 0f);
		itemView.setBackgroundResource(profile.expandable && profile.expanded ? R.color.item_background : android.R.color.transparent);
		ViewEffects.apply(itemView);
		// Views are recycled, so a locked row must drop any listener set while the view showed
		// another item; for unlocked rows setOnClickListener makes the view clickable again.
		if (profile.locked) {
			itemView.setOnClickListener(null);
			itemView.setClickable(false);
		} else
			itemView.setOnClickListener(new ItemClickListener(this, profile));
	}
}
