package com.dornelio.tgproxy.ui

// Maps a list position to the content type of the item at that position.
internal class AiQuickModelContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType is called.
     */
    override operator fun invoke(index: Int): Any? =
        contentType(items[index])
}
