/*
 * Maps a list index to a key by applying key to that item.
 */
package com.dornelio.tgproxy.ui

class ItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
