/*
 * Turns a per-server key function into a key lookup by list position.
 */
package net.garvavik.android.ui

import net.garvavik.android.data.ServerPublic

class ExhaustedVipItemKey(
    private val key: (ServerPublic) -> Any,
    private val items: List<ServerPublic>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
