/*
 * Draws the donation dialog's full-screen layer inside a caller's Box: a close button, a centred
 * scrollable card listing every DonationMethod with a proceed button, and an animated warning
 * layer with a bottom panel. Two MutableState values owned by the caller are the shared state:
 * selectedMethod holds the chosen method, and showWarningSheet says whether the warning covers the
 * dialog. A donate action either opens the method's URL at once through openExternalUrl when
 * prefsManager.skipDonateWarning is set, or raises the warning flag so the warning and panel
 * appear. The close button backs out one level at a time: first the warning, then the dialog.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.adaptiveContainerWidth
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

// =====================================================================
//  Backdrop — всё в одном Box tap-зоны.
//  Tap по затемнению:
//    - окно предупреждения открыто → закрываем окно
//    - окно закрыто → закрываем весь диалог
//  Tap внутри диалогового контента ничего не делает.
// =====================================================================

internal class DonationDialogBackdrop(
    private val safeBottomPadding: Dp,
    private val haptic: HapticFeedback,
    private val onDismiss: () -> Unit,
    private val showWarningSheet: MutableState<Boolean>,
    private val selectedMethod: MutableState<DonationMethod?>,
    private val app: DornelioApplication,
    private val context: Context,
    private val onProceed: () -> Unit,
) {
    /**
     * Content is an extension on BoxScope so its children can call align(), which means it must be
     * invoked inside a Box. It reads selectedMethod.value and showWarningSheet.value during
     * composition, so any write to either state recomposes this content.
     */
    @Composable
    fun BoxScope.Content() {
        // ✕ Close — левый верхний угол.
        IconButton(
            onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                if (showWarningSheet.value) showWarningSheet.value = false
                else onDismiss()
            },
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 12.dp, top = 12.dp),
        ) {
            // With a null content description, the close button has no spoken label of its own.
            Icon(
                painter = painterResource(id = R.drawable.ic_close),
                contentDescription = null,
                tint = textWhite, modifier = Modifier.size(20.dp),
            )
        }

        // Remembered so the same source survives recompositions; together with indication = null,
        // the modal's click-absorbing modifier shows no ripple or press state.
        val interactionSource = remember { MutableInteractionSource() }

        // ===== МОДАЛКА =====
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .adaptiveContainerWidth(440.dp)
                .padding(horizontal = 22.dp)
                .navigationBarsPadding()
                .padding(bottom = 60.dp) // смещение вверх
                .verticalScroll(rememberScrollState())
                // Поглощаем тапы по модалке, чтобы они не доходили до backdrop
                .clickable(
                    interactionSource = interactionSource,
                    indication = null, onClick = {},
                ),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 14dp spacedBy gap comes after this spacer, so the icon sits 42dp below the
            // card's top.
            Spacer(Modifier.height(28.dp))

            // Icon
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = activeGreenLed.copy(alpha = 0.12f),
                border = BorderStroke(1.dp, activeGreenLed.copy(alpha = 0.40f)),
            ) {
                // A 34dp glyph plus 16dp padding on each side gives a 66dp square inside the
                // 20dp-rounded tinted surface.
                Icon(
                    painter = painterResource(id = R.drawable.ic_donate_dialog),
                    contentDescription = null,
                    tint = activeGreenLed,
                    modifier = Modifier.padding(16.dp).size(34.dp),
                )
            }

            Text(
                text = stringResource(R.string.donate_dialog_title),
                color = textWhite, fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.3.sp,
                textAlign = TextAlign.Center,
            )
            // The extra 6dp horizontal inset makes the description wrap slightly narrower than the
            // title.
            Text(
                text = stringResource(R.string.donate_dialog_desc),
                color = textWhite.copy(alpha = 0.86f),
                fontSize = 13.5.sp, textAlign = TextAlign.Center,
                lineHeight = 19.sp,
                modifier = Modifier.padding(horizontal = 6.dp),
            )

            // With the column's two 14dp gaps around it, this spacer puts 34dp between the
            // description and the method list.
            Spacer(Modifier.height(6.dp))

            // ===== Минималистичные плоские кнопки — все методы подряд (без секций) =====
    Column(
        modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The cards follow enum declaration order, so a new DonationMethod constant gets a
            // card here with no other change.
            DonationMethod.values().forEach { m ->
                val isSel = selectedMethod.value == m
                // onSelect toggles the selection: tapping the selected card clears it to null,
                // which disables the proceed button, and tapping another card replaces it.
                // onDonate always stores m first, because the warning layer is shown only while
                // selectedMethod is non-null.
                DonationMethodCard(
                    method = m, isSelected = isSel,
                    onSelect = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        selectedMethod.value = if (isSel) null else m
                    },
                    onDonate = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        selectedMethod.value = m
                        if (app.prefsManager.skipDonateWarning) {
                            // Direct path: the warning flag is left untouched, and onProceed and
                            // onDismiss are passed through to openExternalUrl along with m.url.
                            openExternalUrl(context, onProceed, onDismiss, m.url)
                        } else {
                            // selectedMethod was just set to m, so both visibility conditions
                            // below become true on the next recomposition.
                            showWarningSheet.value = true
                        }
                    },
                )
            }
        }

            // Together with the two 14dp gaps, this leaves 38dp between the method list and the
            // proceed button.
            Spacer(Modifier.height(10.dp))

            // Donate button
            Button(
                onClick = {
                    // Летим на выбранный метод
                    val m = selectedMethod.value ?: return@Button
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    if (app.prefsManager.skipDonateWarning) {
                        // This is the same branch as a card's donate action, applied to the method
                        // already selected; the early return above also covers a null selection,
                        // although the button is disabled then.
                        openExternalUrl(context, onProceed, onDismiss, m.url)
                    } else {
                        // selectedMethod is non-null at this point, so raising the flag shows both
                        // the warning layer and the bottom panel.
                        showWarningSheet.value = true
                    }
                },
                enabled = selectedMethod.value != null,
                modifier = Modifier.fillMaxWidth().height(50.dp).springPress(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = activeGreenLed,
                    contentColor = Color.Black,
                    disabledContainerColor = Color.White.copy(alpha = 0.08f),
                    disabledContentColor = textMuted,
                ),
            ) {
                // The tint is set explicitly and uses the same non-null check as enabled, so the
                // icon matches the button's enabled or disabled colours.
                Icon(
                    painter = painterResource(id = R.drawable.ic_donate_dialog),
                    contentDescription = null,
                    tint = if (selectedMethod.value != null) Color.Black else textMuted,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                // The label is a literal string, not a resource; its colour follows the same
                // selection check as the icons, so the whole row greys out together.
                Text(
                    text = "Лететь на TGWsProxy",
                    color = if (selectedMethod.value != null) Color.Black else textMuted,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(4.dp))
                // A smaller 14dp chevron closes the row after a 4dp gap.
                Icon(
                    painter = painterResource(id = R.drawable.ic_chevron_small),
                    contentDescription = null,
                    tint = if (selectedMethod.value != null) Color.Black else textMuted,
                    modifier = Modifier.size(14.dp),
                )
            }

            // This spacer, with the 60dp bottom padding on the column, lifts the card above the
            // screen's centre.
            Spacer(Modifier.height(16.dp))
        }

        // ===== ПРЕДУПРЕЖДЕНИЕ ДЛЯ ВСЕГО ЭКРАНА =====
        AnimatedVisibility(
            visible = showWarningSheet.value && selectedMethod.value != null,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200)),
        ) {
            // Dismissing the warning clears only the flag, so the chosen method stays selected and
            // the proceed button stays enabled. The layer fades over 200ms in each direction.
            DonationWarningSheet(
                onDismiss = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    showWarningSheet.value = false
                },
            )
        }

        // ===== ПАНЕЛЬ ВНИЗУ =====
        // Появляется, когда открыто предупреждение и выбран метод.
        val showPanel = showWarningSheet.value && selectedMethod.value != null
        // This uses the same condition as the warning layer, so both appear and leave together; it
        // is declared later, so the panel is drawn on top of the warning in the Box. It enters by
        // sliding up from its full height below (offset = it) on a spring and leaves on a stiffer,
        // more damped spring with a 180ms fade. The host is built from the shared states and
        // callbacks, and its result is invoked with this AnimatedVisibilityScope.
        AnimatedVisibility(
            visible = showPanel,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .adaptiveContainerWidth(440.dp)
                .padding(horizontal = 14.dp)
                .padding(bottom = safeBottomPadding),
            enter = slideInVertically(
                spring(dampingRatio = 0.75f, stiffness = 400f),
                initialOffsetY = { it },
            ) + fadeIn(tween(200)),
            exit = slideOutVertically(
                spring(dampingRatio = 0.85f, stiffness = 450f),
                targetOffsetY = { it },
            ) + fadeOut(tween(180)),
        ) {
            // The panel's content is the warning host: open (saving "don't ask again") or cancel.
            DonateWarningSheetHost(selectedMethod, showWarningSheet, app, context, onProceed, onDismiss)(this)
        }
    }
}
