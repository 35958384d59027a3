/*
 * Holds one server's public details; only id, name, country and flag must be given, the rest take
 * defaults.
 */
package net.garvavik.android.data

data class ServerPublic(
    val id: Int,
    val name: String,
    val country: String?,
    val flag: String?,
    val host: String? = null,
    val port: Int? = null,
    val online: Int = 0,
    val load: Int = 20,
    val tier: String = "standard",
    val isps: List<String> = emptyList(),
    val health: String = "unknown",
)
