/*
 * Handles clicks on MainActivity's menu views, and the constructor's action code picks the
 * behaviour. Codes 0 and 1 build a list sheet of tweaks or servers. They recompute the country
 * list, settle the filter, refilter, and attach an ItemAdapter and a country spinner. Only then do
 * they show the dialog and hand it to the selection callback. Code 2 signs out, code 3 opens a web
 * page, and any other code toggles the VPN; all state read or written lives on the activity.
 */
package app.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelrovik.vpn.LoginActivity
import com.pelrovik.vpn.MainActivity
import com.pelrovik.vpn.R
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Click handler shared by several views of [MainActivity]; the [action]
 * passed to the constructor selects what a click does.
 */
class MainMenuClickListener(
    private val activity: MainActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            // Tweak picker sheet; the country filter defaults to the current network's country
            0 -> {
                if (activity.tweaks.isEmpty()) {
                    Toast.makeText(activity, "No tweaks yet.", Toast.LENGTH_SHORT).show()
                } else {
                    val sheetView = activity.layoutInflater.inflate(R.layout.sheet_tweaks, null)
                    activity.tweakCountries = MainActivity.countryCodes(activity.tweaks)
                    // The filter is seeded only while it is still null, so a country the user
                    // picked earlier survives reopening the sheet.
                    if (activity.tweakFilter == null) {
                        val live = try {
                            val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                            tm.networkCountryIso
                                .ifBlank { tm.simCountryIso.orEmpty() }
                                .uppercase(Locale.US)
                        } catch (_: Exception) {
                            ""
                        }
                        // Tries the network country first, then the SIM country, and upper-cases
                        // it. For example, a network ISO of "de" becomes "DE", which is kept only
                        // if some tweak has country DE; otherwise the filter is "all". Any
                        // exception from the telephony lookup gives a blank code.
                        activity.tweakFilter = if (live in activity.tweakCountries) live else "all"
                    }
                    // Runs after tweakFilter is settled, so the filtering sees the chosen country.
                    activity.filterTweaks()
                    // The selection callback gets this holder before the dialog exists. Its
                    // element is filled at the end, once showDialog returns, so the callback can
                    // reach the dialog on later clicks.
                    val dialog = Ref.ObjectRef<Any?>()
                    val tweakListAdapter = ItemAdapter(
                        activity.visibleTweaks,
                        ServerSelectionCallback(activity, dialog, 1)
                    )
                    // Stored on the activity, which keeps a handle to the adapter of the open
                    // sheet.
                    activity.tweakAdapter = tweakListAdapter
                    val rv1 = sheetView.findViewById<RecyclerView>(R.id.sheet_server_list)
                    rv1.layoutManager = LinearLayoutManager(activity)
                    rv1.adapter = tweakListAdapter
                    activity.setupCountrySpinner(
                        sheetView,
                        activity.tweakCountries,
                        activity.tweakFilter ?: "all",
                        MainStateCallback(activity, 3)
                    )
                    dialog.element = activity.showDialog(sheetView)
                }
            }

            // Server picker sheet
            1 -> {
                if (activity.servers.isEmpty()) {
                    Toast.makeText(activity, "No servers yet.", Toast.LENGTH_SHORT).show()
                } else {
                    // Reuses the tweak sheet layout; unlike tweaks, the server filter defaults
                    // straight to "all" with no network country lookup.
                    val sheetView = activity.layoutInflater.inflate(R.layout.sheet_tweaks, null)
                    activity.serverCountries = MainActivity.countryCodes(activity.servers)
                    if (activity.serverFilter == null) {
                        activity.serverFilter = "all"
                    }
                    activity.filterServers()
                    val dialog = Ref.ObjectRef<Any?>()
                    val serverListAdapter = ItemAdapter(
                        activity.visibleServers,
                        ServerSelectionCallback(activity, dialog, 0)
                    )
                    activity.serverAdapter = serverListAdapter
                    val rv2 = sheetView.findViewById<RecyclerView>(R.id.sheet_server_list)
                    rv2.layoutManager = LinearLayoutManager(activity)
                    rv2.adapter = serverListAdapter
                    activity.setupCountrySpinner(
                        sheetView,
                        activity.serverCountries,
                        activity.serverFilter ?: "all",
                        MainStateCallback(activity, 1)
                    )
                    dialog.element = activity.showDialog(sheetView)
                }
            }

            // Sign out: clear saved credentials (keeping a "last_user" hint)
            // and route to LoginActivity.
            2 -> {
                activity.vpnHelper.disconnect()
                // The name is read before removal so it can be kept as a last_user hint; a blank
                // name leaves any earlier hint untouched.
                val lastUser = activity.prefs().getString("user", "").orEmpty()
                val ed = activity.prefs().edit().remove("user").remove("pass")
                if (!lastUser.isBlank()) ed.putString("last_user", lastUser)
                ed.apply()
                // NEW_TASK with CLEAR_TASK drops the existing task, so Back from the login screen
                // cannot return here.
                activity.startActivity(
                    Intent(activity, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                activity.finish()
            }

            // Open the web page in a browser
            3 -> {
                // Any failure to start the browser, such as no app handling the link, is
                // swallowed.
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/av/"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Throwable) {
                }
            }

            // Connect if idle, otherwise disconnect and reset the UI
            else -> {
                if (activity.vpnHelper.isActive()) {
                    // Drops any pending post of timeoutRunnable and clears the flag first, so a
                    // timeout cannot fire after this manual disconnect.
                    activity.lockView.removeCallbacks(activity.timeoutRunnable)
                    activity.connectTimedOut = false
                    activity.vpnHelper.disconnect()
                    activity.onDisconnected()
                } else {
                    activity.connect()
                }
            }
        }
    }
}
