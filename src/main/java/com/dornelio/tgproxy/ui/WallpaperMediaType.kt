/*
 * Lists the three kinds of wallpaper media: photo, video and shader.
 */
package com.dornelio.tgproxy.ui

enum class WallpaperMediaType {
    PHOTO,
    VIDEO,
    SHADER
}
