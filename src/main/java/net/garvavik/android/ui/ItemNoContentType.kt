/*
 * Content-type selector that ignores its argument and always returns null.
 */
package net.garvavik.android.ui

internal val ItemNoContentType: (Any?) -> Nothing? = { null }
