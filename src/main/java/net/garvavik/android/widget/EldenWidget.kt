/*
 * Renders a home-screen widget from the current VpnController state and turns taps into a connect
 * or disconnect action. build produces the RemoteViews, with the status label, action label and a
 * click PendingIntent that broadcasts ACTION_TOGGLE back to this provider. onReceive handles that
 * broadcast by stopping V2RayVpnService or launching MainActivity, then calls refresh, which
 * rebuilds every placed instance.
 */
package net.garvavik.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import net.garvavik.android.MainActivity
import net.garvavik.android.R
import net.garvavik.android.core.V2RayVpnService
import net.garvavik.android.core.VpnController

/**
 * Home-screen widget: shows VPN status and a connect/disconnect toggle.
 *
 * State is derived from [VpnController]. Tapping the widget broadcasts
 * [ACTION_TOGGLE]:
 *   - connected/connecting → stop the running VpnService.
 *   - otherwise            → open the app with the "autoconnect" extra set.
 */
class EldenWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // build reads the controller state when it is called, so every instance in ids shows the
        // same status.
        for (id in ids) mgr.updateAppWidget(id, build(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call runs first so the provider's standard widget broadcasts are still
        // dispatched; only ACTION_TOGGLE continues past the check.
        super.onReceive(context, intent)
        if (intent.action != ACTION_TOGGLE) return

        val st = VpnController.state.value.status
        // CONNECTING counts as busy, so a tap while a connection is starting stops the service.
        // DISCONNECTING falls to the else branch and opens the app.
        val busy = st == net.garvavik.android.core.ConnStatus.CONNECTED ||
                   st == net.garvavik.android.core.ConnStatus.CONNECTING

        if (busy) {
            // Disconnect directly.
            val stop = Intent(context, V2RayVpnService::class.java)
                .setAction("net.garvavik.android.STOP")
            // Ask the running service to stop.
            context.startService(stop)
        } else {
            // Open the app and trigger the connect flow there.
            val open = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_AUTOCONNECT, true)
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
            // context, not an Activity.
            context.startActivity(open)
        }
        // Force an immediate visual refresh.
        refresh(context)
    }

    companion object {
        private const val ACTION_TOGGLE = "net.garvavik.android.widget.TOGGLE"

        /** Re-renders every placed instance of the widget. */
        fun refresh(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            // Looking ids up by this provider's component lets refresh reach every placed
            // instance, even outside onUpdate.
            val ids = mgr.getAppWidgetIds(ComponentName(context, EldenWidget::class.java))
            if (ids.isEmpty()) return
            for (id in ids) mgr.updateAppWidget(id, build(context))
        }

        private fun build(context: Context): RemoteViews {
            val vpn = VpnController.state.value
            val st = vpn.status
            // Blank names become null, so for a serverName of "  " the CONNECTED label has no
            // trailing separator.
            val serverName = vpn.serverName?.takeIf { it.isNotBlank() }

            // Only CONNECTED sets connected to true. CONNECTING and DISCONNECTING show the same
            // action label as the disconnected state.
            val (statusText, connected) = when (st) {
                net.garvavik.android.core.ConnStatus.CONNECTED ->
                    ("متصل" + (serverName?.let { " · $it" } ?: "")) to true
                net.garvavik.android.core.ConnStatus.CONNECTING ->
                    "در حال اتصال…" to false
                net.garvavik.android.core.ConnStatus.DISCONNECTING ->
                    "در حال قطع…" to false
                else ->
                    "قطع — لمس برای اتصال" to false
            }

            val views = RemoteViews(context.packageName, R.layout.widget_garvavik)
            views.setTextViewText(R.id.widget_status, statusText)
            views.setTextViewText(
                R.id.widget_action,
                if (connected) "قطع" else "اتصال",
            )

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this explicit
            // intent on every rebuild.
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, EldenWidget::class.java).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Attaching the intent to the root view makes a tap anywhere on the widget send the
            // toggle.
            views.setOnClickPendingIntent(R.id.widget_root, pi)
            return views
        }
    }
}
