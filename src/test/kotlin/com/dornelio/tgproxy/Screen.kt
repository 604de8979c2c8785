package com.dornelio.tgproxy

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsProperties.TestTag
import com.dornelio.tgproxy.ai.OpenRouterAiClient
import com.dornelio.tgproxy.service.DornelioVpnService
import com.dornelio.tgproxy.service.ProxyForegroundService
import com.dornelio.tgproxy.service.cloudflare.CloudflareNetworkClient
import com.dornelio.tgproxy.service.UpdateManager
import com.dornelio.tgproxy.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Reads and drives what is on screen: Compose semantics of every window root, and a PNG of them. */
object Screen {
    /** Starts the activity a launcher starts: the MAIN/LAUNCHER entry of this package. */
    fun launch(releases: String = "http://127.0.0.1:1/releases"): ActivityController<MainActivity> {
        resetCompose()
        // The background update check asks this machine (by default a closed port) rather than the release feed.
        UpdateManager.releasesUrl = releases
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        val target = info.targetActivity ?: info.name
        check(target == MainActivity::class.java.name) { "launcher opens $target" }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { last = it; idle() }
    }

    private var last: ActivityController<*>? = null

    /** Keeps [controller] to be closed by the next [closeLast]. */
    fun track(controller: ActivityController<*>) {
        closeLast()
        last = controller
    }

    /** Destroys the activity the last launch (or [track]) started: its composition would go on animating in the next test. */
    fun closeLast() {
        last?.let { runCatching { it.pause().stop().destroy() } }
        last = null
    }

    /** The proxy service the app started, once [runServices] ran it. */
    var service: ServiceController<ProxyForegroundService>? = null
    private var startId = 0

    /** The VPN service the app started, once [runServices] ran it. */
    var vpnService: ServiceController<DornelioVpnService>? = null

