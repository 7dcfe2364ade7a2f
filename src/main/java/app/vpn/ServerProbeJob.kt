/*
 * Coroutine block that probes the activity's server list against one tweak config and applies the
 * result to the activity.
 */
package app.vpn

import android.util.Log
import com.pelrovik.vpn.MainActivity
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.coroutines.Continuation

class ServerProbeJob(
    private val activity: MainActivity,
    private val config: JSONObject?,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    /**
     * Probes the servers for the current tweak, keeps the results (fastest first) as the health
     * list and selects the fastest server unless the user picked one.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        @Suppress("UNCHECKED_CAST")
        val results = ServerListCache.fetchServers(activity, activity.servers as ArrayList<ProfileItem>, config)
        activity.healthList = results
        // An empty result still replaces healthList, then ends here without selecting anything.
        val fastest = results.firstOrNull() as? PingResult ?: return
        Log.i("Apex", "fastest server: ${fastest.name} (${fastest.host}) ${fastest.ms}ms")
        // A manual pick (server_manual) keeps the user's choice, and a finishing activity is left
        // alone.
        if (!activity.prefs().getBoolean("server_manual", false) && !activity.isFinishing) {
            activity.selectServer(fastest.index, false)
            activity.refreshSelection()
        }
    }
}
