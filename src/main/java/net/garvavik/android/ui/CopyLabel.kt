/*
 * Holds a composable label for a row-scoped button, whose text tr picks from two strings for lang
 * and draws in BrandBlue at 12 sp.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class CopyLabel(
    private val lang: String,
) {
    // Label content for the copy text button
    val content: @Composable RowScope.() -> Unit = {
        Text(tr(lang, "\u06a9\u067e\u06cc", "Copy"), color = BrandBlue, fontSize = 12.sp)
    }
}
