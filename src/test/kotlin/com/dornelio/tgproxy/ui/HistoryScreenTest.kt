package com.dornelio.tgproxy.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.service.SessionHistoryManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class HistoryScreenTest {
    @Test
    fun twoSessionsShowWithSummaryAndClearEmptiesIt() {
        SessionHistoryManager.onSessionStarted("Fast", "MTPROTO")
        SessionHistoryManager.onSessionEnded(2048)
        SessionHistoryManager.onSessionStarted("Eco", "SOCKS5")
        SessionHistoryManager.onSessionEnded(1024)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { HistoryScreen(onBack = {}) }
        val ui = ComposeProbe(activity)
        ui.waitFor("summary") { ui.has("Sessions: 2") }
        assertTrue(ui.has("MTPROTO · Fast") && ui.has("SOCKS5 · Eco"))

        val clear = ui.nodes().first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.contains("History action clear") }
        }
        clear.config[SemanticsActions.OnClick].action!!.invoke()
        ui.idle()
        ui.click("History dialog clear btn")
        ui.waitFor("cleared") { ui.has("Sessions: 0") }
        assertTrue(SessionHistoryManager.sessions.value.isEmpty())
    }
}
