/*
 * Holds a list of text lines under a heading that may be null.
 */
package com.dornelio.tgproxy.ui

data class InfoSection(
    val heading: String?,
    val lines: List<String>,
)
