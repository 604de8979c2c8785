package com.dornelio.tgproxy.ui

class GuideStepTypeOne(private val items: List<Any?>) : (Int) -> Any? {
    // Every item uses the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexed only so a bad index throws, as the key lookup does.
        items[index]
        return null
    }
}
