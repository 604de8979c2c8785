/*
 * Chooses and draws one animated variant of the central connection button from the protocol, the
 * preset id and any custom vector code. Size, stroke and glow come from explicit arguments when
 * given, otherwise from live preference flows on the application's preferences manager. Scale is
 * applied once as a graphics layer on the modifier, and that modifier is passed to whichever
 * variant is chosen. ProxyUiState values are mapped to VpnUiState for the variants that take that
 * type.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.ui.AnimatedWarpGlider
import com.dornelio.tgproxy.ui.ProxyUiState
import com.dornelio.tgproxy.ui.AnimatedWarpCloud
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.rememberAnimatedProtocolColors
import com.dornelio.tgproxy.ui.theme.VpnUiState

// The central button's constant vector paths, the mapping from proxy state to VPN state, and the
// composable that picks and draws the button variant for the chosen preset.

private val DORNELIO_MASCOT_CAT_PATH = "M385.5 0L395.5 1L403 7.5L410 20.5L416 42.5L418 60.5L419 61.5L419 68.5L420 69.5L420 78.5L431 97.5L435 110.5Q433.9 117.5 436.5 121Q441.7 115.7 452.5 116Q466.2 118.3 473 127.5L477 132.5L477 135L198.5 242L197 240.5L197 225.5L199 217.5L206.5 206Q212.8 199.8 225 199.5Q214.9 189.6 209 175.5L205 160.5L204 137.5L205 136.5L206 121.5L210 104.5L209 103.5L207 76.5L206 75.5L206 45.5L209 33.5L215.5 24Q219.6 20.1 228.5 21Q240.8 23.7 249.5 30L272.5 48Q284.9 40.4 301.5 37Q306.3 38.3 307.5 36L337.5 36Q339 38.5 344.5 37L370.5 9Q376.5 3 385.5 0ZM367 100L360 103Q352 108 349 118Q347 131 353 137Q358 144 369 146Q381 146 388 140Q393 135 395 126L394 116L390 109Q384 99 367 100ZM266 112L257 116Q249 121 247 131Q245 145 252 152Q257 158 268 160Q278 160 284 156Q292 151 294 139Q294 128 290 123Q286 116 279 113Q274 111 266 112ZM328 144L324 148Q322 145 318 146Q315 147 316 151Q319 156 327 156L332 147Q331 144 328 144Z"
private val DORNELIO_MASCOT_EYES_PATH = "M367 100L360 103Q352 108 349 118Q347 131 353 137Q358 144 369 146Q381 146 388 140Q393 135 395 126L394 116L390 109Q384 99 367 100ZM266 112L257 116Q249 121 247 131Q245 145 252 152Q257 158 268 160Q278 160 284 156Q292 151 294 139Q294 128 290 123Q286 116 279 113Q274 111 266 112Z"
private val DORNELIO_MASCOT_PLANE_PATH = "M604.5 87Q623.4 86.6 631 97.5Q637.6 105.9 637 121.5L626 169.5L624 183.5L622 188.5L619 207.5L617 212.5L615 226.5L613 231.5L611 245.5L609 250.5L607 264.5L605 269.5L603 283.5L601 288.5L599 302.5L597 307.5L595 321.5L593 326.5L591 340.5L589 345.5L587 359.5L585 364.5L583 378.5L581 383.5L578 402.5L576 407.5L574 421.5L572 426.5L570 440.5L568 445.5L566 459.5L564 464.5L539 587.5Q535.6 604.6 524.5 614L516.5 618L508.5 619Q507 616.5 501.5 618L490.5 614L350.5 512L342.5 507L337.5 507L252.5 583L246.5 584L241 579.5L240 574.5L241 573.5L241 562.5L242 561.5L246 502.5L247 501.5L251 442.5L252 438.5L260.5 430L432.5 276L523 191.5L525 185.5Q521.9 181.1 512.5 183L169.5 397L163.5 398L29.5 354L26.5 354Q13.8 349.4 5 342L1 334.5L1 329.5Q3.7 320.2 11.5 316L17.5 312L185.5 247L222.5 234L575.5 96L597.5 88Q603 89.5 604.5 87Z"
private val DORNELIO_MASCOT_WING_SHADOW_PATH = "M604.5 87 L246.5 501.5 L432.5 276 Z M246.5 501.5 L252.5 583 L350.5 512 Z"

/**
 * One-to-one mapping between same-named states. Because the `when` is an expression with no
 * `else`, any new ProxyUiState value must be added here or the code will not compile.
 */
