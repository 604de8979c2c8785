/*
 * Renders the body of a sheet that lists saved custom profiles, or a bordered placeholder message
 * when there are none. The class captures the profile list, the state holders and the callbacks
 * once, and its Content extension draws one of the two branches inside an AnimatedContentScope.
 * Each card's select, delete and rename actions call into the profile manager and then show a
 * short toast. Selecting a card also closes the sheet, and if the tunnel is connected at that
 * moment it restarts the VPN service.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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
import com.dornelio.tgproxy.service.DornelioVpnService
import com.dornelio.tgproxy.service.WarpProfileManager
import com.dornelio.tgproxy.service.WarpSavedProfile
import com.dornelio.tgproxy.ui.theme.VpnUiState
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The State parameters are read during composition and again inside click handlers, so the active
 * marker and the connection check both see current values rather than the values at construction.
 * customProfiles is read exactly as passed in, and this class never refreshes it after a delete or
 * a rename.
 */
internal class CustomProfilesSheetContent(
    private val customProfiles: List<WarpSavedProfile>,
    private val primaryColor: Color,
    private val isCustomActiveState: State<Boolean>,
    private val activeProfileIdState: State<String>,
    private val haptic: HapticFeedback,
    private val profileManager: WarpProfileManager,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val vpnState: State<VpnUiState>,
) {
    @Composable
    fun AnimatedContentScope.Content(isEmpty: Boolean) {
        if (isEmpty) {
            // The clip and the border use the same 12.dp rounded shape, so the outline follows the
            // clipped corners, and the transparent background leaves the sheet's own colour
            // showing through.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                    .background(Color.Transparent)
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = stringResource(R.string.vpn_custom_sheet_empty_title),
                        color = textWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = stringResource(R.string.vpn_custom_sheet_empty_desc),
                        color = textMuted,
                        fontSize = 11.5.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }
            }
        } else {
            // Cards are laid out in the order of customProfiles, with 10.dp between neighbours.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                customProfiles.forEach { profile ->
                    // A card is active only while custom profiles are in use and it is the chosen one
                    val isActive = isCustomActiveState.value &&
                        activeProfileIdState.value == profile.id
                    // selectCustomProfile runs before the connection check and the restart call,
                    // and onDismiss runs last in both branches. Only selection closes the sheet,
                    // because delete and rename leave it open.
                    CustomProfileCard(
                        profile = profile,
                        isActive = isActive,
                        primaryColor = primaryColor,
                        onSelect = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            profileManager.selectCustomProfile(profile)
                            if (vpnState.value == VpnUiState.CONNECTED) {
                                // Only VpnUiState.CONNECTED leads to a restart here, and the toast
                                // text is filled with the profile name. Any other state takes the
                                // else branch.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.vpn_server_toast_switched, profile.name),
                                    Toast.LENGTH_SHORT,
                                ).show()
                                // The service is restarted right after the selection call, so the
                                // tunnel is not left running on the previously chosen profile.
                                DornelioVpnService.restart(context)
                            } else {
                                // When the VPN is not connected, choosing a profile only records
                                // it and shows the selected toast. No service call is made.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.vpn_server_toast_selected, profile.name),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                            onDismiss()
                        },
                        onDelete = {
                            profileManager.deleteProfile(profile.id)
                            Toast.makeText(
                                context,
                                context.getString(R.string.vpn_custom_sheet_toast_deleted),
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        onRename = { newName ->
                            profileManager.renameProfile(profile.id, newName)
                            Toast.makeText(
                                context,
                                context.getString(R.string.vpn_custom_sheet_toast_renamed),
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                    )
                }
            }
        }
    }
}
