/*
 * Runs the Quick Settings tile and the home-screen widget through the same two-step check. When
 * VpnController is connected, a tap must start only the service, with its stop action. When
 * disconnected, a tap must start only MainActivity, with the autoconnect extra set. Each surface
 * then gets its own check of how it shows that state.
 */
package net.garvavik.android

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import net.garvavik.android.core.ConnStatus
import net.garvavik.android.core.V2RayVpnService
import net.garvavik.android.core.VpnController
import net.garvavik.android.widget.EldenWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Quick Settings tile and the home-screen widget toggle the tunnel the same way. */
@RunWith(RobolectricTestRunner::class)
class QuickTileServiceTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * VpnController's state is process-wide, so each test puts it back to its initial state.
     */
    @After
    fun reset() = VpnController.reset()

    /** Connected: a tap sends STOP to the service. Disconnected: it opens the app asking to connect. */
    private fun checkToggle(tap: () -> Unit, afterStop: () -> Unit, afterOpen: () -> Unit) {
        // The shadow queues every started service and activity, and each next call takes one off,
        // so a later check sees only what the following tap started.
        val sa = shadowOf(app)
        VpnController.update { it.copy(status = ConnStatus.CONNECTED, serverName = "Frankfurt") }
        tap()
        val stop = sa.nextStartedService
        assertEquals(V2RayVpnService::class.java.name, stop.component?.className)
        assertEquals(V2RayVpnService.ACTION_STOP, stop.action)
        // The stop tap must not also open the app.
        assertNull(sa.nextStartedActivity)
        afterStop()
        VpnController.update { it.copy(status = ConnStatus.DISCONNECTED, serverName = null) }
        tap()
        val open = sa.nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // The extra defaults to false here, so a missing extra fails the check.
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_AUTOCONNECT, false))
        assertNull(sa.nextStartedService)
        afterOpen()
    }

    @Test
    fun tileTapStopsOrOpensAppToConnect() {
        // create() runs the service's setup, which gives it the qsTile that the checks below read.
        val tile = Robolectric.buildService(QuickTileService::class.java).create().get()
        checkToggle(
            { tile.onClick() },
            { assertEquals(Tile.STATE_ACTIVE to "Frankfurt", tile.qsTile.state to tile.qsTile.subtitle) },
            { assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state) },
        )
    }

    @Test
    fun widgetTapStopsOrOpensAppToConnect() {
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget inflates the widget layout for a new widget id, which is then used to find
        // its views.
        val id = mgr.createWidget(EldenWidget::class.java, R.layout.widget_garvavik)
        // Looks the views up on every call, so it reads the widget as last redrawn.
        fun label() = mgr.getViewFor(id).findViewById<TextView>(R.id.widget_action)!!.text.toString()
        checkToggle(
            {
                // The tap is the widget's own broadcast, delivered to the manifest receiver.
                mgr.getViewFor(id).findViewById<View>(R.id.widget_root)!!.performClick()
                // Running the main looper delivers the broadcast and lets the widget redraw before
                // the checks.
                shadowOf(Looper.getMainLooper()).idle()
            },
            { assertEquals("قطع", label()) },
            { assertEquals("اتصال", label()) },
        )
    }
}
