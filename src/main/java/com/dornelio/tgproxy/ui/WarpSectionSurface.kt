/*
 * Wraps the WARP uplink settings content in a full-width, transparent surface with a 1 dp rounded
 * border. It holds the strategy state, haptics, config, application, restart callback and custom
 * INI text, and forwards each of them unchanged to `SettingsUplinkWarpSectionContent`. Both
 * `MutableState` holders are handed over as holders, not as their current values, so the inner
 * content works on the same state the caller owns.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AwgObfuscationStrategy
import com.dornelio.tgproxy.core.ProxyConfig
import com.dornelio.tgproxy.ui.theme.amoledBorder

internal class WarpSectionSurface(
    private val activeAwgStrategy: MutableState<AwgObfuscationStrategy>,
    private val haptic: HapticFeedback,
    private val config: ProxyConfig,
    private val app: DornelioApplication,
    private val onRestartProxy: () -> Unit,
    private val customAwgIniText: MutableState<String>,
) {

    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // The same 10 dp shape controls both the border outline and the surface's content
        // clipping, so the two corners always match.
        val warpShape = RoundedCornerShape(10.dp)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = warpShape,
            color = Color.Transparent,
            border = BorderStroke(1.dp, amoledBorder)
        ) {
            // A new content object is built on each recomposition, and the trailing `()` invokes
            // it to emit its UI; without that call only the object would be created and nothing
            // would appear.
            SettingsUplinkWarpSectionContent(
                activeAwgStrategy = activeAwgStrategy,
                haptic = haptic,
                config = config,
                app = app,
                onRestartProxy = onRestartProxy,
                customAwgIniText = customAwgIniText
            )()
        }
    }
}
