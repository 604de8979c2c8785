/*
 * Shows a modal warning card with three tinted icons, a category line, a title, a description and
 * two actions whose callbacks come from the caller. The dialog keeps no state, so the caller
 * decides when it is shown and when it is hidden. Three Canvas composables below draw a padlock, a
 * radar with a blip and a shield. Every size in them is a fraction of the 30 dp canvas, so the
 * shapes scale with screen density.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.amoledSurface
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Shown at start when the build check finds an unofficial or modified build (and on request from
 * About). It informs only: "download official" opens the release page, "dismiss" closes it.
 */
@Composable
fun UnofficialBuildDialog(onDismiss: () -> Unit, onDownloadOfficial: () -> Unit) {
    // Colors are ARGB hex literals with a full FF alpha byte. Amber tints only the lock and cyan
    // only the shield. Red tints the radar and is also used for the border, the category text and
    // the main button.
    val warningAmber = Color(0xFFFFB703)
    val alertRed = Color(0xFFFF3B3B)
    val telegramCyan = Color(0xFF26A5E4)
    // onDismissRequest gets the same callback as the dismiss button, so with the Dialog defaults a
    // back press or a tap outside the card acts like tapping dismiss.
    Dialog(onDismissRequest = onDismiss) {
        // The border is the alert red at 45% alpha, drawn around the theme's surface color.
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = amoledSurface,
            border = BorderStroke(1.dp, alertRed.copy(alpha = 0.45f)),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Each call returns a composable, and the trailing () invokes it right away
                    // with one of the three tints.
                    UnofficialBuildLockIconContent(warningAmber)()
                    UnofficialBuildRadarIconContent(alertRed)()
                    UnofficialBuildShieldIconContent(telegramCyan)()
                }
                Text(stringResource(R.string.unofficial_dialog_category), color = alertRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.unofficial_dialog_title), color = textWhite, fontSize = 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(stringResource(R.string.unofficial_dialog_desc), color = textMuted, fontSize = 13.sp, lineHeight = 18.sp, textAlign = TextAlign.Center)
                // This button only calls onDownloadOfficial and does not dismiss anything itself,
                // so the caller must hide the dialog if it should close.
                Button(
                    onClick = onDownloadOfficial,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = alertRed, contentColor = Color.White),
                ) { Text(stringResource(R.string.unofficial_dialog_btn_download), fontWeight = FontWeight.Bold) }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.unofficial_dialog_btn_dismiss), color = textMuted) }
            }
        }
    }
}

/** A padlock. */
@Composable
internal fun DornelioGatewayLockIcon(color: Color) {
    // Every length below is a fraction of the width w. For example, at 30 px wide the stroke is
    // 2.4 px.
    Canvas(Modifier.size(30.dp)) {
        val w = size.width
        val stroke = Stroke(width = w * 0.08f)
        // A start angle of 180° with a 180° sweep draws the top half of an oval 0.44w wide and
        // 0.5w tall whose top is at 0.12w. The shackle therefore ends at the oval's mid height,
        // 0.37w.
        drawArc(color, 180f, 180f, false, Offset(w * 0.28f, w * 0.12f), Size(w * 0.44f, w * 0.5f), style = stroke)
        // No style is given, so the body is filled: it spans 0.18w to 0.82w across and 0.42w to
        // 0.90w down, with corners rounded by 0.08w.
        drawRoundRect(color, Offset(w * 0.18f, w * 0.42f), Size(w * 0.64f, w * 0.48f), androidx.compose.ui.geometry.CornerRadius(w * 0.08f))
    }
}

/** A radar sweep with a blip: something foreign detected. */
@Composable
internal fun DornelioCounterfeitRadarIcon(color: Color) {
    Canvas(Modifier.size(30.dp)) {
        val c = center
        // r is half the smaller side. The outer ring at 0.92r with a 0.1r stroke reaches 0.97r, so
        // it stays inside the canvas.
        val r = size.minDimension / 2f
        drawCircle(color, r * 0.92f, c, style = Stroke(width = r * 0.1f))
        drawCircle(color, r * 0.5f, c, style = Stroke(width = r * 0.08f))
        // The sweep line goes up and to the right at 45°, 0.7r along each axis, which makes it
        // about 0.99r long.
        drawLine(color, c, Offset(c.x + r * 0.7f, c.y - r * 0.7f), strokeWidth = r * 0.1f)
        // The blip is a filled dot of radius 0.14r, placed down and to the left of the center.
        drawCircle(color, r * 0.14f, Offset(c.x - r * 0.35f, c.y + r * 0.25f))
    }
}

/** A shield. */
@Composable
internal fun DornelioSecurityShieldIcon(color: Color) {
    Box(Modifier.size(30.dp)) {
        Canvas(Modifier.size(30.dp)) {
            val w = size.width
            val p = Path().apply {
                // The path runs from the top center to the right shoulder, curves to the bottom
                // tip at 0.94w, and curves back to the left shoulder. close() then adds the
                // straight edge back to the top.
                moveTo(w * 0.5f, w * 0.06f)
                lineTo(w * 0.88f, w * 0.2f)
                quadraticTo(w * 0.88f, w * 0.72f, w * 0.5f, w * 0.94f)
                quadraticTo(w * 0.12f, w * 0.72f, w * 0.12f, w * 0.2f)
                close()
            }
            // The shield is only outlined, with a stroke 0.08w wide.
            drawPath(p, color, style = Stroke(width = w * 0.08f))
        }
    }
}
