/*
 * Shows a star and the pinned label, chosen by tr from lang, as a group heading.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.PinnedGroupHeader(lang: String) {
    GroupHead("⭐ " + tr(lang, "سنجاق\u200cشده", "Pinned"))
}
