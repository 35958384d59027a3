/*
 * Wraps the onOpenSplit lambda as a Function0 that simply calls it.
 */
package net.garvavik.android.ui

/** Opens split-tunnel settings. */
internal class OnOpenSplitClick(private val onOpenSplit: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        return onOpenSplit()
    }
}
