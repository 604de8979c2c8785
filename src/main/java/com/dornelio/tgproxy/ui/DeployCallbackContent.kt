/*
 * Renders a single-line field for pasting a redirect URL, an optional error line and a confirm
 * button that checks the URL and passes it to CloudflareOAuthManager.processCallbackUrl. The input
 * text and the error message live in MutableState holders owned by the caller, so the caller sees
 * each edit and failure. DeployCallbackContent only wraps that state. The top-level
 * DeployCallbackUrlInput builds one per call and runs its Content inside the caller's
 * AnimatedVisibilityScope. Any edit to the field clears the error, so a message stays visible only
 * until the next keystroke.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.cloudflare.CloudflareOAuthManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.ui.theme.springPress

/**
 * Keeps no state of its own: every read and write goes straight to the two holders passed in, so
 * creating a fresh instance on each composition loses nothing.
 */
internal class DeployCallbackContent(
    private val deployCallbackUrlInput: MutableState<String>,
    private val deployCallbackError: MutableState<String?>,
) {
    /**
     * Declared as an AnimatedVisibilityScope extension, so it can only be called from inside such
     * a scope.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each change stores the new text and sets the error to null, which removes the error
            // row below until the next failed confirm.
            OutlinedTextField(
                value = deployCallbackUrlInput.value,
                onValueChange = { deployCallbackUrlInput.value = it; deployCallbackError.value = null },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(
                    color = textWhite, fontSize = 11.sp, fontFamily = FontFamily.Monospace
                ),
                placeholder = { Text(stringResource(R.string.cf_paste_url_hint), fontSize = 10.5.sp) },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = CfOrange, unfocusedBorderColor = amoledBorder,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    cursorColor = CfOrange
                )
            )
            // The error row exists only while the error state is non-null; with null, no Text is
            // emitted and no extra spacing is added.
            deployCallbackError.value?.let {
                Text(
                    it, color = Color(0xFFEF4444), fontSize = 10.5.sp
                )
            }
            Surface(
                modifier = Modifier.fillMaxWidth().height(32.dp).clip(RoundedCornerShape(8.dp))
                    .springPress {
                        // The pasted redirect URL must carry the OAuth authorization code
                        val url = deployCallbackUrlInput.value.trim()
                        if (!url.contains("code=")) {
                            deployCallbackError.value = "Ссылка должна содержать параметр code="
                            return@springPress
                        }
                        // On a true result nothing is written here, so the error stays null and
                        // any further reaction is left to the manager or the caller.
                        val success = CloudflareOAuthManager.processCallbackUrl(url)
                        if (!success) {
                            deployCallbackError.value = "Ошибка обработки ссылки или несовпадение state"
                        }
                    },
                shape = RoundedCornerShape(8.dp),
                color = CfOrange.copy(alpha = 0.16f),
                border = BorderStroke(1.dp, CfOrange.copy(alpha = 0.6f))
            ) {
                // The Box fills the 32dp surface so the label is centred both horizontally and
                // vertically.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.cf_confirm_callback), color = CfOrange, fontSize = 12.sp)
                }
            }
        }
    }
}

/** The callback-URL field of the deploy section (CloudflareDeploySectionContent). */
@Composable
internal fun AnimatedVisibilityScope.DeployCallbackUrlInput(
    deployCallbackUrlInput: MutableState<String>,
    deployCallbackError: MutableState<String?>,
) = with(DeployCallbackContent(deployCallbackUrlInput, deployCallbackError)) { Content() }
