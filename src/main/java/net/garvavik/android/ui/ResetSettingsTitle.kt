/*
 * Renders the reset-settings title as plain Text from a Persian and English pair.
 */
package net.garvavik.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ResetSettingsTitle(lang: String) {
    Text(tr(lang, "بازنشانی تنظیمات", "Reset settings"))
}
