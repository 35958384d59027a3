/*
 * Group heading for standard servers; tr picks the label text from lang.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.StandardGroupHeader(lang: String) {
    GroupHead(tr(lang, "سرورهای عادی", "Standard servers"))
}
