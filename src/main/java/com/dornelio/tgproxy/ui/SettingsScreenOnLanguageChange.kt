/*
 * Switches the app language behind a blur and restarts the proxy only when the switch changes the
 * TLS setting.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.LocalProxyServer
import com.dornelio.tgproxy.service.ProxyForegroundService

internal suspend fun onLanguageChange(langBlurAnim: Animatable<Float, AnimationVector1D>, app: DornelioApplication, newLang: String, server: LocalProxyServer, context: Context) {
    // The blur reaches 1.0 over 130 ms before the preference is written and falls back to 0.0 over
    // 180 ms afterwards, so the change lands while the screen is fully blurred.
    langBlurAnim.animateTo(1.0f, tween(130, 0, FastOutLinearInEasing))
    val tlsBefore = app.prefsManager.isTlsEnabled
    app.prefsManager.appLanguage = newLang
    // isTlsEnabled is read before and after the write; a restart happens only when the two
    // readings differ.
    if (app.prefsManager.isTlsEnabled != tlsBefore) {
        restartProxyIfNeeded(app, server, context)
    }
    langBlurAnim.animateTo(0.0f, tween(180, 0, LinearOutSlowInEasing))
}

/** Restarts a running proxy so it picks up the changed settings; a stopped one takes them on its next start. */
internal fun restartProxyIfNeeded(app: DornelioApplication, server: LocalProxyServer, context: Context) {
    if (server.isRunning) ProxyForegroundService.restartIfRunning(context)
}
