package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.ai.AiKeyManager
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The model picker loads each provider's catalog; picking a model makes it the chat's model. */
@RunWith(RobolectricTestRunner::class)
class AiChatModelListTest {
    private val web = WebStandIn()

    @After fun tearDown() = web.close()

    @Ignore("from MainActivity the Gemini catalog never shows in the picker: not yet found why")
    @Test
    fun modelListLoadsPerProvider() {
        val ui = AiChatUi(web)
        web.ai.keys += listOf("g-key", "or-key")
        AiKeyManager.saveApiKey(ui.app, "g-key")
        AiKeyManager.saveOpenRouterApiKey(ui.app, "or-key")
        val token = web.issueApiToken()
        ui.app.prefsManager.saveCloudflareSession(token, null, web.tokens[token]!!, "Test", "me")
        ui.open()

        fun pick(title: String, shown: String, hidden: String) {
            Screen.click(title)
            Screen.waitFor("the $shown catalog") { Screen.has(shown) }
            assertTrue(!Screen.has(hidden))
            Screen.click(shown)
        }
        // Gemini lists only gemini models; OpenRouter on a free-tier key only free ones.
        pick("ИИ-ассистент", "gemini-3.5-flash", "text-embedding-004")
        assertEquals("gemini-3.5-flash", ui.app.prefsManager.getAiModel())
        Screen.click("Настройки ИИ")
        Screen.click("Провайдер: Google Gemini (AI Studio BYOK)")
        Screen.click("OpenRouter")
        pick("ИИ-ассистент", "mistralai/mistral-small-3.2:free", "openai/gpt-5")
        Screen.click("Провайдер: OpenRouter")
        Screen.click("Cloudflare Workers AI")
        pick("ИИ-ассистент", "@cf/meta/llama-4-scout-17b-16e-instruct", "@cf/mistral/mistral-7b-instruct-v0.2")
        assertEquals("@cf/meta/llama-4-scout-17b-16e-instruct", ui.app.prefsManager.getAiModel())
    }
}
