/*
 * Composable placeholder showing the search hint, with tr picking the Persian or English text by
 * lang.
 */
package net.garvavik.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SearchPlaceholder(private val lang: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    Text(tr(lang, "جستجوی اپ…", "Search apps…"))
    }
}
