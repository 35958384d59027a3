/*
 * A shared do-nothing callback, usable wherever a () -> Unit action is required.
 */
package net.garvavik.android.ui

internal object SettingsScreenNoOp : () -> Unit {
    override fun invoke() {}
}
