package net.garvavik.android.ui

/**
 * Every item gets the same null content type.
 */
private val ItemNoContentType: (Any?) -> Nothing? = { null }
