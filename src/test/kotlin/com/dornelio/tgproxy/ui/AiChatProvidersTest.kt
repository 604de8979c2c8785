package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keys saved in AI settings; a message to each provider streams its reply into the chat. */
@RunWith(RobolectricTestRunner::class)
class AiChatProvidersTest {
    private val web = WebStandIn()

    @After fun tearDown() = web.close()

    @Test
    fun eachProviderStreamsAReply() {
        val ui = AiChatUi(web)
        web.ai.keys += listOf("g-key", "or-key")
        val token = web.issueApiToken()
        ui.app.prefsManager.saveCloudflareSession(token, null, web.tokens[token]!!, "Test", "me")
        ui.open()

        // The settings sheet stays open over the chat while the provider changes.
        Screen.click("Настройки ИИ")
        Screen.type("API-ключ Gemini", "g-key")
        Screen.click("Сохранить ключ")
        ui.send("Привет от теста")
        Screen.waitFor("Gemini reply") { Screen.has("Ответ на «Привет от теста»: 3 слов") }

        Screen.click("Провайдер: Google Gemini (AI Studio BYOK)")
        Screen.click("OpenRouter")
        Screen.type("API-ключ OpenRouter", "or-key")
        Screen.click("Сохранить ключ")
        ui.send("Второй вопрос")
        Screen.waitFor("OpenRouter reply") { Screen.has("Ответ на «Второй вопрос»: 2 слов") }

        Screen.click("Провайдер: OpenRouter")
        Screen.click("Cloudflare Workers AI")
        ui.send("Третий вопрос тут")
        Screen.waitFor("Workers AI reply") { Screen.has("Ответ на «Третий вопрос тут»: 3 слов") }

        assertEquals(listOf("Привет от теста"), web.ai.prompts["gemini"])
        assertEquals(listOf("Второй вопрос"), web.ai.prompts["openrouter"])
        assertEquals(listOf("Третий вопрос тут"), web.ai.prompts["cloudflare"])
    }
}
