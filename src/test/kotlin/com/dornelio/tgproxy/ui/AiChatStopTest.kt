package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.ai.AiHistoryManager
import com.dornelio.tgproxy.ai.AiKeyManager
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stop during a long reply closes the stream; the text stops where it was. */
@RunWith(RobolectricTestRunner::class)
class AiChatStopTest {
    private val web = WebStandIn()

    @After fun tearDown() = web.close()

    @Test
    fun stopEndsTheStream() {
        val app = DornelioApplication.instance
        web.ai.keys += "g-key"
        AiKeyManager.saveApiKey(app, "g-key")
        Screen.aiChat(web.baseUrl)
        Screen.aiSend("Напиши 2000 строк")
        Screen.waitFor("the reply to start") { Screen.has("Строка 5 из 2000") }
        Screen.clickTag()
        // The stream closes; the reply ends where it was, on screen and in the saved history.
        Screen.waitFor("the stream to close") {
            web.ai.abortedStreams.get() == 1 && Screen.has("Строка 5 из 2000") &&
                AiHistoryManager.loadMessages(app).any { it.text.contains("Строка 5 из 2000") }
        }
        // The reply is not asked for again (the client's retry) and does not go on.
        assertFalse(Screen.until(2500) { (web.ai.prompts["gemini"]?.size ?: 0) > 1 || Screen.has("Строка 2000 из 2000") })
        assertEquals(1, web.ai.prompts["gemini"]?.size)
    }
}
