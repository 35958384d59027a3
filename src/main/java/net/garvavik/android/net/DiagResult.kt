/*
 * A plain value pairing a key with a pass flag and detail text.
 */
package net.garvavik.android.net

data class DiagResult(val key: String, val ok: Boolean, val detail: String)
