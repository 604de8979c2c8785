/*
 * Builds the parallax block of the wallpaper settings card: a rounded, bordered column with a
 * header row holding a title, a description and a spring switch, and below it a region that shows
 * only while parallax is on. The switch reads the on/off flag from the passed State and saves
 * changes through PreferencesManager after a haptic tick. The slider state, preferences and
 * haptics are passed on to the nested content call inside the animated region.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * As an extension on AnimatedVisibilityScope, this can only be called from inside an
 * AnimatedVisibility content block. The nested region below supplies its own scope.
 */
@Composable
internal fun AnimatedVisibilityScope.SettingsWallpaperCardContent(
    accentColor: Color,
    parallaxEnabled: State<Boolean>,
    haptic: HapticFeedback,
    prefs: PreferencesManager,
    sliderParallaxDepth: MutableFloatState
) {
    // Clip and border share the same 12 dp rounded shape, so the outline follows the clipped
    // corners. The 10 dp spacing separates the header row from the expanding region.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Transparent)
            .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column all the width the switch does not need, which keeps
            // the switch against the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.settings_customization_wallpaper_parallax_depth),
                    color = textWhite,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = stringResource(R.string.settings_customization_wallpaper_parallax_depth_desc),
                    color = textMuted,
                    fontSize = 10.5.sp
                )
            }
            // The checked value comes only from parallaxEnabled and is never set here. So the
            // switch flips on screen only once that state reflects the saved preference, not at
            // the tap itself.
            InertialSpringSwitch(
                checked = parallaxEnabled.value,
                onCheckedChange = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    prefs.setWallpaperParallaxEnabled(it)
                },
                accentColor = accentColor
            )
        }

        // The region expands and fades in when parallax turns on, and shrinks and fades out when
        // it turns off. The card height animates instead of jumping.
        AnimatedVisibility(
            visible = parallaxEnabled.value,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // This passes the slider state, prefs and haptic, but not parallaxEnabled. The
            // returned value is then invoked with this AnimatedVisibility scope as its argument.
            SettingsWallpaperCardContent(
                accentColor = accentColor,
                sliderParallaxDepth = sliderParallaxDepth,
                prefs = prefs,
                haptic = haptic
            )(this)
        }

    }
}
