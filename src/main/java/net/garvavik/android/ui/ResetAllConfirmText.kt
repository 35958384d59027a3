/*
 * Renders the reset-all question as one unstyled Text, from a Persian and English wording pair
 * plus lang.
 */
package net.garvavik.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ResetAllConfirmText(lang: String) {
    Text(
        tr(lang, "همهٔ تنظیمات به حالت پیش‌فرض برگردد؟", "Reset all settings to defaults?")
    )
}
