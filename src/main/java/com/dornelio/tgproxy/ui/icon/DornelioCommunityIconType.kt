/*
 * Lists the community icon kinds as enum constants, and the order of declaration sets each
 * constant's ordinal value.
 */
package com.dornelio.tgproxy.ui.icon

public enum class DornelioCommunityIconType {
    USER,
    HEART,
    STAR,
    DONATE,
    SHIELD,
    HALL_OF_FAME,
    FAME_GRID,
    VOLUNTEER_BADGE,
    FINGERPRINT_BADGE,
    TELEGRAM,
    GITHUB,
    CLOUDTIPS,
    YANDEX_TIPS,
    DALINK,
    COMMUNITY_CAT_PLANE
}