fun ProxyUiState.toVpnUiState(): VpnUiState = when (this) {
    ProxyUiState.CONNECTED -> VpnUiState.CONNECTED
    ProxyUiState.CONNECTING -> VpnUiState.CONNECTING
    ProxyUiState.DISCONNECTING -> VpnUiState.DISCONNECTING
    ProxyUiState.DISCONNECTED -> VpnUiState.DISCONNECTED
}

/**
 * The isSocks5 default is computed from protocol, so "SOCKS5" counts as true. Only the glider
 * variant reads isSocks5.
 */
@Composable
fun CentralButtonView(
    protocol: String,
    presetId: String,
    customCode: String,
    state: ProxyUiState,
    isSocks5: Boolean = protocol.equals("socks5", ignoreCase = true),
    customColors: ProtocolColors? = null,
    scaleFactor: Float? = null,
    strokeWidthDp: Float? = null,
    glowIntensity: Float? = null,
    modifier: Modifier = Modifier
) {
    val app = DornelioApplication.instance
    // collectAsState subscribes to each flow, so a preference change recomposes the button with
    // the new value.
    val prefsScale by app.prefsManager.centralButtonScaleFlow.collectAsState()
    val prefsStroke by app.prefsManager.centralButtonStrokeWidthFlow.collectAsState()
    val prefsGlow by app.prefsManager.centralButtonGlowIntensityFlow.collectAsState()

    // Explicit arguments win over the stored preferences
    val activeScale = scaleFactor ?: prefsScale
    // For example, strokeWidthDp = null with a stored stroke of 3f gives activeStroke = 3f.
    // Passing 0f overrides the stored value, because only null falls back.
    val activeStroke = strokeWidthDp ?: prefsStroke
    val activeGlow = glowIntensity ?: prefsGlow

    // Case-insensitive, so "VPN" and "vpn" both select the VPN branch. Any other protocol,
    // including "socks5", takes the proxy branch.
    val isVpn = protocol.equals("vpn", ignoreCase = true)

    // The lambda is remembered with activeScale as its key, so the same lambda is reused until the
    // scale changes. graphicsLayer scales only how the button is drawn, not the size it takes in
    // layout.
    val scaledModifier = modifier.graphicsLayer(remember<GraphicsLayerScope.() -> Unit>(activeScale) {
        {
            scaleX = activeScale
            scaleY = activeScale
        }
    })

    if (isVpn) {
        // A "custom" preset with blank code falls through to the final else and draws the warp
        // cloud.
        if (presetId == "custom" && customCode.isNotBlank()) {
            AnimatedDynamicVectorButton(customCode, state, customColors, activeStroke, activeGlow, scaledModifier)
        } else if (presetId == "cyber_aegis") {
            // In the VPN branch, missing custom colors are replaced by the animated VPN palette
            // before drawing.
            val vpnCl = customColors ?: rememberAnimatedProtocolColors(isVpn = true)
            AnimatedCyberAegis(state, vpnCl, activeStroke, activeGlow, scaledModifier)
        } else {
            val vpnCl = customColors ?: rememberAnimatedProtocolColors(isVpn = true)
            AnimatedWarpCloud(vpnCl, state.toVpnUiState(), activeStroke, scaledModifier)
        }
    } else {
        if (presetId == "warp_glider") {
            // The glider receives customColors as given, possibly null.
            AnimatedWarpGlider(state, isSocks5, customColors, activeStroke, scaledModifier)
        } else if (presetId == "warp_cloud") {
            // isVpn is always false in this branch, so the fallback is the non-VPN animated
            // palette.
            val mtproxyCl = customColors ?: rememberAnimatedProtocolColors(isVpn = isVpn)
            AnimatedWarpCloud(mtproxyCl, state.toVpnUiState(), activeStroke, scaledModifier)
        } else if (presetId == "cyber_aegis") {
            // Unlike the VPN branch, customColors is passed through here even when null.
            AnimatedCyberAegis(state, customColors, activeStroke, activeGlow, scaledModifier)
        } else if (presetId != "custom" || customCode.isBlank()) {
            AnimatedDornelioLogo(state, customColors, activeStroke, activeGlow, scaledModifier)
        } else {
            // Reached only when presetId is "custom" and customCode has non-blank text.
            AnimatedDynamicVectorButton(customCode, state, customColors, activeStroke, activeGlow, scaledModifier)
        }
    }
}
