package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import java.security.SecureRandom

private fun randomToken(length: Int): String {
    val chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    val rnd = SecureRandom()
    return (1..length).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
}

/** Asks for the SOCKS5 username and password before the SOCKS5 proxy starts; both are required. */
@Composable
internal fun Socks5AuthRequiredDialog(onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    val config = DornelioApplication.instance.config
    var user by remember { mutableStateOf(config.socks5Username) }
    var pass by remember { mutableStateOf(config.socks5Password) }
    var tried by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.socks5_auth_dialog_title)) },
        text = {
            Column {
                Text(stringResource(R.string.socks5_auth_dialog_desc))
                OutlinedTextField(
                    value = user,
                    onValueChange = { user = it.trim() },
                    label = { Text(stringResource(R.string.socks5_auth_field_username)) },
                    placeholder = { Text(stringResource(R.string.socks5_auth_hint_username)) },
                    isError = tried && user.isBlank(),
                    supportingText = if (tried && user.isBlank()) ({ Text(stringResource(R.string.socks5_auth_err_username_required)) }) else null,
                    singleLine = true
                )
                OutlinedTextField(
                    value = pass,
                    onValueChange = { pass = it.trim() },
                    label = { Text(stringResource(R.string.socks5_auth_field_password)) },
                    placeholder = { Text(stringResource(R.string.socks5_auth_hint_password)) },
                    isError = tried && pass.isBlank(),
                    supportingText = if (tried && pass.isBlank()) ({ Text(stringResource(R.string.socks5_auth_err_password_required)) }) else null,
                    singleLine = true
                )
            }
        },
        confirmButton = {
            Row {
                TextButton(onClick = {
                    user = "u" + randomToken(7)
                    pass = randomToken(16)
                }) { Text(stringResource(R.string.socks5_auth_btn_generate_random)) }
                TextButton(onClick = {
                    tried = true
                    if (user.isNotBlank() && pass.isNotBlank()) onSave(user, pass)
                }) { Text(stringResource(R.string.socks5_auth_btn_save_and_start)) }
            }
        }
    )
}
