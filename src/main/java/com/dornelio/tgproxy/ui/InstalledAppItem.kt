/*
 * Pairs an app's package name with its label and an icon that may be null.
 */
package com.dornelio.tgproxy.ui

import android.graphics.drawable.Drawable

internal data class InstalledAppItem(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
)
