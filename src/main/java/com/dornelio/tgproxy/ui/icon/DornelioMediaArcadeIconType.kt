/*
 * Lists media and arcade icons, pairing each constant with the string name exposed as iconName.
 */
package com.dornelio.tgproxy.ui.icon

internal enum class DornelioMediaArcadeIconType(public val iconName: String) {
    WALLPAPER("ic_wallpaper"),
    TRAFFIC_PULSE("ic_traffic_pulse"),
    VOLUME_UP("ic_volume_up"),
    VOLUME_OFF("ic_volume_off"),
    VIBRATE("ic_vibrate"),
    VIBRATE_OFF("ic_vibrate_off"),
    GAMEPAD("ic_gamepad"),
    CROWN("ic_crown"),


    ;
}
