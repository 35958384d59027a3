package net.garvavik.android.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/** Lambda<Unit> (بازگردانی پیش‌فرض) */
internal class SettingsScreenResetLambda(
    private val showResetConfirm: MutableState<Boolean>,
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Reset does not happen here. This only raises the flag that shows the confirmation, so
     * nothing is cleared until the user confirms.
     */
    override fun invoke() {
        showResetConfirm.value = true
    }
}
