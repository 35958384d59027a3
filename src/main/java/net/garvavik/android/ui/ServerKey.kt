package net.garvavik.android.ui

import net.garvavik.android.data.ServerPublic

// Lazy-list key for a pinned server entry.
object ServerKey : (ServerPublic) -> Any {
    /**
     * The "p" prefix keeps pinned entries from colliding with other keys in the same lazy list.
     */
    override fun invoke(server: ServerPublic): Any = "p" + server.id
}
