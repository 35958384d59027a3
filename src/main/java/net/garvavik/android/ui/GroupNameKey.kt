/*
 * Sort key for a named server group: the group's name string itself.
 */
package net.garvavik.android.ui

import net.garvavik.android.data.ServerPublic

internal object GroupNameKey : (Pair<String, List<ServerPublic>>) -> Comparable<*> {
    override fun invoke(it: Pair<String, List<ServerPublic>>): Comparable<*> = it.first
}
