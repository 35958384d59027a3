package net.garvavik.android.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/** Lambda<Unit> (خروج از حساب) */
internal class SettingsScreenLogoutLambda(
    private val onLogout: () -> Unit,
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * This only forwards the call. Any logout work happens in onLogout, which the caller supplies.
     */
    override fun invoke() {
        onLogout()
    }
}
