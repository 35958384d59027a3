package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

/** Click handler that toggles the app's membership in the set. */
internal class ToggleAppOnClick(
    private val app: AppEntry,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Flips membership whatever its current state; a second tap removes the package again.
     */
    override fun invoke() = toggle(selected, app.pkg)
}
