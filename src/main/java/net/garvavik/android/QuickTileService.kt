package net.garvavik.android

import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import net.garvavik.android.core.ConnStatus
import net.garvavik.android.core.V2RayVpnService
import net.garvavik.android.core.VpnController

/**
 * Quick Settings tile to toggle the VPN. Tapping while disconnected opens the
 * app with an auto-connect request; tapping while connected/connecting stops
 * the service directly. The tile mirrors VpnController state.
 */
class QuickTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        sync()
    }

    override fun onClick() {
        super.onClick()
        val st = VpnController.state.value.status
        // CONNECTING also counts as on, so a tap during setup cancels it instead of starting a
        // second connect.
        if (st == ConnStatus.CONNECTED || st == ConnStatus.CONNECTING) {
            startService(
                Intent(this, V2RayVpnService::class.java)
                    .setAction("net.garvavik.android.STOP"),
            )
        } else {
            // Open the app and ask it to auto-connect.
            val i = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_AUTOCONNECT, true)
            // Starting the activity from the tile collapses the shade so the app is visible.
            startActivityAndCollapse(i)
        }
        // Re-read right away; status changes made by the stop or connect may not be visible yet.
        sync()
    }

    private fun sync() {
        // qsTile is null when the tile is not bound, so sync is skipped.
        val tile = qsTile ?: return
        val state = VpnController.state.value
        val connected = state.status == ConnStatus.CONNECTED
        tile.state = if (connected) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.app_name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Tile subtitles exist only on Q and later. A blank server name falls back to the
            // generic connected text.
            tile.subtitle = if (connected) state.serverName?.ifBlank { null } ?: "متصل" else "قطع"
        }
        tile.updateTile()
    }
}
