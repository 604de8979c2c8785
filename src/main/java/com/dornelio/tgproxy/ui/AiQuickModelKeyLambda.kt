package com.dornelio.tgproxy.ui

// Maps a list position to the key of the item at that position.
internal class AiQuickModelKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * index must lie within items, or list access throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any =
        key(items[index])
}
