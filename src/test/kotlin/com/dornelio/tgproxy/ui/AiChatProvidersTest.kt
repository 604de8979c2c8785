package com.dornelio.tgproxy.ui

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
        ui.click("Настройки ИИ")
        ui.type("API-ключ Gemini", "g-key")
        ui.click("Сохранить ключ")
        ui.send("Привет от теста")
        ui.waitFor("Gemini reply") { ui.has("Ответ на «Привет от теста»: 3 слов") }

        ui.click("Провайдер: Google Gemini (AI Studio BYOK)")
        ui.click("OpenRouter")
        ui.type("API-ключ OpenRouter", "or-key")
        ui.click("Сохранить ключ")
        ui.send("Второй вопрос")
        ui.waitFor("OpenRouter reply") { ui.has("Ответ на «Второй вопрос»: 2 слов") }

        ui.click("Провайдер: OpenRouter")
        ui.click("Cloudflare Workers AI")
        ui.send("Третий вопрос тут")
        ui.waitFor("Workers AI reply") { ui.has("Ответ на «Третий вопрос тут»: 3 слов") }

        assertEquals(listOf("Привет от теста"), web.ai.prompts["gemini"])
        assertEquals(listOf("Второй вопрос"), web.ai.prompts["openrouter"])
        assertEquals(listOf("Третий вопрос тут"), web.ai.prompts["cloudflare"])
    }
}
