/*
 * Groups a link's title, category and description as plain strings.
 */
package com.dornelio.tgproxy.ui

data class LinkDetails(
    val title: String,
    val category: String,
    val description: String,
)
