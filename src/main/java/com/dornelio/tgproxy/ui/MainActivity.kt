package com.dornelio.tgproxy.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dornelio.tgproxy.DornelioApplication

/**
 * The app's single activity. It asks for the display's fastest refresh rate at the current size,
 * shows [MainActivityContent], and hands deep links (the first intent's and later ones through
 * onNewIntent) to [onDeepLinkReceived]; a link that arrives before the screen listens is kept until
 * it does.
 */
class MainActivity : ComponentActivity() {

    /** Set by the screen while it is composed; DeepLinkReceiverDisposable clears it. */
    var onDeepLinkReceived: ((Uri) -> Unit)? = null
        set(value) {
            field = value
            val pending = pendingDeepLink
            if (value != null && pending != null) {
                pendingDeepLink = null
                value(pending)
            }
        }

    private var pendingDeepLink: Uri? = null

    /** Forces a home banner ("donation" or "star_banner") from the intent extra "test_banner". */
    val testBannerState: MutableState<String?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        applyPreferredRefreshRate()
        handleIntent(intent)
        val app = application as DornelioApplication
        setContent { MainActivityContent(app, this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent?.getStringExtra("test_banner")?.let { testBannerState.value = it }
        val uri = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        val receiver = onDeepLinkReceived
        if (receiver != null) receiver(uri) else pendingDeepLink = uri
    }

    private fun applyPreferredRefreshRate() {
        @Suppress("DEPRECATION")
        val display = windowManager.defaultDisplay ?: return
        val current = display.mode
        val hz = selectPreferredRefreshRateHz(
            DisplayModeCandidate(current.physicalWidth, current.physicalHeight, current.refreshRate),
            display.supportedModes.map { DisplayModeCandidate(it.physicalWidth, it.physicalHeight, it.refreshRate) },
        ) ?: return
        window.attributes = window.attributes.apply { preferredRefreshRate = hz }
    }
}

fun selectPreferredRefreshRateHz(
    currentMode: DisplayModeCandidate?,
    supportedModes: List<DisplayModeCandidate>,
): Float? {
    // Missing or non-positive current size gives no preference.
    if (currentMode == null || currentMode.physicalWidth <= 0 || currentMode.physicalHeight <= 0) {
        return null
    }

    return supportedModes
        .asSequence()
        .filter {
            it.physicalWidth == currentMode.physicalWidth &&
                it.physicalHeight == currentMode.physicalHeight
        }
        .maxOfOrNull { it.refreshRate }
        ?.takeIf { it > 60f }
}
