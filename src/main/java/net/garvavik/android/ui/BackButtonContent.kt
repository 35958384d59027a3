/*
 * Draws a back label with a leading chevron in the accent colour. It takes a RowScope so it fits a
 * row-scoped button content slot.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BackButtonContent(
    private val lang: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = tr(lang, "‹ بازگشت", "‹ Back"),
            color = accent,
        )
    }
}
