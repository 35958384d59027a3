package net.garvavik.android.ui

import net.garvavik.android.data.ServerPublic

internal object ServerKey : (ServerPublic) -> String {
    /**
     * The "v" prefix keeps these lazy-list keys apart from any other keys in the same list.
     */
    override fun invoke(s: ServerPublic): String = "v" + s.id
}
