package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelrovik.boltnetvpn.BugServer;
import com.pelrovik.boltnetvpn.TunnelConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import java.util.Random;

import org.json.JSONObject;

public abstract class ServerPicker
{
	public static final Random random = new Random();

	// a real host: not blank, not the "-1" placeholder, not a node/random entry
	public static boolean isUsableServer(ProfileItem p)
	{
		// A missing server_host reads as blank and counts as unusable.
		String host = p.config.optString("server_host", "");
		String name = p.name.toLowerCase(Locale.US);
		return !host.isBlank()
			&& !host.equals("-1")
			&& !name.contains("node")
			&& !name.contains("random");
	}

	// saved name -> saved index -> first usable server -> 0
	public static int selectServerIndex(Context ctx, List<ProfileItem> servers)
	{
		if (servers.isEmpty()) return 0;
		// Both selectors read the same private preferences file; a saved name wins over a saved
		// index, so a reordered list still finds the same entry.
		SharedPreferences prefs = ctx.getSharedPreferences("apex", Context.MODE_PRIVATE);
		String saved = prefs.getString("server_name", "");
		if (saved == null) saved = "";
		for (int i = 0; i < servers.size(); i++)
			if (saved.equals(servers.get(i).name))
				return i;
		// The default of -1 skips this step when no index is saved.
		int saved_index = prefs.getInt("server_index", -1);
		if (saved_index >= 0 && saved_index < servers.size())
			return saved_index;
		for (int i = 0; i < servers.size(); i++)
			if (isUsableServer(servers.get(i)))
				return i;
		return 0;
	}

	// children only; category headers are never selectable
	public static int selectTweakIndex(Context ctx, List<ProfileItem> tweaks)
	{
		if (tweaks.isEmpty()) return 0;
		SharedPreferences prefs = ctx.getSharedPreferences("apex", Context.MODE_PRIVATE);
		String saved = prefs.getString("tweak_name", "");
		if (saved == null) saved = "";
		for (int i = 0; i < tweaks.size(); i++) {
			ProfileItem p = tweaks.get(i);
			if (saved.equals(p.name) && !p.expandable)
				return i;
		}
		// Unlike servers, the default index here is 0, and a saved index that points at a header
		// falls through to the first non-expandable item.
		int saved_index = prefs.getInt("tweak_index", 0);
		if (saved_index >= 0 && saved_index < tweaks.size() && !tweaks.get(saved_index).expandable)
			return saved_index;
		for (int i = 0; i < tweaks.size(); i++)
			if (!tweaks.get(i).expandable)
				return i;
		// When every item is expandable, 0 is returned even though it is a header.
		return 0;
	}

	// pick profile server + tweak, then ask bugserver for port + remote line
	public static String buildProfile(
		Context ctx,
		ArrayList<ProfileItem> tweaks,
		ArrayList<ProfileItem> servers,
		BugServer bugServer)
	{
		try {
			InputStream in = ctx.getAssets().open("apexvpn.ovpn");
			String profile;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				StringWriter writer = new StringWriter();
				char[] buffer = new char[8192];
				// Copies the template in 8192-char chunks until read returns -1; closing the
				// reader also closes the asset stream.
				for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer))
					writer.write(buffer, 0, read);
				profile = writer.toString();
			}
			// With an empty list the selector returns 0 and get throws, which the catch below
			// turns into an empty profile.
			JSONObject tweak = tweaks.get(ServerPicker.selectTweakIndex(ctx, tweaks)).config;
			TunnelConfig config = new TunnelConfig();
			config.connection_mode = tweak.optInt("connection_mode", 4);
			config.port = tweak.optInt("server_port", 443);
			config.payload = tweak.optString("payload", "");
			config.sni = tweak.optString("custom_sni", "");
			config.sni_payload = tweak.optString("sni_payload", "");
			JSONObject server = servers.get(ServerPicker.selectServerIndex(ctx, servers)).config;
			config.host = server.optString("server_host", "-1");
			// "-1" marks a placeholder; pick one of the other servers at random
			if (config.host.equals("-1") && servers.size() > 1)
				config.host = servers.get(1 + ServerPicker.random.nextInt(servers.size() - 1)).config.optString("server_host", "");
			config.proxy_host = HostCache.nextAddress(tweak.optString("proxy_host", ""));
			config.proxy_port = tweak.optInt("proxy_port", 0);
			String proto = "proto udp-client";
			String remote = String.format(Locale.ENGLISH, "remote %s %d", config.host, config.port);
			int mode = config.connection_mode;
			// Mode 1 uses TCP directly, and modes 2 and 4 use TCP plus, when a BugServer is given,
			// the local route; every other mode keeps UDP, and a tweak without a mode counts as 4.
			if (mode == 1)
				proto = "proto tcp-client";
			else if (mode == 2 || mode == 4) {
				proto = "proto tcp-client";
				if (bugServer != null) {
					// OpenVPN connects through the local server on 127.0.0.1
					bugServer.start(0);
					bugServer.configure(config);
					// port() is read after start and configure, and this line replaces the host
					// and port chosen above.
					remote = String.format(Locale.ENGLISH, "remote 127.0.0.1 %d", bugServer.port());
				}
			}
			// Fills the template's [proto] and [remote] markers; a template without them is
			// returned unchanged.
			return profile.replace("[proto]", proto).replace("[remote]", remote);
		} catch (Exception e) {
			Log.i("Apex", "profile build failed: " + e);
			return "";
		}
	}
}
