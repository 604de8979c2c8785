package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composable
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.ui.theme.DornelioTheme

@Composable
fun MainActivityContent(
    app: DornelioApplication,
    activity: MainActivity,
) {
    // DornelioTheme wraps the screen, so everything inside composes under that theme.
    DornelioTheme {
        MainActivityScreen(
            app = app,
            activity = activity,
        )
    }
}
