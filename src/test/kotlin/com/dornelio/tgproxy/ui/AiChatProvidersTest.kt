package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keys saved in AI settings; each provider's model list loads from it, and a message to it streams its reply into the chat. */
@RunWith(RobolectricTestRunner::class)
class AiChatProvidersTest {
    private val web = WebStandIn()

    @After fun tearDown() = web.close()

    @Test
    fun eachProviderStreamsAReply() {
        val app = DornelioApplication.instance
        web.ai.keys += listOf("g-key", "or-key")
        val token = web.issueApiToken()
        app.prefsManager.saveCloudflareSession(token, null, web.tokens[token]!!, "Test", "me")
        Screen.aiChat(web.baseUrl)

        // The model picker (chat title) lists the provider's catalog: Gemini only its chat models,
        // OpenRouter on a free-tier key only the free ones.
        fun pick(desc: String, id: String, hidden: String) {
            Screen.click("ИИ-ассистент")
            Screen.waitFor("the catalog with $id") { Screen.has(desc) }
            assertFalse(Screen.has(hidden))
            Screen.click(desc, last = true)
            assertEquals(id, app.prefsManager.getAiModel())
        }
        // The settings sheet stays open over the chat while the provider changes.
        Screen.click("Настройки ИИ")
        Screen.type("API-ключ Gemini", "g-key")
        Screen.click("Сохранить ключ")
        Screen.click("Обновить каталог")
        Screen.waitFor("the Gemini catalog in settings") { Screen.has("Gemini 3.5 Flash") && !Screen.has("text-embedding-004") }
        pick("Stand-in flash model", "gemini-3.5-flash", "text-embedding-004")
        Screen.aiSend("Привет от теста")
        Screen.waitFor("Gemini reply") { Screen.has("Ответ на «Привет от теста»: 3 слов") }

        Screen.click("Провайдер: Google Gemini (AI Studio BYOK)")
        Screen.click("OpenRouter")
        Screen.type("API-ключ OpenRouter", "or-key")
        Screen.click("Сохранить ключ")
        pick("Stand-in model mistralai/mistral-small-3.2:free", "mistralai/mistral-small-3.2:free", "openai/gpt-5")
        Screen.aiSend("Второй вопрос")
        Screen.waitFor("OpenRouter reply") { Screen.has("Ответ на «Второй вопрос»: 2 слов") }

        Screen.click("Провайдер: OpenRouter")
        Screen.click("Cloudflare Workers AI")
        pick("Stand-in Llama 4 Scout", "@cf/meta/llama-4-scout-17b-16e-instruct", "@cf/mistral/mistral-7b-instruct-v0.2")
        Screen.aiSend("Третий вопрос тут")
        Screen.waitFor("Workers AI reply") { Screen.has("Ответ на «Третий вопрос тут»: 3 слов") }

        assertEquals(listOf("Привет от теста"), web.ai.prompts["gemini"])
        assertEquals(listOf("Второй вопрос"), web.ai.prompts["openrouter"])
        assertEquals(listOf("Третий вопрос тут"), web.ai.prompts["cloudflare"])
    }
}
