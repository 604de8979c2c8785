/*
 * Represents Markdown content as a closed set of block kinds, so a when over them must cover each
 * one; Header keeps its level and NumberedItem keeps its number as text.
 */
package com.dornelio.tgproxy.ui

internal sealed interface MarkdownBlock {
    data class Header(val level: Int, val text: String) : MarkdownBlock
    data class Paragraph(val text: String) : MarkdownBlock
    data class ListItem(val text: String) : MarkdownBlock
    data class NumberedItem(val number: String, val text: String) : MarkdownBlock
    data class Quote(val text: String) : MarkdownBlock
    data class Code(val content: String) : MarkdownBlock
    data class Table(val rows: List<String>) : MarkdownBlock
    data object EmptyLine : MarkdownBlock
    data object Divider : MarkdownBlock
}
