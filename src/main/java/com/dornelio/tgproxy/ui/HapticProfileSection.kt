/*
 * Renders the haptic profile chips in a two-column grid, with a short description below them that
 * appears for every profile except STEALTH. HapticProfileList wraps the current profile in a State
 * and passes it, along with the accent, preferences and context, to a new HapticProfileSection
 * each time it composes. That section's Content then draws inside the caller's
 * AnimatedVisibilityScope. Tapping a chip saves the profile and plays a tap. The highlight follows
 * whatever currentProfile the caller passes on its next recomposition.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberUpdatedState
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.HapticProfile
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Holds the inputs as fields so Content can use them; activeProfile is a State, so reading its
 * value during composition makes that content recompose when it changes.
 */
private class HapticProfileSection(
    private val profiles: List<Pair<HapticProfile, Int>>,
    private val effectiveAccent: Color,
    private val activeProfile: State<HapticProfile>,
    private val prefs: PreferencesManager,
    private val context: Context
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Splits the list into rows of two: five profiles give rows of 2, 2 and 1, and the
                // single last chip, weighted 1f, spans the whole row.
                profiles.chunked(2).forEach { rowProfiles ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        rowProfiles.forEach { (profile, labelRes) ->
                            val isSelected = activeProfile.value == profile
                            // Border and text colors animate between the selected and unselected
                            // values instead of switching at once.
                            val borderColor by animateColorAsState(
                                if (isSelected) effectiveAccent else amoledBorder,
                                label = "haptic_profile_border"
                            )
                            val textColor by animateColorAsState(
                                if (isSelected) textWhite else textMuted,
                                label = "haptic_profile_text"
                            )
                            Surface(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .springPress({
                                        // The preference is written first, and the click is played
                                        // with the tapped profile rather than activeProfile, so
                                        // the feedback matches the new choice before the highlight
                                        // updates.
                                        prefs.hapticProfile = profile
                                        HapticHelper.performTapClick(context, profile)
                                    }),
                                shape = RoundedCornerShape(12.dp),
                                color = if (isSelected) effectiveAccent.copy(alpha = 0.12f) else Color.Transparent,
                                border = BorderStroke(1.dp, borderColor)
                            ) {
                                profileLabelContent(
                                    labelRes = labelRes,
                                    isSelected = isSelected,
                                    textColor = textColor
                                )
                            }
                        }
                    }
                }
            }

            // Enter and exit durations are in milliseconds; exit runs faster than enter.
            AnimatedVisibility(
                visible = activeProfile.value != HapticProfile.STEALTH,
                enter = expandVertically(animationSpec = tween(240)) + fadeIn(animationSpec = tween(220)),
                exit = shrinkVertically(animationSpec = tween(180)) + fadeOut(animationSpec = tween(160))
            ) {
                // The text is one fixed string resource, so it is the same for every profile that
                // is not STEALTH.
                hapticProfileContent(context, activeProfile, effectiveAccent)
            }
        }
    }
}

/** The profile chips of the haptic card; their body is [HapticProfileSection]. */
@Composable
internal fun AnimatedVisibilityScope.HapticProfileList(
    profiles: List<Pair<HapticProfile, Int>>,
    resolvedAccent: Color,
    currentProfile: HapticProfile,
    prefs: PreferencesManager,
    context: Context
) {
    // rememberUpdatedState keeps one State object across recompositions and puts the latest
    // currentProfile into it, so the section reads the newest value.
    val activeProfile = rememberUpdatedState(currentProfile)
    // Content is an extension declared inside the class, so with() supplies the section as its
    // dispatch receiver while the caller's AnimatedVisibilityScope serves as its extension
    // receiver.
    with(HapticProfileSection(profiles, resolvedAccent, activeProfile, prefs, context)) { Content() }
}

@Composable
private fun profileLabelContent(labelRes: Int, isSelected: Boolean, textColor: Color) {
    // The selected label is drawn SemiBold, and the 10dp padding on every side sets the chip's
    // height.
    Text(
        text = stringResource(labelRes),
        color = textColor,
        fontSize = 12.sp,
        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp)
    )
}

/** What the active profile does, under the chips. */
@Composable
private fun hapticProfileContent(context: Context, activeProfile: State<HapticProfile>, effectiveAccent: Color) {
    Text(
        text = stringResource(R.string.settings_customization_haptic_desc),
        color = textMuted,
        fontSize = 11.sp,
    )
}
