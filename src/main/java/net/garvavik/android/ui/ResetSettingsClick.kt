package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

/** Click of the reset row: asks for confirmation (بازگردانی پیش‌فرض). */
internal class ResetSettingsClick(
    private val showResetConfirm: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Reset does not happen here. This only raises the flag that shows the confirmation, so
     * nothing is cleared until the user confirms.
     */
    override fun invoke() {
        // Setting true while the dialog already shows is a no-op, since the state already holds an
        // equal value.
        showResetConfirm.value = true
    }
}
