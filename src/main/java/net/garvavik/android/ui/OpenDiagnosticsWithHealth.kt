package net.garvavik.android.ui

/** Asks Diagnostics to run a health check when it opens, then opens Diagnostics. */
internal class OpenDiagnosticsWithHealth(
    private val vm: AppViewModel,
    private val onOpenDiagnostics: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Request first so the flag is set before Diagnostics opens and reads it.
        vm.requestHealthRunOnOpen()
        onOpenDiagnostics()
    }
}
