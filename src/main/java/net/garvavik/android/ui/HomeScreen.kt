/*
 * Draws the home screen from the view model and the connection state: account summary, loading and
 * error row, update banner, announcements, server choice, connection status, the auto-connect
 * countdown and the connect button. Entering the screen loads home data and checks for an update.
 * Auto-connect uses two effects that share the countdownRun counter. The first effect decides
 * whether a countdown is due and bumps the counter. The second, keyed on the counter, waits for
 * loading to finish, runs the countdown, and connects only if the connection is still idle.
 * Setting the counter to 0 changes that key, and Compose then cancels the running countdown
 * coroutine.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first
import net.garvavik.android.Prefs
import net.garvavik.android.core.ConnState
import net.garvavik.android.core.ConnStatus
import net.garvavik.android.data.ServerPublic

/**
 * Home: account summary, update banner, announcements, the server choice and the connect button,
 * with the auto-connect countdown.
 */
@Composable
fun HomeScreen(
    vm: AppViewModel,
    conn: ConnState,
    onConnect: (ServerPublic) -> Unit,
    onDisconnect: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenLocations: () -> Unit,
    autoConnect: Boolean,
    onAutoConnectConsumed: () -> Unit,
) {
    val lang = vm.language
    val ctx = LocalContext.current
    // The countdown coroutine runs for a while. Without this it would keep reading the conn
    // captured when it started, and its idle checks would see a stale status.
    val latestConn by rememberUpdatedState(conn)
    // Each start of a countdown bumps this; setting it to 0 cancels a running one.
    var countdownRun by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so it runs each time Home enters composition, and coming back to Home loads
    // again.
    LaunchedEffect(Unit) {
        vm.loadHome()
        vm.checkUpdate()
    }
    // A shortcut, tile or widget sets autoConnect; the preference asks for the same once a launch.
    LaunchedEffect(autoConnect) {
        // The preference counts only if this launch hasn't done it yet. The flag is kept in the
        // view model, not in this composable.
        val onLaunch = Prefs.autoConnectOnLaunch && !vm.launchAutoConnectDone
        if (!autoConnect && !onLaunch) return@LaunchedEffect
        // Set for an external request too, so the launch preference can't start a second countdown
        // after it.
        vm.launchAutoConnectDone = true
        // Clearing the caller's flag sets autoConnect back to false. That re-runs this effect,
        // which now returns at the check above, because the launch flag is set.
        onAutoConnectConsumed()
        // A new key starts the countdown effect, for example 0 to 1. A request arriving
        // mid-countdown, 1 to 2, cancels the running countdown and starts it over.
        countdownRun++
    }
    LaunchedEffect(countdownRun) {
        // 0 is the idle or cancelled value. Resetting to 0 re-runs this effect, which then does
        // nothing.
        if (countdownRun == 0) return@LaunchedEffect
        // The server list must be in before a target can be resolved.
        snapshotFlow { vm.homeLoading }.first { !it }
        // Already connecting, connected or disconnecting: no countdown is shown.
        if (!latestConn.status.idle()) return@LaunchedEffect
        AppViewModelPickBestCountdown(vm).run()
        // Checked again: the user may have connected by hand during the countdown.
        if (latestConn.status.idle()) startConnect(vm, onConnect)
        // Back to 0 so the next request bumps the counter to a fresh key. This re-keys the effect,
        // which then stops at the check above.
        countdownRun = 0
    }

    Column(
        Modifier.fillMaxSize().background(homeBgBrush).verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Account summary
        vm.me?.let { me ->
            val left = vm.timeRemaining()
            // left is (days, hours), and days win. For example (3, 5) shows "3 days left", (0, 5)
            // shows "5 hours left", (0, 0) shows Expired, and null shows nothing.
            val leftText = when {
                left == null -> ""
                left.first > 0 -> tr(lang, "${left.first} روز باقی‌مانده", "${left.first} days left")
                left.second > 0 -> tr(lang, "${left.second} ساعت باقی‌مانده", "${left.second} hours left")
                else -> tr(lang, "منقضی شده", "Expired")
            }
            HomeCard {
                // The plan, when present, is added after a dot: "username · plan".
                NavRow(me.username + (me.plan?.let { " · $it" } ?: ""), leftText, onOpenAccount)
                // A limit of 0 or less hides the usage line.
                if (me.trafficLimitBytes > 0) {
                    Text(
                        tr(
                            lang,
                            "مصرف: ${fmtBytes(me.trafficUsedBytes)} از ${fmtBytes(me.trafficLimitBytes)}",
                            "Used ${fmtBytes(me.trafficUsedBytes)} of ${fmtBytes(me.trafficLimitBytes)}",
                        ),
                        color = textMid, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp),
                    )
                }
            }
        }

        if (vm.homeLoading) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp), color = accent, trackColor = hair)
        }
        vm.homeError?.let {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(friendlyError(it), color = Danger, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Retry calls loadHome again, the same call the entry effect makes.
                TextButton(onClick = { vm.loadHome() }) { Text(tr(lang, "تلاش دوباره", "Retry"), color = accent) }
            }
        }

        // Update banner
        vm.updateInfo?.let { up ->
            HomeCard {
                Text(
                    tr(lang, "نسخهٔ جدید ${up.versionName} آماده است", "Version ${up.versionName} is available"),
                    color = textHi, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp),
                )
                if (up.notes.isNotBlank()) Text(up.notes, color = textMid, fontSize = 12.sp)
                Row {
                    // OpenUpdateUrl is an object used as the click handler. It is given the
                    // context it needs to open the update link.
                    TextButton(onClick = OpenUpdateUrl(ctx, up)) { Text(tr(lang, "دریافت", "Update"), color = accent) }
                    // A mandatory update can't be put off.
                    if (!up.mandatory) {
                        TextButton(onClick = { vm.dismissUpdate() }) { Text(tr(lang, "بعداً", "Later"), color = textMid) }
                    }
                }
            }
        }

        // Announcements
        vm.announcements.forEach { a ->
            HomeCard {
                // Only "warning" and "critical" are red. Any other severity, known or not, uses
                // the accent colour.
                Text(
                    a.title,
                    color = if (a.severity == "warning" || a.severity == "critical") Danger else accent,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp),
                )
                Text(a.body, color = textHi, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp))
            }
        }

        // Server choice: a location's auto pick, one server, or auto.
        val chosen = vm.servers.firstOrNull { it.id == vm.selected }
        val loc = vm.locationAuto
        // Order matters. A location's auto pick wins over a chosen server, but only when a
        // location is set. A selected id that matches no loaded server falls through to Auto.
        val choice = when {
            vm.isLocationAuto && loc != null -> tr(lang, "بهترین سرورِ $loc", "Best in $loc")
            // The flag is left out when it is null, so the server shows by name alone.
            chosen != null -> listOfNotNull(chosen.flag, chosen.name).joinToString(" ")
            else -> tr(lang, "خودکار (بهترین سرور)", "Auto (best server)")
        }
        HomeCard { NavRow(tr(lang, "سرور", "Server"), choice, onOpenLocations) }

        Spacer(Modifier.height(16.dp))
        // Connection status
        val statusText = when (conn.status) {
            ConnStatus.CONNECTED -> tr(lang, "وصل شد", "Connected") + (conn.serverName?.let { " · $it" } ?: "")
            ConnStatus.CONNECTING -> tr(lang, "در حال اتصال…", "Connecting…")
            ConnStatus.DISCONNECTING -> tr(lang, "در حال قطع اتصال…", "Disconnecting…")
            // An error shows the connection's message through friendlyError instead of a fixed
            // word.
            ConnStatus.ERROR -> friendlyError(conn.message)
            ConnStatus.DISCONNECTED -> tr(lang, "قطع", "Disconnected")
        }
        Text(
            statusText,
            color = when (conn.status) {
                ConnStatus.CONNECTED -> Ok
                ConnStatus.ERROR -> Danger
                else -> textMid
            },
            fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        // The row shows only while the view model's countdown is above 0.
        if (vm.autoCountdown > 0) {
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr(lang, "اتصال خودکار تا ${vm.autoCountdown} ثانیهٔ دیگر", "Auto-connecting in ${vm.autoCountdown} s"),
                    color = textMid, fontSize = 13.sp, modifier = Modifier.weight(1f),
                )
                // Setting the counter to 0 changes the countdown effect's key, which cancels its
                // coroutine before it can connect.
                TextButton(onClick = { countdownRun = 0 }) { Text(tr(lang, "لغو", "Cancel"), color = accent) }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Built again on each composition from the current state, so a tap acts on what the button
        // shows.
        val toggle = ConnectToggleAction(vm.isResolving, conn.status, onDisconnect, vm, onConnect)
        // In the label, resolving wins over every connection status. The button is disabled only
        // while resolving. In every other state a tap calls the toggle.
        GradientButton(
            when {
                vm.isResolving -> tr(lang, "در حال یافتن بهترین سرور…", "Finding the best server…")
                conn.status == ConnStatus.CONNECTED -> tr(lang, "قطع اتصال", "Disconnect")
                conn.status == ConnStatus.CONNECTING -> tr(lang, "در حال اتصال…", "Connecting…")
                conn.status == ConnStatus.DISCONNECTING -> tr(lang, "در حال قطع اتصال…", "Disconnecting…")
                else -> tr(lang, "اتصال", "Connect")
            },
            !vm.isResolving,
            // A tap during the countdown connects now instead of waiting.
            { countdownRun = 0; toggle() },
        )
    }
}

/** Disconnected or failed: the states from which a connect may start. */
private fun ConnStatus.idle(): Boolean = this == ConnStatus.DISCONNECTED || this == ConnStatus.ERROR

/** One Home section's card. */
@Composable
private fun HomeCard(content: @Composable () -> Unit) {
    // Vertical padding sets the gap between cards. The horizontal padding applies inside each
    // card.
    SurfaceCard(Modifier.padding(vertical = 6.dp), PaddingValues(horizontal = 14.dp)) { content() }
}
