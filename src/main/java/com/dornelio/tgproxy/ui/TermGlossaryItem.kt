/*
 * A glossary term, its definition and keywords, compared by value.
 */
package com.dornelio.tgproxy.ui

data class TermGlossaryItem(
    val term: String,
    val definition: String,
    val keywords: List<String>
)
