package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

// Cancel button callback of the reset confirm dialog.
internal class SettingsResetCancel(
    private val showResetConfirm: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Same as dismiss: closes the dialog and leaves every setting as it was.
     */
    override fun invoke() {
        showResetConfirm.value = false
    }
}
