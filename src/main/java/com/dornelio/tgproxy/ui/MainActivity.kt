package com.dornelio.tgproxy.ui

fun selectPreferredRefreshRateHz(
    currentMode: DisplayModeCandidate?,
    supportedModes: List<DisplayModeCandidate>,
): Float? {
    // Missing or non-positive current size gives no preference.
    if (currentMode == null || currentMode.physicalWidth <= 0 || currentMode.physicalHeight <= 0) {
        return null
    }

    return supportedModes
        .asSequence()
        .filter {
            it.physicalWidth == currentMode.physicalWidth &&
                it.physicalHeight == currentMode.physicalHeight
        }
        .maxOfOrNull { it.refreshRate }
        ?.takeIf { it > 60f }
}
