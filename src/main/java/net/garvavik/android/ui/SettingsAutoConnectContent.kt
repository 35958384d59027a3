/*
 * Builds the auto-connect settings card: a Column of stacked toggle rows separated by hairline
 * dividers, with a caption under the failover row. The class is itself a composable lambda, so
 * invoke copies its constructor properties into locals and lays out the rows. Each row gets its
 * checked value and change callback from a matching pair of private helpers at the end of the
 * file. The global-fallback row is added only while the failover state is true, so flipping
 * failover on or off recomposes the card with or without that row.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Settings card body for the auto-connect, auto-reconnect, failover and global-fallback toggles.
 * Each toggle reads its displayed state from a MutableState and writes through the view model, so
 * both must be passed together for a row to stay in sync.
 */
internal class SettingsAutoConnectContent(
  private val lang: String,
  private val autoConnect: MutableState<Boolean>,
  private val vm: AppViewModel,
  private val autoReconnect: MutableState<Boolean>,
  private val autoFailover: MutableState<Boolean>,
  private val failoverFallbackGlobal: MutableState<Boolean>,
) : @Composable () -> Unit {
  @Composable override fun invoke() {
    // s is passed as the first argument to every tr call, together with a Persian string and an
    // English string.
    val s = lang
    val autoConnect = autoConnect
    val vm = vm
    val autoReconnect = autoReconnect
    val autoFailover = autoFailover
    val failoverFallbackGlobal = failoverFallbackGlobal
            Column(
                Modifier.padding(6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The rows come in a fixed order: launch auto-connect, reconnect on network
                // change, failover, then the optional global fallback.
                ToggleRow(
                    tr(s, "اتصال خودکار هنگام باز شدن اپ", "Auto-connect on launch"),
                    autoConnectValue(autoConnect),
                    autoConnectToggle(vm, autoConnect),
                )
                // A 1 dp full-width Box filled with hair acts as the divider line between two
                // rows.
                Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
                ToggleRow(
                    tr(s, "اتصال مجدد خودکار هنگام تعویض شبکه", "Auto-reconnect on network change"),
                    autoReconnectValue(autoReconnect),
                    autoReconnectToggle(vm, autoReconnect),
                )
                Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
                ToggleRow(
                    tr(s, "جابجایی خودکار هنگام قطع اتصال", "Auto-failover if the connection drops"),
                    autoFailoverValue(autoFailover),
                    autoFailoverToggle(vm, autoFailover),
                )
                // No divider comes before this caption, so it sits directly under the failover
                // row; its 12 dp side padding and 6 dp bottom padding set it apart from the next
                // divider.
                Text(
                    tr(
                        s,
                        "اگر وسط کار اتصال قطع شد، خودکار به بهترین سرورِ دیگرِ همان لوکیشن وصل می‌شود.",
                        "If the tunnel stops mid-session, automatically switches to the best other server in the same location.",
                    ),
                    color = textMid,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 6.dp),
                )
                // Reading the failover state here during composition makes this block recompose
                // when it changes. Turning failover off only hides the row: failoverFallbackGlobal
                // keeps its last value, so with true stored, switching failover back on shows the
                // row already checked.
                if (autoFailoverValue(autoFailover)) {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
                    ToggleRow(
                        tr(
                            s,
                            "اگر سروری در همان لوکیشن نبود، به بهترین سرور کلی وصل شو",
                            "If no server in that location answers, use the global best",
                        ),
                        failoverFallbackGlobalValue(failoverFallbackGlobal),
                        failoverFallbackGlobalToggle(vm, failoverFallbackGlobal),
                    )
                }
            }
  }
}

// The stored toggles sit in Prefs behind the view model, which Compose does not observe, so the
// rows read the screen's mirror state and every change goes to both.
private fun autoConnectValue(s: MutableState<Boolean>): Boolean = s.value
/**
 * The screen state is written before the view model, so the row redraws with the new value, and
 * vm.autoConnect then receives the same Boolean.
 */
private fun autoConnectToggle(vm: AppViewModel, s: MutableState<Boolean>): (Boolean) -> Unit = { s.value = it; vm.autoConnect = it }
private fun autoReconnectValue(s: MutableState<Boolean>): Boolean = s.value
private fun autoReconnectToggle(vm: AppViewModel, s: MutableState<Boolean>): (Boolean) -> Unit = { s.value = it; vm.autoReconnect = it }
private fun autoFailoverValue(s: MutableState<Boolean>): Boolean = s.value
private fun autoFailoverToggle(vm: AppViewModel, s: MutableState<Boolean>): (Boolean) -> Unit = { s.value = it; vm.autoFailover = it }
private fun failoverFallbackGlobalValue(s: MutableState<Boolean>): Boolean = s.value
/**
 * This is the same two-step write used by the other toggles, applied to the row that is shown only
 * while failover is on.
 */
private fun failoverFallbackGlobalToggle(vm: AppViewModel, s: MutableState<Boolean>): (Boolean) -> Unit =
  { s.value = it; vm.failoverFallbackGlobal = it }
