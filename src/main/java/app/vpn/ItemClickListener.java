/*
 * Forwards a click on a row to its adapter's listener function, passing the ProfileItem bound when
 * this listener was made.
 */
package app.vpn;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener
{
	public final ItemAdapter adapter;
	public final ProfileItem item;

	public ItemClickListener(ItemAdapter adapter, ProfileItem item)
	{
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public final void onClick(View v)
	{
		adapter.listener.invoke(item);
	}
}
