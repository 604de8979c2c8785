/*
 * Renders the body of a confirmation dialog for importing a worker domain: an accent badge, a
 * title, the cleaned domain, an optional unreachable warning, an import button, a cancel button
 * and a top close button. The class holds shared MutableState handles (editName,
 * unreachableWarning, isCheckingWorker) and callbacks, and Content reads them during composition
 * so the card recomposes when they change. While isCheckingWorker is true, import, cancel and
 * close all return early. Import builds a final name from editName, the normalized suggestion or a
 * string resource, then launches onImport in the given scope.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.FormNormalizationResult
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.ui.theme.adaptiveContainerWidth
import com.dornelio.tgproxy.ui.theme.springPress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the inputs for one dialog instance; Content must be called from inside a Box, because it
 * is a BoxScope extension and aligns its two children against that Box.
 */
internal class ImportWorkerDialogBackdropContent(
    private val activeAccentColor: Color,
    private val cleanDomain: String,
    private val editName: MutableState<String>,
    private val unreachableWarning: MutableState<String?>,
    private val haptic: HapticFeedback,
    private val onImport: (String, String) -> Unit,
    private val normalized: FormNormalizationResult,
    private val context: Context,
    private val isCheckingWorker: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun BoxScope.Content() {
        // Remembered so the same interaction source survives recompositions; with indication set
        // to null, taps on the card show no ripple.
        val dialogInteractionSource = remember { MutableInteractionSource() }

        // Paddings come after verticalScroll, so they are part of the scrolled content. The top
        // padding adds 60dp to the status bar height (a 24dp bar gives 84dp), keeping the card
        // below the close button, which sits at that height plus 8dp.
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .align(Alignment.Center)
                .adaptiveContainerWidth(440.dp)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .imePadding()
                .padding(
                    top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 60.dp,
                    bottom = 96.dp,
                )
                .padding(horizontal = 24.dp)
                // Consumes taps on the card so they don't reach the backdrop behind it
                .clickable(
                    interactionSource = dialogInteractionSource,
                    indication = null,
                    onClick = {},
                ),
        ) {
            // Accent badge: a filled circle inside a tinted, bordered rounded surface, all derived
            // from activeAccentColor.
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = activeAccentColor.copy(alpha = 0.12f),
                border = BorderStroke(1.dp, activeAccentColor.copy(alpha = 0.35f)),
            ) {
                Box(
                    modifier = Modifier
                        .padding(14.dp)
                        .size(28.dp)
                        .background(activeAccentColor, CircleShape),
                )
            }

            Text(
                text = stringResource(R.string.import_worker_dialog_title),
                color = textWhite,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.3.sp,
                textAlign = TextAlign.Center,
            )

            // Shows the domain exactly as passed in as cleanDomain; this same value is sent to
            // onImport.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color.White.copy(alpha = 0.04f),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
            ) {
                Text(text = cleanDomain, color = textWhite)
            }

            // Drawn only while the state holds a non-null message; setting it back to null removes
            // the box on the next recomposition.
            unreachableWarning.value?.let { warning ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFE53935).copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, Color(0xFFE53935).copy(alpha = 0.35f)),
                ) {
                    Text(text = warning, color = textWhite)
                }
            }

            Spacer(Modifier.height(4.dp))

            // Reading isCheckingWorker here makes the button recompose and dim to 70% alpha while
            // a check is running.
            val checkingBtnColor = if (isCheckingWorker.value) activeAccentColor.copy(alpha = 0.7f) else activeAccentColor
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .springPress({
                        // This handler never sets isCheckingWorker itself, so the guard only
                        // blocks repeat presses once other code has set it to true.
                        if (isCheckingWorker.value) return@springPress
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        // Name fallback: editName "  My Worker " becomes "My Worker"; a blank
                        // value falls back to the normalized suggestedName when it is not blank,
                        // and otherwise to the default name resource.
                        val finalName = editName.value.trim().ifBlank {
                            normalized.domainResult.suggestedName.takeIf { it.isNotBlank() }
                                ?: context.getString(R.string.import_worker_default_name)
                        }
                        // onImport is launched and not awaited, so the press handler returns at
                        // once and the result is not observed here.
                        scope.launch { onImport(cleanDomain, finalName) }
                    }),
                shape = RoundedCornerShape(14.dp),
                color = checkingBtnColor,
            ) {
                Text(
                    text = "",
                    color = textWhite,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.3.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .springPress({
                        // Cancel is also blocked during a check, as is the top close button.
                        if (isCheckingWorker.value) return@springPress
                        // Uses a lighter haptic type than import and close, which both use
                        // LongPress.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onDismiss()
                    }),
                shape = RoundedCornerShape(14.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
            ) {
                Text(
                    text = "",
                    color = textWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }

            // Trailing space at the end of the scroll content, on top of the 96dp bottom padding.
            Spacer(Modifier.height(56.dp))
        }

        // Declared after the Column, so it is drawn above it; it is pinned to the top start of the
        // Box, just under the status bar, and does not scroll with the card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopStart)
                .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 8.dp),
        ) {
            // Follows the same rule as cancel: it is ignored while a check runs, and otherwise
            // gives feedback and dismisses.
            IconButton(onClick = {
                if (isCheckingWorker.value) return@IconButton
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onDismiss()
            }) {
                Text(text = "", color = textWhite, fontSize = 20.sp)
            }
        }
    }
}
