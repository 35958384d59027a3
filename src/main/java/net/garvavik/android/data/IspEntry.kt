/*
 * Immutable value pairing an ISP id with two name strings, fa and en.
 */
package net.garvavik.android.data

data class IspEntry(val id: String, val fa: String, val en: String)
