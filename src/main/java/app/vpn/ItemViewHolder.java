/*
 * Holds the five child views of one inflated row, looked up once in the constructor, so each
 * rebinding in ItemAdapter can set them directly without searching the view tree again.
 */
package app.vpn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.list.ViewHolder;

import com.pelrovik.boltnetvpn.R;

public final class ItemViewHolder extends ViewHolder
{
	public final ImageView icon;
	public final ImageView arrow;
	public final TextView summary;
	public final TextView title;
	public final TextView subtitle;

	public ItemViewHolder(View v)
	{
		super(v);
		icon = v.findViewById(R.id.icon);
		title = v.findViewById(R.id.title);
		subtitle = v.findViewById(R.id.subtitle);
		summary = v.findViewById(R.id.summary);
		arrow = v.findViewById(R.id.arrow);
	}
}
