/*
 * Key selector that uses each AppEntry's pkg value as its key.
 */
package net.garvavik.android.ui

internal val PackageKeySelector: (AppEntry) -> Any = { it.pkg }
