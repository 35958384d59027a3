/*
 * Sort key for a server group, taken from groupRegionRank of its first server.
 */
package net.garvavik.android.ui

import net.garvavik.android.data.ServerPublic

internal object GroupRegionRankKey : (Pair<String, List<ServerPublic>>) -> Comparable<*> {
    override fun invoke(it: Pair<String, List<ServerPublic>>): Comparable<*> {
        // first() throws NoSuchElementException if the group's list is empty.
        val pg = it.second.first()
        return groupRegionRank(pg)
    }
}
