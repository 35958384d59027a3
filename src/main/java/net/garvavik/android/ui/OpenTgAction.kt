package net.garvavik.android.ui

// Wraps openTg in a click callback.
internal fun OpenTgAction(openTg: () -> Unit): () -> Unit = { openTg() }
