/*
 * Shows the icon for the update-script control: a small spinner while isUpdatingScript is true,
 * and otherwise a refresh drawable tinted with updateBtnColor.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon

@Composable
internal fun UpdateScriptIcon(
    isUpdatingScript: Boolean,
    updateBtnColor: Color,
) {
    Box(contentAlignment = Alignment.Center) {
        // The spinner ignores updateBtnColor and always uses a fixed orange colour. At 12.dp it is
        // 1.dp smaller than the 13.dp icon, so switching states changes the Box's size only
        // slightly.
        if (isUpdatingScript) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                strokeWidth = 1.5.dp,
                color = Color(0xFFF38020)
            )
        } else {
            // The string resource passed here goes to the idle icon only. The spinner branch is
            // given no text.
            DornelioIcon(
                R.drawable.ic_refresh,
                Modifier.size(13.dp),
                stringResource(R.string.cf_deploy_btn_update_script),
                updateBtnColor
            )
        }
    }
}
