/*
 * Builds a Telegram deep link for the local proxy from ProxyConfig and shows it in a dialog with a
 * QR code, the protocol description and, in SOCKS5 mode with a username, the login and password.
 * The copy button puts the link on the clipboard and shows a toast. The open button starts an
 * ACTION_VIEW intent for the link; if starting it throws, it copies the link instead.
 */
package com.dornelio.tgproxy.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.NativeProxy
import com.dornelio.tgproxy.core.ProxyConfig

/** The Telegram link of the local proxy: tg://socks with the credentials, or tg://proxy with the engine's secret. */
internal fun proxyLink(config: ProxyConfig): String = if (config.isSocks5Mode) {
    "tg://socks?server=${config.bindHost}&port=${config.activePort}" +
        (if (config.socks5Username.isNotEmpty()) "&user=${Uri.encode(config.socks5Username)}&pass=${Uri.encode(config.socks5Password)}" else "")
} else {
    "tg://proxy?server=${config.bindHost}&port=${config.activePort}&secret=${NativeProxy.getSecretWithPrefix().orEmpty()}"
}

/**
 * Any exception, including a failed clipboard cast or a clipboard write, is caught and shown as
 * the failure toast. The success toast wording depends on isSocks5.
 */
internal fun copyProxyLink(context: Context, link: String, isSocks5: Boolean) {
    try {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("proxy", link))
        Toast.makeText(context, if (isSocks5) R.string.tg_connect_toast_socks5_copied else R.string.tg_connect_toast_mtproto_copied, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, R.string.toast_link_copy_failed, Toast.LENGTH_SHORT).show()
    }
}

/** Shows the proxy link with its QR code; copies it or hands it to Telegram. */
@Composable
internal fun TelegramConnectDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val config = DornelioApplication.instance.config
    val isSocks5 = config.isSocks5Mode
    // The link is rebuilt only when the port, mode, username or password change. bindHost and the
    // MTProto secret are not keys, so a change to them while the dialog is open does not refresh
    // the link.
    val link = remember(config.activePort, isSocks5, config.socks5Username, config.socks5Password) { proxyLink(config) }
    // The QR bitmap is rebuilt only when the link text changes. It is 480px, black on white, and
    // may be null, in which case only the text link is shown.
    val qr = remember(link) { QrCodeGenerator.generateQrBitmap(link, sizePx = 480, darkColor = android.graphics.Color.BLACK, backgroundColor = android.graphics.Color.WHITE) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.tg_connect_dialog_title)) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.tg_connect_dialog_subtitle))
                Spacer(Modifier.height(8.dp))
                Text(stringResource(if (isSocks5) R.string.tg_connect_proto_socks5 else R.string.tg_connect_proto_mtproto))
                Text(stringResource(if (isSocks5) R.string.tg_connect_socks5_desc else R.string.tg_connect_mtproto_desc))
                // The credentials are printed in plain text only when a username is set. A
                // password without a username is neither shown here nor put in the link.
                if (isSocks5 && config.socks5Username.isNotEmpty()) {
                    Text(stringResource(R.string.tg_connect_socks5_login_prefix) + " " + config.socks5Username)
                    Text(stringResource(R.string.tg_connect_socks5_pass_prefix) + " " + config.socks5Password)
                }
                Spacer(Modifier.height(8.dp))
                if (qr != null) {
                    Image(qr.asImageBitmap(), stringResource(R.string.wm_qr_code_desc), Modifier.size(200.dp))
                }
                Text(link)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.tg_connect_footnote_title))
                Text(stringResource(R.string.tg_connect_footnote_desc))
            }
        },
        confirmButton = {
            Row {
                TextButton(onClick = { copyProxyLink(context, link, isSocks5) }) {
                    Text(stringResource(R.string.tg_action_copy_link))
                }
                TextButton(onClick = {
                    try {
                        // NEW_TASK is added because the start goes through a plain Context. The
                        // dialog is dismissed only after startActivity returns without throwing.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        onDismiss()
                    } catch (e: Exception) {
                        copyProxyLink(context, link, isSocks5)
                    }
                }) {
                    Text(stringResource(R.string.tg_connect_btn_open_tg))
                }
            }
        }
    )
}
