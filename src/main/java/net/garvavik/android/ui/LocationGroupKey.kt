package net.garvavik.android.ui

import net.garvavik.android.data.ServerPublic

// Lazy-list key for a location group.
object LocationGroupKey : (Pair<String, List<ServerPublic>>) -> Any {
    /**
     * The "lg_" prefix keeps location keys apart from server keys; location "de" becomes "lg_de".
     */
    override fun invoke(group: Pair<String, List<ServerPublic>>): Any = "lg_" + group.first.toString()
}
