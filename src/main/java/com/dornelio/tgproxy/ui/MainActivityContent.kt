package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.ui.theme.DornelioTheme

@Composable
fun MainActivityContent(
    app: DornelioApplication,
    activity: MainActivity,
) {
    // The chosen language reaches every string below through a context with its resources.
    val language by app.prefsManager.appLanguageFlow.collectAsState()
    val base = LocalContext.current
    val localized = remember(base, language) { localizedContext(base, language) }
    CompositionLocalProvider(
        LocalContext provides localized,
        LocalConfiguration provides localized.resources.configuration,
        LocalResources provides localized.resources,
    ) {
    // DornelioTheme wraps the screen, so everything inside composes under that theme.
    DornelioTheme {
        MainActivityScreen(
            app = app,
            activity = activity,
        )
    }
    }
}
