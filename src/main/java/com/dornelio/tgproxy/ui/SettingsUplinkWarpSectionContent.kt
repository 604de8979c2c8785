package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AwgObfuscationStrategy
import com.dornelio.tgproxy.core.NativeProxy
import com.dornelio.tgproxy.core.ProxyConfig
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

class SettingsUplinkWarpSectionContent(
    private val activeAwgStrategy: MutableState<AwgObfuscationStrategy>,
    private val haptic: HapticFeedback,
    private val config: ProxyConfig,
    private val app: DornelioApplication,
    private val onRestartProxy: () -> Unit,
    private val customAwgIniText: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column {
                Text(stringResource(R.string.awg_strategy_title), fontSize = 11.5.sp, color = textWhite, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.awg_strategy_desc), fontSize = 9.5.sp, color = textMuted)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Builds one tile per enum entry, in declaration order. The exhaustive when blocks
                // below have no else branch, which confirms there are exactly four entries, so
                // weight(1f) gives each tile a quarter of the row width after the 6.dp gaps.
                AwgObfuscationStrategy.entries.forEach { strat ->
                    val isSelected = activeAwgStrategy.value == strat
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                // The state is updated first so the highlight changes at once.
                                // awgStrategyName is then set before getAmneziaWgConfig runs, so
                                // the built config sees the new strategy name, and onRestartProxy
                                // comes last, after the native side has the new config. Clicking
                                // the tile that is already selected still runs the whole sequence,
                                // including the restart.
                                activeAwgStrategy.value = strat
                                config.awgStrategyName = strat.name
                                app.saveConfig()
                                val cfg = config.getAmneziaWgConfig(config.effectivePeerEndpoint)
                                NativeProxy.setAwgConfig(cfg)
                                onRestartProxy()
                            },
                        shape = RoundedCornerShape(8.dp),
                        color = if (isSelected) activeGreenLed.copy(alpha = 0.15f) else Color.Transparent,
                        border = BorderStroke(1.dp, if (isSelected) activeGreenLed.copy(alpha = 0.6f) else amoledBorder)
                    ) {
                        Column(modifier = Modifier.padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = stringResource(
                                    when (strat) {
                                        // This when, and the two like it below, has no else
                                        // branch, so adding an enum entry will not compile until
                                        // it is mapped to a label, a tag and a description.
                                        AwgObfuscationStrategy.FAST -> R.string.awg_strategy_fast
                                        AwgObfuscationStrategy.BALANCED -> R.string.awg_strategy_balanced
                                        AwgObfuscationStrategy.DEEP_STEALTH -> R.string.awg_strategy_deep
                                        AwgObfuscationStrategy.CUSTOM -> R.string.awg_strategy_custom
                                    }
                                ),
                                fontSize = 8.sp, fontWeight = FontWeight.ExtraBold,
                                color = textWhite, textAlign = TextAlign.Center
                            )
                            Text(
                                text = stringResource(
                                    when (strat) {
                                        AwgObfuscationStrategy.FAST -> R.string.awg_strategy_fast_tag
                                        AwgObfuscationStrategy.BALANCED -> R.string.awg_strategy_balanced_tag
                                        AwgObfuscationStrategy.DEEP_STEALTH -> R.string.awg_strategy_deep_tag
                                        AwgObfuscationStrategy.CUSTOM -> R.string.awg_strategy_custom_tag
                                    }
                                ),
                                fontSize = 6.5.sp, color = if (isSelected) activeGreenLed else textMuted, textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }

            Text(
                text = stringResource(
                    when (activeAwgStrategy.value) {
                        AwgObfuscationStrategy.FAST -> R.string.awg_strategy_fast_desc
                        AwgObfuscationStrategy.BALANCED -> R.string.awg_strategy_balanced_desc
                        AwgObfuscationStrategy.DEEP_STEALTH -> R.string.awg_strategy_deep_desc
                        AwgObfuscationStrategy.CUSTOM -> R.string.awg_strategy_custom_desc
                    }
                ),
                fontSize = 9.sp, color = textMuted, lineHeight = 12.sp
            )

            // The editor is composed only while CUSTOM is selected. Its text lives in
            // customAwgIniText, so switching to another strategy and back keeps what was typed.
            if (activeAwgStrategy.value == AwgObfuscationStrategy.CUSTOM) {
                // Every keystroke updates the state, stores the text in awgCustomIni and saves the
                // config. Blank text is saved but not sent to NativeProxy, so the native side
                // keeps whatever config it last received. Unlike a tile click, nothing here calls
                // onRestartProxy. The field is 100.dp high in monospace and shows at most 6 lines.
                OutlinedTextField(
                    value = customAwgIniText.value,
                    onValueChange = { newText ->
                        customAwgIniText.value = newText
                        config.awgCustomIni = newText
                        app.saveConfig()
                        if (newText.isNotBlank()) NativeProxy.setAwgConfig(newText)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    textStyle = TextStyle(
                        color = textWhite, fontSize = 9.5.sp,
                        fontFamily = FontFamily.Monospace
                    ),
                    placeholder = {
                        Text("[Interface]", fontSize = 9.sp, color = textMuted, fontFamily = FontFamily.Monospace)
                    },
                    maxLines = 6
                )
            }

        }
    }
}
