/*
 * Builds the reset dialog's confirm button as an object that can be passed wherever a composable
 * lambda is expected. Each setting it writes is a MutableState handed in by the caller, so writing
 * one recomposes whatever reads it.
 */
package net.garvavik.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// "Reset" confirm button of the reset dialog: resets stored settings, puts the
// screen's local state back to the defaults and closes the dialog.
internal class SettingsResetButton(
    private val vm: AppViewModel,
    private val autoConnect: MutableState<Boolean>,
    private val autoReconnect: MutableState<Boolean>,
    private val adBlock: MutableState<Boolean>,
    private val ipv6: MutableState<Boolean>,
    private val dns: MutableState<String>,
    private val autoFailover: MutableState<Boolean>,
    private val failoverFallbackGlobal: MutableState<Boolean>,
    private val showResetConfirm: MutableState<Boolean>,
    private val lang: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // On tap, vm.resetSettings() runs first. Then the holders get fixed values:
        // auto-reconnect, auto-failover and global fallback on, the other switches off, DNS empty.
        // Hiding the dialog comes last, after all the writes.
        TextButton(onClick = {
            vm.resetSettings()
            autoConnect.value = false
            autoReconnect.value = true
            adBlock.value = false
            ipv6.value = false
            dns.value = ""
            autoFailover.value = true
            failoverFallbackGlobal.value = true
            showResetConfirm.value = false
        }) { Text(tr(lang, "بازنشانی", "Reset"), color = Danger) }
    }
}
