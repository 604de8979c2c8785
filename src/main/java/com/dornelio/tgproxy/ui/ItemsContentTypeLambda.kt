/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package com.dornelio.tgproxy.ui

class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
