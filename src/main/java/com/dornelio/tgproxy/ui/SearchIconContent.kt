/*
 * Draws the search glyph with a tint that reflects whether the query has any text.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted

@Composable
private fun SearchIconContent(
    activeProtoColor: Color,
    searchQuery: MutableState<String>
) {
    // Reading searchQuery.value during composition subscribes the icon to that state, so the tint
    // changes to the accent on the first typed character and back to muted when the query is
    // cleared.
    val tint = if (searchQuery.value.isNotEmpty()) activeProtoColor else textMuted
    DornelioIcon(R.drawable.ic_search, Modifier.size(17.dp), null, tint)
}
