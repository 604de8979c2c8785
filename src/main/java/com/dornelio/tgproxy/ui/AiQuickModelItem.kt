/*
 * Renders one row of a lazy model-picker list from an (id, name, description) triple chosen by
 * index. The row is highlighted when its id matches the selected model, and it shows a display
 * name, the raw id in monospace and at most one secondary line. A click goes to a handler built
 * from the selection callback, this row's id, the preferences manager and the dismiss callback.
 * Content must be called from lazy-list item content, with an index inside the items list.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.ai.AiModelFormatter
import com.dornelio.tgproxy.service.PreferencesManager

/**
 * Each triple is read in the order id, name, description.
 */
class AiQuickModelItem(
    private val items: List<Triple<String, String, String>>,
    private val selectedModel: String,
    private val onModelSelected: (String) -> Unit,
    private val prefs: PreferencesManager,
    private val onDismiss: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws here, so the caller's item count must match items.size.
        val (id, name, desc) = items[index]
        // Plain string equality, so every row whose id equals selectedModel is marked.
        val isCur = id == selectedModel
        val modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = AiQuickModelSelectAction(onModelSelected, id, prefs, onDismiss))
            .padding(horizontal = 8.dp, vertical = 7.dp)
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f)
            ) {
                val shortName = AiModelFormatter.formatShortName(id)
                // Fall back to the raw id when no short name can be derived
                val shortNameOrId = if (shortName.isNotBlank()) shortName else id
                Text(
                    shortNameOrId,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isCur) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (isCur) FontWeight.Bold else FontWeight.Normal
                )
                Text(
                    id,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp
                )
                // A non-blank description always takes this line. The name shows only when it adds
                // something: not blank, not the id, and not the derived short name.
                if (desc.isNotBlank()) {
                    Text(
                        desc,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                } else if (name.isNotBlank() && name != id && name != shortName) {
                    Text(
                        name,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
            }
            // Only the current row gets the trailing marker label.
            if (isCur) {
                Text(
                    "Выбрано",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
