/*
 * Groups three strings: a protocol, SVG path data and an icon name.
 */
package com.dornelio.tgproxy.ai

data class ProposedSvgAction(val protocol: String, val pathData: String, val iconName: String)
