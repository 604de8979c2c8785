/*
 * Selects OpenRouter with no key saved and sends a message; the chat must show the missing-key
 * error, and the server must receive no prompt.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Without a key the client's error is shown and the AI settings open. */
@RunWith(RobolectricTestRunner::class)
class AiChatNoKeyTest {
    private val web = WebStandIn()

    @After fun tearDown() = web.close()

    @Test
    fun sendingWithoutKeyShowsTheError() {
        val app = DornelioApplication.instance
        app.prefsManager.setAiProvider("OpenRouter")
        Screen.aiChat(web.baseUrl)
        Screen.aiSend("Привет")
        Screen.waitFor("the error") { Screen.has("Ошибка: Требуется указать API-ключ OpenRouter") }
        // An empty prompts list shows that the request never reached the server.
        assertTrue(Screen.has("API-ключ OpenRouter") && web.ai.prompts.isEmpty())
    }
}
