/*
 * Builds the body of the log settings bottom sheet as a column of four cards: the logcat reader,
 * log levels, categories and an expandable tags list. The class holds the states and dependencies
 * it is given and passes them down to each section, along with the context and preferences
 * manager. It writes only isTagsExpanded itself, flipping it on each header tap after a haptic
 * click. invoke is an extension on AnimatedVisibilityScope, so it can only be called where that
 * scope is the receiver.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder

// See LogSettingsBottomSheet.kt

/**
 * Внутренний контент нижней панели LogSettingsBottomSheet.
 */
internal class LogSettingsBottomSheetContent(
    private val activeProtoColor: Color,
    private val isLogcatReaderAllowed: State<Boolean>,
    private val context: Context,
    private val prefsManager: PreferencesManager,
    private val isDebugEnabled: State<Boolean>,
    private val isInfoEnabled: State<Boolean>,
    private val isWarnEnabled: State<Boolean>,
    private val isErrorEnabled: State<Boolean>,
    private val disabledCategories: State<Set<String>>,
    private val isTagsExpanded: MutableState<Boolean>,
    private val keyboardController: SoftwareKeyboardController?,
    private val filteredTags: List<String>,
    private val tagSearchQuery: MutableState<String>,
    private val disabledTags: State<Set<String>>
) {

    /**
     * Because of the AnimatedVisibilityScope receiver, callers write this.invoke() or a bare
     * invoke call from inside an AnimatedVisibility content lambda.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // The 14.dp spacing separates the four cards; each card fills the sheet width itself.
        Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The three plain Surface cards share this shape; the tags card draws its own frame
        // through DornelioExpandableCard.
        val sectionShape = SectionCardShape
        
        // --- 0. Logcat Reader section ---
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = sectionShape,
            color = Color.White.copy(alpha = 0.02f),
            border = androidx.compose.foundation.BorderStroke(1.dp, amoledBorder)
        ) {
            // The State holders are passed rather than their values, so the section reads the
            // current value when it composes.
            LogSettingsLogcatSection(activeProtoColor, isLogcatReaderAllowed, context, prefsManager)
        }

        // --- 1. Levels section ---
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = sectionShape,
            color = Color.White.copy(alpha = 0.02f),
            border = androidx.compose.foundation.BorderStroke(1.dp, amoledBorder)
        ) {
            // The arguments are positional, with context and prefsManager placed between the level
            // states, so they must follow the constructor order of LogLevelsContent.
            LogLevelsContent(
                activeProtoColor,
                isDebugEnabled,
                context,
                prefsManager,
                isInfoEnabled,
                isWarnEnabled,
                isErrorEnabled
            ).Content()
        }
        
        // --- 2. Categories section ---
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = sectionShape,
            color = Color.White.copy(alpha = 0.02f),
            border = androidx.compose.foundation.BorderStroke(1.dp, amoledBorder)
        ) {
            // As with levels, a new content object is built on each composition and its Content()
            // is called right away.
            LogCategoriesContent(activeProtoColor, disabledCategories, context, prefsManager).Content()
        }
        
        // --- 3. Tags section (expandable) ---
        DornelioExpandableCard(
            isExpanded = isTagsExpanded.value,
            onToggle = { HapticHelper.performTapClick(context); isTagsExpanded.value = !isTagsExpanded.value },
            header = {
                LogSettingsTagsHeader(isTagsExpanded)
            },
            content = {
                LogSettingsTagsList(
                    keyboardController,
                    activeProtoColor,
                    filteredTags,
                    tagSearchQuery,
                    disabledTags,
                    context,
                    prefsManager
                )
            }
        )
    }
    }

}
