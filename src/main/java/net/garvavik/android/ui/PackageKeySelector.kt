package net.garvavik.android.ui

/**
 * Keys list items by package name, so duplicate package names would collide.
 */
private val PackageKeySelector: (AppEntry) -> Any = { it.pkg }
