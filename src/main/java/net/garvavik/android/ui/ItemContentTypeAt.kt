/*
 * Looks up the item at an index and returns that item's content type.
 */
package net.garvavik.android.ui

internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
