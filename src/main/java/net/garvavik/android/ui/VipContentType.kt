/*
 * Content-type function that maps any item, including null, to null.
 */
package net.garvavik.android.ui

object VipContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
