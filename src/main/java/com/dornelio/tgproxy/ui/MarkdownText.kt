/*
 * Turns a model's markdown-like answer into Compose UI in two passes. parseMarkdownBlocks
 * classifies each line as a MarkdownBlock: a code fence, table, header, bullet or numbered item,
 * quote, divider, blank line or paragraph. MarkdownText then draws each block, sending its text
 * through inlineMarkdown for bold, italic and inline code spans. Only code fences and tables
 * gather several lines; every other block is one line. Parsing depends only on the text, so each
 * new version of the text is parsed again in full.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One to six # characters, then whitespace. "####### x" and "#x" both fall through to paragraphs.
 */
private val HEADER_REGEX = Regex("^(#{1,6})\\s+(.*)$")
/**
 * Digits, then "." or ")", then whitespace. For example, "2) foo" gives number "2" and text "foo".
 */
private val NUMBERED_REGEX = Regex("^(\\d+)[.)]\\s+(.*)$")
/**
 * The whole trimmed line must be three or more of one character. "- - -" has spaces in it, so it
 * does not match.
 */
private val DIVIDER_REGEX = Regex("^(-{3,}|\\*{3,}|_{3,}|━{3,}|─{3,})$")
/**
 * Matches rows such as "|---|:--:|" made only of spaces, colons, pipes and dashes. A row of only
 * pipes and spaces also matches, so it is dropped as well.
 */
private val TABLE_SEPARATOR_REGEX = Regex("^\\|?[\\s:|-]+\\|?$")
/**
 * At each position, bold is tried before italic, so "**a**" becomes one bold span. The lazy groups
 * split "*a* and *b*" into two italic spans. Inline code cannot contain a backtick.
 */
private val INLINE_REGEX = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\*(.+?)\\*")

/**
 * Splits a model answer into MarkdownBlock items line by line. A code fence left open (as happens
 * while a reply is still streaming) keeps everything after it as code.
 */
internal fun parseMarkdownBlocks(text: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    // Only CRLF is normalised. A lone "\r" stays inside a line until trimEnd removes it at a
    // line's end.
    val lines = text.replace("\r\n", "\n").split("\n")
    var i = 0
    while (i < lines.size) {
        // Matching uses the fully trimmed text, so leading indentation is lost for every block
        // except code.
        val line = lines[i].trimEnd()
        val trimmed = line.trim()
        when {
            // The opening fence line is dropped, along with any language name written after the
            // backticks.
            trimmed.startsWith("```") -> {
                val code = StringBuilder()
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) {
                    if (code.isNotEmpty()) code.append('\n')
                    code.append(lines[i])
                    i++
                }
                // The i++ at the bottom of the loop skips the closing fence. Without a closing
                // fence, i already equals lines.size, and the loop ends.
                blocks.add(MarkdownBlock.Code(code.toString()))
            }
            // Each blank line yields its own EmptyLine, so two blank lines draw two spacers.
            trimmed.isEmpty() -> blocks.add(MarkdownBlock.EmptyLine)
            DIVIDER_REGEX.matches(trimmed) -> blocks.add(MarkdownBlock.Divider)
            HEADER_REGEX.matches(trimmed) -> {
                // find returns the same whole-line match that matches just confirmed, so the !!
                // holds here.
                val m = HEADER_REGEX.find(trimmed)!!
                blocks.add(MarkdownBlock.Header(m.groupValues[1].length, m.groupValues[2]))
            }
            // Each marker plus its space is two characters, so substring(2) leaves only the item
            // text.
            trimmed.startsWith("- ") || trimmed.startsWith("* ") || trimmed.startsWith("• ") ->
                blocks.add(MarkdownBlock.ListItem(trimmed.substring(2)))
            NUMBERED_REGEX.matches(trimmed) -> {
                val m = NUMBERED_REGEX.find(trimmed)!!
                blocks.add(MarkdownBlock.NumberedItem(m.groupValues[1], m.groupValues[2]))
            }
            // Only one ">" is removed, so ">> x" becomes a quote reading "> x".
            trimmed.startsWith(">") -> blocks.add(MarkdownBlock.Quote(trimmed.removePrefix(">").trim()))
            // Consumes every following line that starts with a pipe. The continue then skips the
            // i++ below, because i already points at the first line after the table.
            trimmed.startsWith("|") -> {
                val rows = mutableListOf<String>()
                while (i < lines.size && lines[i].trim().startsWith("|")) {
                    val row = lines[i].trim()
                    // Rows are kept raw, pipes included. Only separator rows are left out.
                    if (!TABLE_SEPARATOR_REGEX.matches(row)) rows.add(row)
                    i++
                }
                blocks.add(MarkdownBlock.Table(rows))
                continue
            }
            else -> blocks.add(MarkdownBlock.Paragraph(trimmed))
        }
        i++
    }
    return blocks
}