    /** Runs what Robolectric only records: the app's starts of the proxy and VPN services (a stopped one is destroyed). */
    fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            when (intent.component?.className) {
                ProxyForegroundService::class.java.name -> (service?.takeIf { it.get().application === app && !shadowOf(it.get()).isStoppedBySelf }
                    ?: Robolectric.buildService(ProxyForegroundService::class.java, intent).create().also { service = it })
                    .withIntent(intent).startCommand(0, ++startId)
                DornelioVpnService::class.java.name -> (vpnService?.takeIf { it.get().application === app && !shadowOf(it.get()).isStoppedBySelf }
                    ?: Robolectric.buildService(DornelioVpnService::class.java, intent).create().also { vpnService = it })
                    .withIntent(intent).startCommand(0, ++startId)
            }
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        vpnService?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); vpnService = null } }
    }

    /** Runs services and frames (the app's IO threads run meanwhile) until [done], false after [timeoutMs] of real time. */
    fun until(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            runServices()
            idle(48)
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Runs [ms] of the main looper's clock one frame at a time (the screen animates on every frame). */
    fun idle(ms: Long = 1500) = repeat(((ms + 15) / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * Compose keeps one UI dispatcher per JVM, tied to the first test's Choreographer: it is pointed at this
     * test's, and frames wait for the test's clock (animations ask for a frame on every frame).
     */
    fun resetCompose() {
        closeLast()
        service?.let { runCatching { it.destroy() } }
        service = null
        // WarpProfileManager keeps one instance (and its pings) per JVM, made on the first test's application.
        com.dornelio.tgproxy.service.WarpProfileManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        ShadowChoreographer.setPaused(true)
        // FileProvider keeps each authority's roots for the process; every test has its own data directories.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("choreographer").set(dispatcher, choreographer)
        field("scheduledFrameDispatch").set(dispatcher, false)
        field("scheduledTrampolineDispatch").set(dispatcher, false)
        AndroidUiFrameClock::class.java.getDeclaredField("choreographer").apply { isAccessible = true }
            .set(dispatcher.frameClock, choreographer)
    }

    private fun roots(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = wmg.javaClass.getDeclaredField("mRoots").apply { isAccessible = true }
        return (field.get(wmg) as List<*>).mapNotNull { it?.javaClass?.getMethod("getView")?.invoke(it) as View? }
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return roots().flatMap(::composeRoots).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun labels(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text, field value and content description on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap(::labels)

    fun has(text: String) = texts().any { it.contains(text) }

    /** Starts the app past the first-run guide and closes the unofficial-build dialog it shows here. */
    fun home(releases: String = "http://127.0.0.1:1/releases"): ActivityController<MainActivity> {
        // A returning user: the first-run guide and the VPN introduction were seen.
        (RuntimeEnvironment.getApplication() as DornelioApplication).prefsManager.apply { isOnboardingCompleted = true; setVpnOnboardingSeen() }
        return launch(releases).also { click("Dismiss") }
    }

    /** Points the three AI clients at [base] (the web stand-in) and opens the AI chat from the home toolbar. */
    fun aiChat(base: String): ActivityController<MainActivity> {
        (RuntimeEnvironment.getApplication() as DornelioApplication).prefsManager.apply { setAiBaseUrl("$base/v1beta"); setAiSmartDnsEnabled(false) }
        OpenRouterAiClient.BASE_URL = "$base/api/v1"
        CloudflareNetworkClient.apiBaseUrl = "$base/client/v4"
        return home().also { clickToolbar(4) }
    }

    /** Clicks the first clickable node at or under the one tagged [tag] (the AI chat's send / stop button: "ai_chat_send"). */
    fun clickTag(tag: String = "ai_chat_send") {
        fun walk(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.OnClick) != null) n else n.children.firstNotNullOfOrNull(::walk)
        walk(nodes().first { it.config.getOrNull(TestTag) == tag })!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle(300)
    }

    /** Types [text] into the AI chat's input and sends it. */
    fun aiSend(text: String) {
        type("Сообщение", text)
        clickTag()
    }

    /** Types [text] into the editable field [nth] in tree order on screen (negative counts from the last one). */
    fun typeAt(text: String, nth: Int = -1) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields[if (nth < 0) fields.size + nth else nth].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle(300)
    }

    /** Types [value] into the text field labelled (or holding) [label]. */
    fun type(label: String, value: String) {
        val all = nodes()
        var node: SemanticsNode? = all.firstOrNull { n -> labels(n).any { it == label } } ?: all.first { n -> labels(n).any { it.contains(label) } }
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        checkNotNull(node) { "no field at $label" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle(300)
    }

    /** Runs the clock until [ok] holds (work on other threads goes on meanwhile), at most 20 s of wall time. */
    fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${texts()}" }
            idle(48)
            layout()
            Thread.sleep(20)
        }
    }

    /** Clicks the nearest clickable node at or above the (first, or with [last] the topmost) one labelled [label]. */
    fun click(label: String, index: Int = 0, last: Boolean = false) {
        fun clickable(n: SemanticsNode?): SemanticsNode? =
            if (n == null || n.config.getOrNull(SemanticsActions.OnClick) != null) n else clickable(n.parent)
        val matches = nodes().filter { n -> labels(n).any { it == label } }
        val all = if (index > 0) listOfNotNull(clickable(matches[index])) else matches.mapNotNull(::clickable)
        check(all.isNotEmpty()) { "nothing clickable at $label in ${texts()}" }
        val node = if (last) all.last() else all.first()
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }


    /** Moves the slider whose range is [range] (the first one on screen) to [value], as a drag ending there. */
    fun slide(range: ClosedFloatingPointRange<Float>, value: Float) {
        nodes().first { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == range && it.config.getOrNull(SemanticsActions.SetProgress) != null }
            .config[SemanticsActions.SetProgress].action!!.invoke(value)
        idle(300)
    }

    /** Presses the system back button in the activity the last launch started. */
    fun back() {
        (last!!.get() as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Drags home down from below the toolbar by a third of the screen (the worker-manager pull-down). */
    fun pullDown() {
        val root = (last!!.get() as android.app.Activity).window.decorView
        val x = root.width / 2f
        val y0 = root.height / 5f
        val t = android.os.SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) = root.dispatchTouchEvent(
            android.view.MotionEvent.obtain(t, t + i * 16L, action, x, y0 + root.height / 3f * i / 10, 0))
        send(android.view.MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { send(android.view.MotionEvent.ACTION_MOVE, it); idle(16) }
        send(android.view.MotionEvent.ACTION_UP, 10)
        idle()
    }

    /**
     * The home toolbar's icon buttons left to right (logs, history, sleep timer, snake, AI chat, update,
     * settings): its drawn icons carry no label, so they are found by place and size (36 dp squares at the top).
     */
    fun toolbar(): List<SemanticsNode> {
        val density = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        return nodes().filter { n ->
            val b = n.boundsInRoot
            n.config.getOrNull(SemanticsActions.OnClick) != null && b.top < 120 * density &&
                Math.abs(b.width - 36 * density) < 2 && Math.abs(b.height - 36 * density) < 2
        }.sortedBy { it.boundsInRoot.left }
    }

    /** Clicks the first switch (toggleable node) after the node labelled [label], in tree order. */
    fun toggleAfter(label: String) {
        val all = nodes()
        val from = all.indexOfFirst { n -> labels(n).any { it == label } }
        all.drop(from).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Sets the last slider on screen (the top window's) to [value]. */
    fun slide(value: Float) {
        nodes().last { it.config.getOrNull(SemanticsActions.SetProgress) != null }.config[SemanticsActions.SetProgress].action!!.invoke(value)
        idle()
    }

    fun clickToolbar(index: Int) {
        toolbar()[index].config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** True when a socket connect to 127.0.0.1:[port] succeeds. */
    fun accepts(port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500); true }
    } catch (e: Exception) {
        false
    }

    /**
     * Measures and lays out every Compose root. Robolectric draws no window by itself, and a Compose view lays out again
     * only when drawn: without this a lazy list (a sheet's model catalog) composes no new items, and the snake's
     * autopilot round never starts.
     */
    fun layout() = roots().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }

    /** What the graphics-layer blocks (Modifier.graphicsLayer { }) of [info]'s own modifiers set, each run on a fresh scope. */
    fun layers(info: LayoutInfo): List<GraphicsLayerScope> =
        info.getModifierInfo().map { it.modifier }.filter { it.javaClass.simpleName == "BlockGraphicsLayerElement" }.map { element ->
            @Suppress("UNCHECKED_CAST")
            val block = element.javaClass.declaredFields.first { it.type == Function1::class.java }.apply { isAccessible = true }.get(element) as GraphicsLayerScope.() -> Unit
            GraphicsLayerScope().apply(block)
        }

    /** Draws every window root into one PNG at [file]. */
    fun png(file: File) {
        val views = roots().filter { it.width > 0 && it.height > 0 }
        val bitmap = Bitmap.createBitmap(views.maxOf { it.width }, views.maxOf { it.height }, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { it.draw(canvas) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
