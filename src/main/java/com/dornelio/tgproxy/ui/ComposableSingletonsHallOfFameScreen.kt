/*
 * Holds three composable lambdas for the hall of fame screen. Each is a val on an object, so every
 * caller reads the same lambda instance. lambda_1 shows HallOfFameScreen, backIcon draws a back
 * arrow and lambda_3 draws nothing.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textWhite

/** Общие экземпляры composable-лямбд экрана зала славы. */
internal object ComposableSingletonsHallOfFameScreenKt {
    internal val lambda_1: @Composable (() -> Unit) = @Composable { HallOfFameScreen() }

    /**
     * Draws a back arrow at 22 dp, tinted textWhite. Its description is the localized back action
     * string.
     */
    internal val backIcon: @Composable (() -> Unit) = @Composable {
        DornelioIcon(
            id = R.drawable.ic_arrow_left,
            contentDescription = stringResource(R.string.action_back),
            tint = textWhite,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val lambda_3: @Composable (() -> Unit) = @Composable { }
}
