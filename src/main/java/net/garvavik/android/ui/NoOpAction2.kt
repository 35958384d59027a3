/*
 * Callback that does nothing when invoked and returns Unit.
 */
package net.garvavik.android.ui

private object NoOpAction2 : () -> Unit {
    override fun invoke() {}
}
