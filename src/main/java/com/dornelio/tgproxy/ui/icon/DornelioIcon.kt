/*
 * Maps a drawable resource id to an icon for Compose UI. DornelioIcon switches on the id. Ids that
 * have a matching composable drawing go to that drawing with the caller's modifier and tint, and
 * every other id falls through to Material3 Icon, which paints the resource itself. Callers
 * therefore pass R.drawable ids everywhere, and a drawn version of an icon takes effect by adding
 * one branch here without changing any call site. The default tint comes from the
 * LocalProtocolColors composition local, so icons follow the provided colours unless a tint is
 * given.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Draws the icon for id, sized by modifier and coloured by tint. The default modifier is only the
 * 24 dp size, so a caller passing its own modifier loses that size unless it adds one; for
 * example, Modifier.padding(4.dp) alone sets no 24 dp. The default tint is read from
 * LocalProtocolColors where this is composed, so it changes with the colours provided at that
 * point. contentDescription reaches only the fallback Icon, and the drawn branches receive
 * modifier and tint alone.
 */
@Composable
fun DornelioIcon(
    @DrawableRes id: Int,
    modifier: Modifier = Modifier.size(24.dp),
    contentDescription: String? = null,
    tint: Color = LocalProtocolColors.current.primary,
) {
    // Branches are tested top to bottom by equality and the first match wins, so an id listed
    // twice only ever reaches its earlier branch. Moving an id into this list switches every
    // screen that uses it from the resource to the drawing.
    when (id) {
        R.drawable.ic_arrow_left -> DornelioArrowLeftIcon(modifier, tint)
        R.drawable.ic_arrow_down -> DornelioArrowDownIcon(modifier, tint)
        R.drawable.ic_arrow_up -> DornelioArrowUpIcon(modifier, tint)
        R.drawable.ic_chevron_right -> DornelioChevronRightIcon(modifier, tint)
        R.drawable.ic_close -> DornelioCloseIcon(modifier, tint)
        R.drawable.ic_expand -> DornelioExpandIcon(modifier, tint)
        R.drawable.ic_accordion_collapse -> DornelioAccordionCollapseIcon(modifier, tint)
        R.drawable.ic_accordion_expand -> DornelioAccordionExpandIcon(modifier, tint)
        R.drawable.ic_search -> DornelioSearchIcon(modifier, tint)
        R.drawable.ic_refresh -> DornelioRefreshIcon(modifier, tint)
        R.drawable.ic_settings -> DornelioSettingsIcon(modifier, tint)
        R.drawable.ic_copy -> DornelioCopyIcon(modifier, tint)
        R.drawable.ic_export -> DornelioExportIcon(modifier, tint)
        R.drawable.ic_trash -> DornelioTrashIcon(modifier, tint)
        R.drawable.ic_send -> DornelioSendIcon(modifier, tint)
        R.drawable.ic_check -> DornelioCheckIcon(modifier, tint)
        R.drawable.ic_check_circle -> DornelioCheckCircleIcon(modifier, tint)
        R.drawable.ic_eye -> DornelioEyeIcon(modifier, tint)
        R.drawable.ic_eye_slash -> DornelioEyeSlashIcon(modifier, tint)
        R.drawable.ic_flash_on -> DornelioFlashOnIcon(modifier, tint)
        R.drawable.ic_flash_off -> DornelioFlashOffIcon(modifier, tint)
        R.drawable.ic_vpn -> DornelioVpnIcon(modifier, tint)
        R.drawable.ic_globe -> DornelioGlobeIcon(modifier, tint)
        R.drawable.ic_split_tunnel -> DornelioSplitTunnelIcon(modifier, tint)
        R.drawable.ic_power -> DornelioPowerIcon(modifier, tint)
        R.drawable.ic_timer -> DornelioTimerIcon(modifier, tint)
        R.drawable.ic_watchdog_clock -> DornelioWatchdogClockIcon(modifier, tint)
        R.drawable.ic_cpu_antifreeze -> DornelioCpuAntifreezeIcon(modifier, tint)
        R.drawable.ic_oem_startup -> DornelioOemStartupIcon(modifier, tint)
        R.drawable.ic_auto_select -> DornelioAutoSelectIcon(modifier, tint)
        R.drawable.ic_global_anycast -> DornelioGlobalAnycastIcon(modifier, tint)
        // The diagnostic icons are named with the Diag prefix instead of Dornelio, but they take
        // the same modifier and tint pair in the same order as the other branches.
        R.drawable.ic_diag_antenna -> DiagAntennaIcon(modifier, tint)
        R.drawable.ic_diag_bufferbloat -> DiagBufferbloatIcon(modifier, tint)
        R.drawable.ic_diag_cloudflare -> DiagCloudflareIcon(modifier, tint)
        R.drawable.ic_diag_delivery -> DiagDeliveryIcon(modifier, tint)
        R.drawable.ic_diag_files -> DiagFilesIcon(modifier, tint)
        R.drawable.ic_diag_formula -> DiagFormulaIcon(modifier, tint)
        R.drawable.ic_diag_jitter -> DiagJitterIcon(modifier, tint)
        R.drawable.ic_diag_media -> DiagMediaIcon(modifier, tint)
        R.drawable.ic_diag_protocol -> DiagProtocolIcon(modifier, tint)
        R.drawable.ic_diag_rtt -> DiagRttIcon(modifier, tint)
        R.drawable.ic_diag_voip -> DiagVoipIcon(modifier, tint)
        R.drawable.ic_diag_worker -> DiagWorkerIcon(modifier, tint)
        // The speed icons follow the same two-argument form, with modifier first and tint second.
        R.drawable.ic_speed_auto -> SpeedAutoIcon(modifier, tint)
        R.drawable.ic_speed_eco -> SpeedEcoIcon(modifier, tint)
        R.drawable.ic_speed_balanced -> SpeedBalancedIcon(modifier, tint)
        R.drawable.ic_speed_turbo -> SpeedTurboIcon(modifier, tint)
        R.drawable.ic_speed_ultra -> SpeedUltraIcon(modifier, tint)
        // Ids with the stat prefix also resolve to drawings here, so showing them through this
        // function uses the drawn form, not the resource.
        R.drawable.ic_stat_proxy_connected -> DornelioStatProxyConnectedIcon(modifier, tint)
        R.drawable.ic_stat_proxy_error -> DornelioStatProxyErrorIcon(modifier, tint)
        R.drawable.ic_stat_proxy_warning -> DornelioStatProxyWarningIcon(modifier, tint)
        R.drawable.ic_stat_timer -> DornelioStatTimerIcon(modifier, tint)
        R.drawable.ic_stat_update -> DornelioStatUpdateIcon(modifier, tint)
        R.drawable.ic_notif_stop -> DornelioNotifStopIcon(modifier, tint)
        R.drawable.ic_port_conflict -> DornelioPortConflictIcon(modifier, tint)
        // These names put Icon before the subject, but the arguments keep the same order, modifier
        // then tint.
        R.drawable.ic_wallpaper -> DornelioIconWallpaper(modifier, tint)
        R.drawable.ic_traffic_pulse -> DornelioIconTrafficPulse(modifier, tint)
        R.drawable.ic_volume_up -> DornelioIconVolumeUp(modifier, tint)
        R.drawable.ic_volume_off -> DornelioIconVolumeOff(modifier, tint)
        R.drawable.ic_vibrate -> DornelioIconVibrate(modifier, tint)
        R.drawable.ic_vibrate_off -> DornelioIconVibrateOff(modifier, tint)
        R.drawable.ic_gamepad -> DornelioIconGamepad(modifier, tint)
        R.drawable.ic_crown -> DornelioIconCrown(modifier, tint)
        R.drawable.ic_video -> DornelioVideoIcon(modifier, tint)
        R.drawable.ic_app_icon_picker -> DornelioAppIconPickerIcon(modifier, tint)
        R.drawable.ic_ai_chat -> DornelioAiChatIcon(modifier, tint)
        R.drawable.ic_ai_thought -> DornelioAiThoughtIcon(modifier, tint)
        R.drawable.ic_chat_plus -> DornelioChatPlusIcon(modifier, tint)
        R.drawable.ic_bug -> DornelioBugIcon(modifier, tint)
        R.drawable.ic_info_circle -> DornelioInfoCircleIcon(modifier, tint)
        R.drawable.ic_question_mark -> DornelioQuestionMarkIcon(modifier, tint)
        R.drawable.ic_license -> DornelioLicenseIcon(modifier, tint)
        R.drawable.ic_logs -> DornelioLogsIcon(modifier, tint)
        R.drawable.ic_history -> DornelioHistoryIcon(modifier, tint)
        R.drawable.ic_user -> DornelioUserIcon(modifier, tint)
        R.drawable.ic_heart -> DornelioHeartIcon(modifier, tint)
        R.drawable.ic_star -> DornelioStarIcon(modifier, tint)
        // Both ids draw the same shield, so a change to DornelioShieldIcon shows up wherever
        // either id is used.
        R.drawable.ic_shield, R.drawable.ic_cyber_aegis -> DornelioShieldIcon(modifier, tint)
        R.drawable.ic_hall_of_fame -> DornelioHallOfFameIcon(modifier, tint)
        R.drawable.ic_fame_grid -> DornelioFameGridIcon(modifier, tint)
        R.drawable.ic_volunteer_badge -> DornelioVolunteerBadgeIcon(modifier, tint)
        R.drawable.ic_fingerprint_badge -> DornelioFingerprintBadgeIcon(modifier, tint)
        // The logo id is drawn by DornelioCommunityCatPlaneIcon and does not use its own resource
        // when it is shown through this function.
        R.drawable.ic_dornelio_logo -> DornelioCommunityCatPlaneIcon(modifier, tint)
        // Ids without a drawn counterpart are rendered from the drawable resource.
        else -> Icon(
            painter = painterResource(id),
            contentDescription = contentDescription,
            modifier = modifier,
            tint = tint,
        )
    }
}
