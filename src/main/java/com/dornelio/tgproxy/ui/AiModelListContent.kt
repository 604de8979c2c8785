/*
 * Renders a bordered list of Gemini model entries and lets the user pick one by tapping a row. The
 * owner passes in shared MutableState holders. The class only reads the model list and the loading
 * flag. On a tap it writes the chosen id into the manual text state, calls the selection callback
 * and closes the dropdown. Because the holders are read during composition, any change the owner
 * makes to them recomposes the list, while the highlighted entry always follows the selectedModel
 * string this instance was built with.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.ai.GeminiModelInfo

/**
 * State holders are owned by the caller and shared with it, so writes made here are seen by
 * whatever else reads the same holders.
 */
internal class AiModelListContent(
    private val selectedModel: String,
    private val onModelSelected: (String) -> Unit,
    private val availableModels: MutableState<List<GeminiModelInfo>>,
    private val isLoadingModels: MutableState<Boolean>,
    private val manualModelText: MutableState<String>,
    private val isCatalogDropdownOpen: MutableState<Boolean>
) {
    /**
     * Called like a function from composable code; the outer Column with its bordered, padded
     * frame is drawn in every case, empty or not.
     */
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        Column(
                    modifier =
                            Modifier.fillMaxWidth()
                                    .padding(top = 4.dp)
                                    .border(
                                            1.dp,
                                            MaterialTheme.colorScheme.outlineVariant.copy(
                                                    alpha = 0.4f
                                            ),
                                            RoundedCornerShape(8.dp)
                                    )
                                    .padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
            ) {
                // An empty list shows one hint instead of rows: while isLoadingModels is true it
                // shows the loading text, otherwise it asks the user to refresh the catalog.
                if (availableModels.value.isEmpty()) {
                    Text(
                            text =
                                    if (isLoadingModels.value) "Загрузка списка моделей..."
                                    else "Нажмите 'Обновить каталог' для получения моделей с вашего аккаунта",
                            modifier = Modifier.padding(8.dp),
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // One row per entry in list order; rows are compared to selectedModel by id,
                    // so duplicate ids would each be highlighted.
                    availableModels.value.forEach { modelInfo ->
                        val isCur = modelInfo.id == selectedModel
                        Row(
                                modifier =
                                        Modifier.fillMaxWidth()
                                                .clickable {
                                                    // Copies the id into the manual text first so the
                                                    // text field matches the new choice, then reports
                                                    // it, then closes the dropdown, all within the same
                                                    // click.
                                                    manualModelText.value = modelInfo.id
                                                    onModelSelected(modelInfo.id)
                                                    isCatalogDropdownOpen.value = false
                                                }
                                                .padding(horizontal = 10.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                        ) {
                            // weight(1f) gives the name column all width left over after the
                            // marker, keeping the marker at the row's right edge.
                            Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                            ) {
                                // The id is always shown, in monospace, drawn bold in the primary
                                // colour when it equals selectedModel.
                                Text(
                                        text = modelInfo.id,
                                        color =
                                                if (isCur) MaterialTheme.colorScheme.primary
                                                else MaterialTheme.colorScheme.onSurface,
                                        fontWeight =
                                                if (isCur) FontWeight.Bold else FontWeight.Normal,
                                        fontFamily = FontFamily.Monospace,
                                        style = MaterialTheme.typography.bodySmall
                                )
                                // The second line appears only when displayName adds something: a
                                // blank name, or one identical to the id, is skipped. For example,
                                // an id equal to its display name yields a single line.
                                if (!modelInfo.displayName.isBlank() &&
                                                modelInfo.displayName != modelInfo.id
                                ) {
                                    Text(
                                            text = modelInfo.displayName,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 11.sp,
                                            style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                            // Only the entry matching selectedModel gets the "Selected" marker
                            // text.
                            if (isCur) {
                                Text(
                                        text = "Выбрано",
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
            }
    }
}
