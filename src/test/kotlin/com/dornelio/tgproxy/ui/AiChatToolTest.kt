package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.ai.AiKeyManager
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A diagnostic question makes the model call a tool; its result is shown and answered. */
@RunWith(RobolectricTestRunner::class)
class AiChatToolTest {
    private val web = WebStandIn()

    @After fun tearDown() = web.close()

    @Test
    fun diagnosticQuestionRunsAToolAndShowsItsResult() {
        val app = DornelioApplication.instance
        web.ai.keys += "g-key"
        AiKeyManager.saveApiKey(app, "g-key")
        Screen.aiChat(web.baseUrl)
        Screen.aiSend("Проведи диагностику, почему не работает прокси?")
        // The answer streams in: its last key (sorted) shows once the whole of it has come.
        Screen.waitFor("the answer to the tool result") { Screen.has("Результат инструмента:") && Screen.has("uptime_sec=") }
        assertTrue(Screen.has("Инструмент get_service_status"))
        // The card shows the tool's JSON; that JSON went back to the model, whose answer reads it.
        val running = app.proxyServer.isRunning
        assertTrue(Screen.has("\"is_running\": $running") && Screen.has("is_running=$running"))
        assertTrue(web.ai.prompts["gemini"]!!.last().contains("\"is_running\":$running"))
    }

    @Test
    fun failureLogsReachTheModelWithKeysAndAddressesMasked() {
        val app = DornelioApplication.instance
        web.ai.keys += "g-key"
        AiKeyManager.saveApiKey(app, "g-key")
        Screen.aiChat(web.baseUrl)
        AppLogger.w("Uplink", "key AIzaSy${"a".repeat(32)}- refused from 2001:db8::8a2e:370:7334")
        Screen.aiSend("get_recent_failure_logs")
        Screen.waitFor("the tool result at the model") { web.ai.prompts["gemini"]?.last()?.contains("total_failures_found") == true }
        val sent = web.ai.prompts["gemini"]!!.last()
        assertTrue(sent, "refused from" in sent && "AIzaSy" !in sent && "370:7334" !in sent)
    }
}