/**
 * Bold (**x**), italic (*x*) and inline code (`x`) inside one block of text.
 */
private fun inlineMarkdown(text: String, codeBackground: Color): AnnotatedString = buildAnnotatedString {
    // Index of the first character after the previous match. Text between matches is appended
    // unstyled.
    var last = 0
    for (m in INLINE_REGEX.findAll(text)) {
        append(text.substring(last, m.range.first))
        when {
            m.groups[1] != null -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[1]) }
            m.groups[2] != null -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBackground)) {
                append(m.groupValues[2])
            }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(m.groupValues[3]) }
        }
        // range.last is inclusive, hence the +1.
        last = m.range.last + 1
    }
    // Appends the tail after the last match, or the whole text when nothing matched.
    append(text.substring(last))
}

/**
 * Draws a model answer as markdown blocks. The blocks are parsed again only when the text changes.
 */
@Composable
internal fun MarkdownText(text: String, color: Color, modifier: Modifier = Modifier) {
    val blocks = remember(text) { parseMarkdownBlocks(text) }
    // The same 60% surfaceVariant backs both inline code spans and code blocks.
    val codeBackground = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    val style = MaterialTheme.typography.bodyMedium
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Header size is 20 minus 1.5 per level, floored at 13sp. Level 1 gives 18.5sp, level 4
        // gives 14sp, and levels 5 and 6 both give 13sp.
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Header -> Text(
                    inlineMarkdown(block.text, codeBackground),
                    color = color,
                    fontWeight = FontWeight.Bold,
                    fontSize = (20 - block.level * 1.5f).coerceAtLeast(13f).sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
                is MarkdownBlock.Paragraph -> Text(inlineMarkdown(block.text, codeBackground), color = color, style = style)
                is MarkdownBlock.ListItem -> Row {
                    // The same bullet is drawn whether the line used "-", "*" or "•".
                    Text("•", color = color, style = style)
                    Spacer(Modifier.width(6.dp))
                    Text(inlineMarkdown(block.text, codeBackground), color = color, style = style)
                }
                is MarkdownBlock.NumberedItem -> Row {
                    // The number is shown as written, not renumbered, so "3)" appears as "3.".
                    Text("${block.number}.", color = color, style = style)
                    Spacer(Modifier.width(6.dp))
                    Text(inlineMarkdown(block.text, codeBackground), color = color, style = style)
                }
                is MarkdownBlock.Quote -> Text(
                    inlineMarkdown(block.text, codeBackground),
                    color = color.copy(alpha = 0.75f),
                    fontStyle = FontStyle.Italic,
                    style = style,
                    modifier = Modifier.padding(start = 10.dp)
                )
                is MarkdownBlock.Code -> Text(
                    block.content,
                    color = color,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(codeBackground, RoundedCornerShape(6.dp))
                        .horizontalScroll(rememberScrollState())
                        .padding(8.dp)
                )
                is MarkdownBlock.Table -> Column(
                    modifier = Modifier
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(6.dp))
                        .horizontalScroll(rememberScrollState())
                        .padding(6.dp)
                ) {
                    // Each row is drawn raw in monospace with its pipes, so columns line up only
                    // as far as the source text is padded. The box scrolls sideways for wide rows.
                    block.rows.forEach { row ->
                        Text(row, color = color, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    }
                }
                // This 6dp spacer adds to the column's 2dp spacing between blocks.
                MarkdownBlock.EmptyLine -> Spacer(Modifier.height(6.dp))
                MarkdownBlock.Divider -> HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
            }
        }
    }
}
