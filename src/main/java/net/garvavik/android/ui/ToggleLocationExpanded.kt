/*
 * Flips loc's flag in the shared expanded map; a missing key reads as false, so the first call
 * stores true.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

class ToggleLocationExpanded(private val expandedLoc: SnapshotStateMap<String, Boolean>, private val loc: String) : Function0<Unit> {
    override fun invoke() { expandedLoc[loc] = !(expandedLoc[loc] ?: false) }
}
