package net.garvavik.android.ui

object DefaultContentType3 : (Any?) -> Nothing? {
    /**
     * Every item shares the null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
