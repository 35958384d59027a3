package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

// Dismiss callback of the reset confirm dialog: just hides it.
internal class SettingsResetDismiss(
    private val showResetConfirm: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the dialog; no setting changes when it is dismissed.
     */
    override fun invoke() {
        showResetConfirm.value = false
    }
}
