/*
 * Builds a Compose preview sheet for eight DornelioMediaArcadeIconType entries. A hard-coded list
 * pairs each type with a description, and the loop turns every pair into one framed row. Each row
 * shows a black tile with the icon drawn by DornelioMediaArcadeIcon, then a text column with
 * type.iconName above the description. Colours come from the theme package, except one local
 * accent colour that the icon stroke and the name text share.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.ui.theme.amoledBackground
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.amoledSurface
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

// ── ПРЕВЬЮ ────────────────
// Лист всех иконок: иконка в рамке, её имя и описание.
@Preview
@Composable
fun DornelioMediaArcadeIconsPreview() {
    // The icon stroke and the name text both use this one accent value, so changing it recolours
    // both together.
    val accentColor = Color(0xFF00F5D4)

    // Background comes before padding, so the dark fill also covers the 16dp inset; spacedBy adds
    // 16dp between the title and each row.
    Column(
        modifier = Modifier
            .background(amoledBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "DORNELIO-ICONS: МУЛЬТИМЕДИА, ТАКТИЛЬНОСТЬ И АРКАДА",
            color = textWhite,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )

        // The list order is the display order. Descriptions are typed here separately from
        // type.iconName, so the two must be kept in step by hand, and a type left out of the list
        // is never shown.
        val icons = listOf(
            DornelioMediaArcadeIconType.WALLPAPER to "ic_wallpaper (Видоискатель & Пейзаж)",
            DornelioMediaArcadeIconType.TRAFFIC_PULSE to "ic_traffic_pulse (Квантовая осциллограмма)",
            DornelioMediaArcadeIconType.VOLUME_UP to "ic_volume_up (Диффузор & Акустические фронты)",
            DornelioMediaArcadeIconType.VOLUME_OFF to "ic_volume_off (Диффузор & Разделитель 45°)",
            DornelioMediaArcadeIconType.VIBRATE to "ic_vibrate (Смартфон & Тройные волны отдачи)",
            DornelioMediaArcadeIconType.VIBRATE_OFF to "ic_vibrate_off (Смартфон & Штрих покоя)",
            DornelioMediaArcadeIconType.GAMEPAD to "ic_gamepad (Кибер-геймпад & D-pad & Курки)",
            DornelioMediaArcadeIconType.CROWN to "ic_crown (5-зубчатая титановая корона)"
        )

        // Each Pair is destructured into type and description. The background and border share the
        // 8dp shape and come before padding, so the padding sits inside the frame.
        icons.forEach { (type, description) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(amoledSurface, RoundedCornerShape(8.dp))
                    .border(1.dp, amoledBorder, RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 24dp icon is centred in a 36dp tile, leaving (36 - 24) / 2 = 6dp on each side.
                // The tile border uses amoledBorder at half alpha.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(Color.Black, RoundedCornerShape(6.dp))
                        .border(1.dp, amoledBorder.copy(alpha = 0.5f), RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    DornelioMediaArcadeIcon(
                        type = type,
                        modifier = Modifier.size(24.dp),
                        color = accentColor,
                        strokeWidth = 1.5.dp
                    )
                }
                // Sets a 12dp gap between the tile and the text column.
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        text = type.iconName,
                        color = accentColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace
                    )
                    // Leaves a 2dp gap between the name and the muted description below it.
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = description,
                        color = textMuted,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}
