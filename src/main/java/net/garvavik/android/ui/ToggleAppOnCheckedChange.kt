/*
 * Checked-change handler that ignores the new checked value and calls toggle with the app's pkg
 * and the shared selection.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class ToggleAppOnCheckedChange(
    private val app: AppEntry,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = toggle(selected, app.pkg)
}
