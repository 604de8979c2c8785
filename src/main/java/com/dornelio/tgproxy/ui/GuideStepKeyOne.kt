/*
 * Looks up the item at each index and passes both to the key function.
 */
package com.dornelio.tgproxy.ui

class GuideStepKeyOne(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(index, items[index])
}
