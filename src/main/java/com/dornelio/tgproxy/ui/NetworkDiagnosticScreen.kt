/*
 * Provides two screens reached from the navigation: a list of network checks and a text diagnostic
 * report. runNetworkChecks runs its checks in order and blocks while doing so: a TCP connect to
 * the local proxy port, a connect for each default Telegram DC, and an HTTP GET of the speed
 * host's trace page. Each check is wrapped, so a failure becomes a failed DiagnosticCheck instead
 * of an exception. NetworkDiagnosticScreen runs the checks on the IO dispatcher and replaces its
 * list only once they have all finished. DiagnosticReportScreen builds its report once and offers
 * a copy to the clipboard.
 */
package com.dornelio.tgproxy.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.TunnelSpeedTestEngine
import com.dornelio.tgproxy.core.defaultTelegramDcs
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.bloodRed
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.util.DiagnosticReportGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/** One check of the diagnostics screen: its name, whether it passed, the time it took and what it found. */
data class DiagnosticCheck(val name: String, val ok: Boolean, val ms: Long, val detail: String)

/** The checks: the local proxy listener, each Telegram DC, and the speed host's trace, each timed. */
internal fun runNetworkChecks(): List<DiagnosticCheck> {
    val config = DornelioApplication.instance.config
    /**
     * Elapsed time is nanoseconds divided down to whole milliseconds, so 1,499,999 ns gives 1 ms.
     * Any Exception gives ok=false, ms=-1 and the exception message, or its class name when there
     * is no message. Each result is logged on its way out.
     */
    fun timed(name: String, block: () -> String): DiagnosticCheck {
        val start = System.nanoTime()
        return try {
            val detail = block()
            DiagnosticCheck(name, true, (System.nanoTime() - start) / 1_000_000, detail)
        } catch (e: Exception) {
            DiagnosticCheck(name, false, -1, e.message ?: e.javaClass.simpleName)
        }.also { AppLogger.i("NetworkDiagnostic", "${it.name}: ${if (it.ok) "ok ${it.ms} ms" else "fail ${it.detail}"}") }
    }
    fun connect(host: String, port: Int): String {
        // The connect gives up after 1500 ms. use closes the socket right after, so the check only
        // shows that the port accepts connections.
        Socket().use { it.connect(InetSocketAddress(host, port), 1500) }
        return "$host:$port"
    }
    val checks = mutableListOf(timed("Local proxy ${config.bindHost}:${config.activePort}") { connect("127.0.0.1", config.activePort) })
    /**
     * Read once, so every DC check in this run uses the same override.
     */
    val override = TunnelSpeedTestEngine.telegramDcAddressOverride
    defaultTelegramDcs().forEach { dc ->
        checks += timed(dc.name) {
            if (override != null) connect(override.substringBeforeLast(":"), override.substringAfterLast(":").toInt()) else connect(dc.ip, dc.port)
        }
    }
    checks += timed("Edge trace") {
        val conn = URL("${TunnelSpeedTestEngine.speedTestBaseUrl}/cdn-cgi/trace").openConnection() as HttpURLConnection
        // Both the connect and the read time out after 3 s.
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        try {
            // Reading responseCode sends the request. Any non-2xx response fails the check with a
            // detail such as "HTTP 503".
            if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn.responseCode}")
            // The detail is the first line starting with "colo=", or "colo=?" when the body has no
            // such line.
            conn.inputStream.bufferedReader().readText().lineSequence().firstOrNull { it.startsWith("colo=") } ?: "colo=?"
        } finally {
            // Runs on both the success path and the throw path.
            conn.disconnect()
        }
    }
    return checks
}

/** The "diagnostics" screen: runs the checks on entry (and again on demand) and opens the report. */
@Composable
fun NetworkDiagnosticScreen(onBack: () -> Unit, onOpenReport: () -> Unit) {
    // Leaving the composition cancels this scope, so a run still in progress does not update the
    // list afterwards.
    val scope = rememberCoroutineScope()
    val checks = remember { mutableStateListOf<DiagnosticCheck>() }
    // Guards against overlap: a tap on run again while checks are running does nothing.
    val running = remember { mutableStateOf(false) }
    val run = {
        if (!running.value) {
            running.value = true
            scope.launch {
                val result = withContext(Dispatchers.IO) { runNetworkChecks() }
                // The old results stay on screen until the new run has finished, then the list is
                // swapped in one step.
                checks.clear()
                checks.addAll(result)
                running.value = false
            }
        }
    }
    // Runs once when the screen first appears.
    LaunchedEffect(Unit) { run() }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { DornelioIcon(id = R.drawable.ic_arrow_left, contentDescription = stringResource(R.string.action_back), tint = textWhite, modifier = Modifier.size(22.dp)) }
            Text(stringResource(R.string.diagnostics_title), color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        if (running.value) Text(stringResource(R.string.diagnostics_running), color = textMuted, fontSize = 12.sp)
        checks.forEach { c ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(c.name, color = textWhite, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // A failed check shows only FAIL. Its detail goes to the log, not to this screen.
                Text(if (c.ok) "OK ${c.ms} ms" else "FAIL", color = if (c.ok) activeGreenLed else bloodRed, fontSize = 13.sp)
            }
        }
        Row(Modifier.padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Text(stringResource(R.string.diagnostics_run_again), color = activeGreenLed, fontSize = 14.sp, modifier = Modifier.clickable(onClick = run).padding(6.dp))
            Text(stringResource(R.string.diagnostic_report_title), color = activeGreenLed, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onOpenReport).padding(6.dp))
        }
    }
}

/** The "diagnostic_report" screen: the generated report as text, with a copy action. */
@Composable
fun DiagnosticReportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Generated once, when the screen is first composed, on the main thread. The copy action
    // reuses this same string.
    val report = remember { DiagnosticReportGenerator.generateReport(context) }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { DornelioIcon(id = R.drawable.ic_arrow_left, contentDescription = stringResource(R.string.action_back), tint = textWhite, modifier = Modifier.size(22.dp)) }
            Text(stringResource(R.string.diagnostic_report_title), color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Resolved here because stringResource can only be called during composition, not
            // inside the semantics block.
            val copyLabel = stringResource(R.string.action_copy)
            IconButton(modifier = Modifier.semantics { contentDescription = copyLabel }, onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("report", report))
                Toast.makeText(context, context.getString(R.string.diagnostics_report_copied), Toast.LENGTH_SHORT).show()
            }) { DornelioIcon(id = R.drawable.ic_copy, contentDescription = stringResource(R.string.action_copy), tint = textWhite, modifier = Modifier.size(20.dp)) }
        }
        // Only the report text scrolls; the header row stays in place.
        Text(report, color = textWhite, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.verticalScroll(rememberScrollState()))
    }
}
