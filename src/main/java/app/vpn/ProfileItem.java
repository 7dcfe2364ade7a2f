/*
 * Mutable record for one list row, used for both servers and tweaks; strings start empty and
 * config starts as an empty JSON object, so readers get no nulls by default.
 */
package app.vpn;

import org.json.JSONObject;

public final class ProfileItem
{
	public String name = "";
	public String description = "";
	public JSONObject config = new JSONObject();
	public boolean checked;
	public boolean expandable;
	public boolean expanded;
	public int optionCount;

	// locked: row is shown but not clickable
	public boolean locked;
	public String hint = "";
	public String note = "";
	public int iconRes;
	public String details = "";
	public String country = "";
	public boolean hidden;
}
