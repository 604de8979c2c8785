/*
 * Pairs a name with its spec string, compared by value.
 */
package com.dornelio.tgproxy.ui

private data class TechSpecItem(
    val name: String,
    val spec: String,
)
