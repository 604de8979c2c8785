/*
 * Renders a settings panel with one switch per log category, driven by a set of disabled category
 * keys that the caller supplies. The class keeps no state of its own. Each row's checked value is
 * recomputed from disabledCategories on recomposition, and a toggle only forwards the new value to
 * PreferencesManager, so a row flips only when that State changes.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.LogCategory
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Only the rows use activeProtoColor, and context is used only for the haptic click.
 */
internal class LogCategoriesContent(
    private val activeProtoColor: Color,
    private val disabledCategories: State<Set<String>>,
    private val context: Context,
    private val prefsManager: PreferencesManager
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.logs_settings_categories_title),
                color = textWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // Rows appear in the declaration order of LogCategory.entries. Their text comes from
            // the enum's default fields rather than from string resources, unlike the heading
            // above.
            for (category in LogCategory.entries) {
                // A category is active unless it is in the disabled set
                val checked = !disabledCategories.value.contains(category.key)
                // The callback receives the requested state as it. The haptic click runs first,
                // then that state is stored under this category's key.
                LogOptionRow(
                    title = category.defaultTitle,
                    description = category.defaultDescription,
                    checked = checked,
                    color = activeProtoColor,
                    onCheckedChange = {
                        com.dornelio.tgproxy.ui.HapticHelper.performTapClick(context)
                        prefsManager.setLogCategoryEnabled(category.key, it)
                    }
                )
            }
        }
    }
}
