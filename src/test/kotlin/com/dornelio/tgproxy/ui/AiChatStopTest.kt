package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.ai.AiKeyManager
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        val ui = AiChatUi(web)
        web.ai.keys += "g-key"
        AiKeyManager.saveApiKey(ui.app, "g-key")
        ui.open()
        ui.send("Напиши 400 строк")
        Screen.waitFor("the reply to start") { Screen.has("Строка 5 из 400") }
        ui.tapSendOrStop()
        Screen.waitFor("the stream to close") { web.ai.abortedStreams.get() == 1 }
        // Longer than the client's retry pause: a stopped reply is not asked for again.
        Thread.sleep(2000)
        Screen.idle(500)
        assertTrue(Screen.has("Строка 5 из 400") && !Screen.has("Строка 400 из 400"))
        assertEquals(1, web.ai.prompts["gemini"]?.size)
    }
}
