/*
 * Folds collected per-server delay results into the model by reassigning its pings.
 */
package net.garvavik.android.ui

import java.util.concurrent.ConcurrentHashMap

internal fun applyPings(
    model: AppViewModel,
    results: ConcurrentHashMap<Int, Int>,
) {
    model.pings = model.pings + results
}
