/*
 * Runs the AI chat against a local web server with one key and closes the chat's activity through
 * pause, stop and destroy. It then opens the chat again and checks that the exchange is restored
 * from AiHistoryManager and that a new-chat click removes it.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.ai.AiHistoryManager
import com.dornelio.tgproxy.ai.AiKeyManager
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat comes back after the app restarts, and "new chat" clears it. */
@RunWith(RobolectricTestRunner::class)
class AiChatHistoryTest {
    private val web = WebStandIn()

    @After fun tearDown() = web.close()

    @Test
    fun historySurvivesRestartAndClears() {
        val app = DornelioApplication.instance
        // The server accepts the key, and the app saves it, so the chat's request succeeds.
        web.ai.keys += "g-key"
        AiKeyManager.saveApiKey(app, "g-key")
        Screen.aiChat(web.baseUrl).also {
            Screen.aiSend("Запомни это")
            Screen.waitFor("the reply") { Screen.has("Ответ на «Запомни это»") }
            // Two stored messages are the prompt and its reply; waiting for them makes sure the
            // reopened chat reads persisted history.
            Screen.waitFor("the history file") { AiHistoryManager.loadMessages(app).size == 2 }
        }.pause().stop().destroy()

        Screen.aiChat(web.baseUrl)
        assertTrue(Screen.has("Запомни это") && Screen.has("Ответ на «Запомни это»"))
        Screen.click("Новый диалог")
        assertTrue(!Screen.has("Запомни это") && AiHistoryManager.loadMessages(app).isEmpty())
    }
}
