/*
 * Callback that flips the Boolean stored under ckey in a snapshot state map.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ToggleCityExpanded(
    private val expandedCity: SnapshotStateMap<String, Boolean>,
    private val ckey: String,
) : () -> Unit {
    override fun invoke() {
        // A missing key counts as false, so the first call stores true.
        expandedCity[ckey] = !(expandedCity[ckey] ?: false)
    }
}
