/*
 * Turns a per-server content-type function into a lookup by position in a fixed server list.
 */
package net.garvavik.android.ui

import net.garvavik.android.data.ServerPublic

class ExhaustedVipItemContentType(
    private val contentType: (ServerPublic) -> Any?,
    private val items: List<ServerPublic>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
