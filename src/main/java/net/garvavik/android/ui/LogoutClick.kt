package net.garvavik.android.ui

/** Click of the logout button (خروج از حساب). */
internal class LogoutClick(
    private val onLogout: () -> Unit,
) : () -> Unit {
    /**
     * This only forwards the call. Any logout work happens in onLogout, which the caller supplies.
     */
    override fun invoke() {
        // Each click calls onLogout again. Nothing here ignores a repeated tap.
        onLogout()
    }
}
