package net.garvavik.android.ui

import net.garvavik.android.data.ServerPublic

// Lazy-list key for a pinned server entry.
object PinnedServerKey : (ServerPublic) -> Any {
    /**
     * The "p" prefix keeps pinned entries from colliding with other keys in the same lazy list.
     */
    override fun invoke(server: ServerPublic): Any = "p" + server.id
}

// Lazy-list key for a VIP server entry: a pinned VIP server is listed twice, "p" and "v".
internal object VipServerKey : (ServerPublic) -> String {
    /**
     * The "v" prefix keeps these lazy-list keys apart from any other keys in the same list.
     */
    override fun invoke(s: ServerPublic): String = "v" + s.id
}
