/*
 * Callback that forwards each invocation to the wrapped onOpenUsage function unchanged.
 */
package net.garvavik.android.ui

internal class OpenUsage(
    private val onOpenUsage: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenUsage.invoke()
    }
}
