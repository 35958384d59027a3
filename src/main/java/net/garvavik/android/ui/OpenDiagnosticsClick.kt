/*
 * Wraps the onOpenDiagnostics lambda as a Function0 that simply calls it.
 */
package net.garvavik.android.ui

/** Opens Diagnostics. */
internal class OpenDiagnosticsClick(private val onOpenDiagnostics: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        return onOpenDiagnostics()
    }
}
