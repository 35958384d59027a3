/*
 * Draws the split-tunnel screen's accent-coloured back label, choosing between the Persian and
 * English text by lang.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SplitTunnelBackLabel(private val lang: String) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(scope: RowScope) {
    Text(tr(lang, "‹ بازگشت", "‹ Back"), color = accent)
  }
}
