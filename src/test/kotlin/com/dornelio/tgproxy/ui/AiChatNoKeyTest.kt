package com.dornelio.tgproxy.ui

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
        val ui = AiChatUi(web)
        ui.app.prefsManager.setAiProvider("OpenRouter")
        ui.open()
        ui.send("Привет")
        Screen.waitFor("the error") { Screen.has("Ошибка: Требуется указать API-ключ OpenRouter") }
        assertTrue(Screen.has("API-ключ OpenRouter") && web.ai.prompts.isEmpty())
    }
}
