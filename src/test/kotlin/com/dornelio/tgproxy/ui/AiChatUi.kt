package com.dornelio.tgproxy.ui

import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.ai.OpenRouterAiClient
import com.dornelio.tgproxy.service.cloudflare.CloudflareNetworkClient
import com.dornelio.tgproxy.stubs.WebStandIn
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The AI chat overlay against the web stand-in, read and driven through Compose semantics. */
class AiChatUi(val web: WebStandIn) {
    val app = DornelioApplication.instance

    init {
        com.dornelio.tgproxy.Screen.closeLast()
        // Compose keeps one UI dispatcher per JVM, tied to the first test's Choreographer.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("choreographer").set(dispatcher, Choreographer.getInstance())
        field("scheduledFrameDispatch").set(dispatcher, false)
        field("scheduledTrampolineDispatch").set(dispatcher, false)
        AndroidUiFrameClock::class.java.getDeclaredField("choreographer").apply { isAccessible = true }
            .set(dispatcher.frameClock, Choreographer.getInstance())
        app.prefsManager.setAiBaseUrl("${web.baseUrl}/v1beta")
        app.prefsManager.setAiSmartDnsEnabled(false)
        OpenRouterAiClient.BASE_URL = "${web.baseUrl}/api/v1"
        CloudflareNetworkClient.apiBaseUrl = "${web.baseUrl}/client/v4"
    }

    /** Opens the chat the way the home toolbar does: the overlay shown over the activity. */
    fun open() = Robolectric.buildActivity(ComponentActivity::class.java).create().also { c ->
        com.dornelio.tgproxy.Screen.track(c)
        val show = mutableStateOf(true)
        val prompt = mutableStateOf<String?>(null)
        c.get().setContent { AnimatedVisibility(show.value) { AiChatOverlay(show, prompt) } }
        c.start().resume().visible()
        idle(1500)
    }

    private fun roots(): List<ViewRootForTest> {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = (wmg.javaClass.getDeclaredField("mRoots").apply { isAccessible = true }.get(wmg) as List<*>)
            .mapNotNull { it?.javaClass?.getMethod("getView")?.invoke(it) as View? }
        fun walk(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        return views.flatMap(::walk)
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return roots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun labels(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts() = nodes().flatMap(::labels)

    fun has(text: String) = texts().any { it.contains(text) }

    /** Runs the looper and lays out every Compose root (the looper alone does not lay them out here). */
    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun act(node: SemanticsNode?, what: String, action: (SemanticsNode) -> Unit) {
        var n = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        action(checkNotNull(n) { "nothing to act on at $what" })
        idle(300)
    }

    /** Clicks the nearest clickable node at or above the one labelled exactly [label]. */
    fun click(label: String) = act(nodes().first { n -> labels(n).any { it == label } }, label) {
        it.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Types into the text field labelled (or holding) [label]. */
    fun type(label: String, value: String) = act(nodes().first { n -> labels(n).any { it.contains(label) } }, label) {
        it.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    /** The send / stop button next to the input. */
    fun tapSendOrStop() {
        fun walk(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.OnClick) != null) n else n.children.firstNotNullOfOrNull(::walk)
        act(walk(nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "ai_chat_send" }), "send") {
            it.config[SemanticsActions.OnClick].action!!.invoke()
        }
    }

    fun send(text: String) {
        type("Сообщение", text)
        tapSendOrStop()
    }

    fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${texts()} ${web.ai.prompts}" }
            idle()
            Thread.sleep(20)
        }
    }
}
