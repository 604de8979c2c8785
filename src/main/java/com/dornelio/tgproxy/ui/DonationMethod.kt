/*
 * Defines the fixed set of donation methods. Each entry bundles a string id, title and description
 * string resources, a full link, a shorter link text for display, and an icon drawable.
 */
package com.dornelio.tgproxy.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dornelio.tgproxy.R

/**
 * Every entry passes named arguments, so reordering these properties does not break the entries
 * below. Each url carries the https scheme, while its displayUrl is the same address with that
 * prefix dropped.
 */
enum class DonationMethod(
    val id: String,
    @StringRes val titleRes: Int,
    @StringRes val descRes: Int,
    val url: String,
    val displayUrl: String,
    @DrawableRes val iconRes: Int
) {
    CLOUDTIPS(
        id = "cloudtips",
        titleRes = R.string.donate_method_cloudtips_title,
        descRes = R.string.donate_method_cloudtips_desc,
        url = "https://cloudtips.example/p/donate",
        displayUrl = "cloudtips.example/p/donate",
        iconRes = R.drawable.ic_cloudtips
    ),
    YANDEX_TIPS(
        id = "yandex_tips",
        titleRes = R.string.donate_method_yandex_tips_title,
        descRes = R.string.donate_method_yandex_tips_desc,
        url = "https://tips.example/guest/payment/donate",
        displayUrl = "tips.example/guest/payment/donate",
        iconRes = R.drawable.ic_yandex_tips
    ),
    DALINK(
        id = "dalink",
        titleRes = R.string.donate_method_dalink_title,
        descRes = R.string.donate_method_dalink_desc,
        url = "https://dalink.example/donate",
        displayUrl = "dalink.example/donate",
        iconRes = R.drawable.ic_dalink
    )
}
