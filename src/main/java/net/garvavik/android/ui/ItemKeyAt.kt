/*
 * Looks up the item at an index and returns that item's key.
 */
package net.garvavik.android.ui

internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
