/*
 * Wraps one split-tunnel mode value as a no-argument callback that applies it.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class SplitTunnelModeSetter(private val m: String, private val mode: MutableState<String>) :
  () -> Unit {
  override fun invoke() {
    setSplitTunnelMode(mode, m)
  }
}
