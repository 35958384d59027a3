/*
 * Renders a Cancel text button in textMid colour; its click handler comes from
 * SettingsResetCancel, given the caller-owned showResetConfirm state.
 */
package net.garvavik.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ResetConfirmButton(showResetConfirm: MutableState<Boolean>, lang: String) {
    TextButton(onClick = SettingsResetCancel(showResetConfirm)) {
        Text(
            tr(lang, "انصراف", "Cancel"), color = textMid
        )
    }
}
