package net.garvavik.android.net

import org.json.JSONObject

// Returns null when the key is missing or holds JSON null.
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else getString(key)
