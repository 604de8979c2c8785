package com.dornelio.tgproxy.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.ai.OpenRouterAiClient
import com.dornelio.tgproxy.service.cloudflare.CloudflareNetworkClient
import com.dornelio.tgproxy.stubs.WebStandIn

/** The AI chat overlay opened from the home toolbar, its providers pointed at the web stand-in. */
class AiChatUi(val web: WebStandIn) {
    val app = DornelioApplication.instance

    init {
        app.prefsManager.setAiBaseUrl("${web.baseUrl}/v1beta")
        app.prefsManager.setAiSmartDnsEnabled(false)
        OpenRouterAiClient.BASE_URL = "${web.baseUrl}/api/v1"
        CloudflareNetworkClient.apiBaseUrl = "${web.baseUrl}/client/v4"
    }

    fun open() = Screen.home().also { Screen.clickToolbar(4) }

    /** The send / stop button next to the input. */
    fun tapSendOrStop() {
        fun walk(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.OnClick) != null) n else n.children.firstNotNullOfOrNull(::walk)
        walk(Screen.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "ai_chat_send" })!!
            .config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle(300)
    }

    fun send(text: String) {
        Screen.type("Сообщение", text)
        tapSendOrStop()
    }
}
