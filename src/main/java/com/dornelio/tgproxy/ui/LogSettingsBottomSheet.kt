/*
 * Builds the logging settings bottom sheet, with a master logging switch, a detail section and a
 * reset row, using Jetpack Compose. Each setting comes from a PreferencesManager flow that is
 * collected as Compose state, so a change to a preference redraws the sheet. The detail section is
 * composed only while logging is on, and it receives the preference states, the local tag UI state
 * and a tag list. That list is built from AppLogger's known tags, sorted, then filtered by the
 * search text. LogOptionRow lays out a title, an optional description and a switch in one row.
 */
package com.dornelio.tgproxy.ui

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.fadingEdges
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The internal shapes can be reused by other files in this module, while RowCardShape is used only
 * here, for the reset row.
 */
internal val SectionCardShape = RoundedCornerShape(16.dp)
private val RowCardShape = RoundedCornerShape(12.dp)
internal val TagBadgeShape = RoundedCornerShape(4.dp)
internal val SearchFieldShape = RoundedCornerShape(10.dp)

@Composable
fun LogSettingsBottomSheet(
    onDismissRequest: () -> Unit,
    prefsManager: PreferencesManager = DornelioApplication.instance.prefsManager
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val sheetScrollState = rememberScrollState()

    val activeColor = activeGreenLed

    // Only this flag is unwrapped with `by`, because the sheet itself branches on it. The other
    // flags are kept as State objects and passed down, so their values are read where they are
    // used.
    val isLogsEnabled by prefsManager.isLogsEnabledFlow.collectAsState()
    val isLogcatReaderAllowed = prefsManager.isLogcatReaderAllowedFlow.collectAsState()
    val isDebugEnabled = prefsManager.isLogLevelDebugFlow.collectAsState()
    val isInfoEnabled = prefsManager.isLogLevelInfoFlow.collectAsState()
    val isWarnEnabled = prefsManager.isLogLevelWarnFlow.collectAsState()
    val isErrorEnabled = prefsManager.isLogLevelErrorFlow.collectAsState()
    val disabledCategories = prefsManager.disabledLogCategoriesFlow.collectAsState()
    val disabledTags = prefsManager.disabledLogTagsFlow.collectAsState()

    // These use remember, not rememberSaveable, so the expanded flag and the search text reset
    // when the sheet leaves composition or the configuration changes.
    val isTagsExpanded = remember { mutableStateOf(false) }
    val tagSearchQuery = remember { mutableStateOf("") }

    // Re-read the known tags whenever the tag filter or the logging switch changes
    val allKnownTags = remember(disabledTags.value, isLogsEnabled) {
        // sorted() uses plain String order, which is case-sensitive, so "Zeta" comes before
        // "alpha".
        AppLogger.getAllKnownTags().sorted()
    }

    // The filter is recomputed only when the tag list or the query changes. For example, a query
    // of "  net " trims to "net" and, ignoring case, matches both "Network" and "subnet". A blank
    // query returns the full list as it is.
    val filteredTags = remember(allKnownTags, tagSearchQuery.value) {
        val query = tagSearchQuery.value.trim()
        if (query.isEmpty()) allKnownTags
        else allKnownTags.filter { it.contains(query, ignoreCase = true) }
    }

    DornelioModalBottomSheet(onDismissRequest = onDismissRequest) {
        DornelioBottomSheetHeader(
            title = stringResource(R.string.logs_settings_sheet_title),
            subtitle = stringResource(R.string.logs_settings_sheet_subtitle),
            onClose = onDismissRequest
        )

        // The padding comes after verticalScroll, so it sits inside the scrolled content and
        // scrolls along with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fadingEdges(top = 12.dp, bottom = 24.dp)
                .verticalScroll(sheetScrollState)
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = SectionCardShape,
                color = Color.White.copy(alpha = 0.02f),
                border = BorderStroke(
                    1.dp,
                    if (isLogsEnabled) activeColor.copy(alpha = 0.45f) else amoledBorder
                )
            ) {
                // The toggle gets its own State from the same flow, rather than the unwrapped
                // Boolean held above.
                LogsSettingsMasterToggle(activeColor, prefsManager.isLogsEnabledFlow.collectAsState(), context, prefsManager)
            }

            // Each exit animation runs shorter than its enter animation, and in both cases the
            // fade finishes before the size change does (160 ms against 180 ms on exit).
            AnimatedVisibility(
                visible = isLogsEnabled,
                enter = expandVertically(animationSpec = tween(220)) +
                    fadeIn(animationSpec = tween(200)),
                exit = shrinkVertically(animationSpec = tween(180)) +
                    fadeOut(animationSpec = tween(160))
            ) {
                // The content object is built from the shared states and its invoke() runs inside
                // the AnimatedVisibility scope, so it is composed only while the section is
                // visible.
                with(LogSettingsBottomSheetContent(
                    activeProtoColor = activeColor,
                    isLogcatReaderAllowed = isLogcatReaderAllowed,
                    isDebugEnabled = isDebugEnabled,
                    isInfoEnabled = isInfoEnabled,
                    isWarnEnabled = isWarnEnabled,
                    isErrorEnabled = isErrorEnabled,
                    disabledCategories = disabledCategories,
                    isTagsExpanded = isTagsExpanded,
                    tagSearchQuery = tagSearchQuery,
                    filteredTags = filteredTags,
                    disabledTags = disabledTags,
                    prefsManager = prefsManager,
                    context = context,
                    keyboardController = keyboardController
                )) { invoke() }
            }

            // The reset row sits outside AnimatedVisibility, so it stays available even while
            // logging is off.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .springPress({
                        // The steps run in order: haptic feedback first, then the reset, then a
                        // short toast confirming it.
                        HapticHelper.performTapClick(context)
                        prefsManager.resetLogSettings()
                        Toast.makeText(
                            context,
                            context.getString(R.string.logs_settings_reset_done),
                            Toast.LENGTH_SHORT
                        ).show()
                    }),
                shape = RowCardShape,
                color = Color.Transparent,
                border = BorderStroke(1.dp, amoledBorder)
            ) {
                Text(
                    text = stringResource(R.string.logs_settings_reset_button),
                    color = textMuted,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                )
            }

            // Together with the column's 14 dp spacing, this leaves 24 dp below the reset row
            // before the 6 dp bottom padding.
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

/**
 * Draws one option row. The title keeps to a single ellipsized line, the description shows up to
 * two lines, and the switch sits at the trailing edge.
 */
@Composable
internal fun LogOptionRow(
    title: String,
    description: String?,
    checked: Boolean,
    color: Color,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            Text(
                text = title,
                color = textWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null, empty or whitespace-only description is skipped. The null check also
            // smart-casts description to String for the Text below.
            if (!description.isNullOrBlank()) {
                Text(
                    text = description,
                    color = textMuted,
                    fontSize = 10.5.sp,
                    lineHeight = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Only the switch reacts to input, because the row itself has no click handler.
        InertialSpringSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            accentColor = color
        )
    }
}
