/*
 * Decides from four flags whether onboarding step 5's background requirements are met;
 * missingRequirement names what still blocks, and steps past 5 and exit wait for isComplete.
 */
package com.dornelio.tgproxy.ui

/**
 * Чистое решение шага 5, отдельно от Compose и Android API.
 */
data class OnboardingBackgroundGateState(
    val isIgnoringBattery: Boolean,
    val isOemSupported: Boolean,
    val hasOpenedOemSettings: Boolean,
    val isOemConfirmed: Boolean
) {
    /**
     * An unsupported OEM passes; a supported one needs isOemConfirmed.
     */
    val isOemRequirementMet: Boolean get() = !isOemSupported || isOemConfirmed
    val isComplete: Boolean get() = isIgnoringBattery && isOemRequirementMet

    val missingRequirement: BackgroundGateMissing
        get() = when {
            isComplete -> BackgroundGateMissing.NONE
            !isIgnoringBattery && !isOemRequirementMet -> BackgroundGateMissing.BATTERY_AND_OEM
            !isIgnoringBattery -> BackgroundGateMissing.BATTERY_ONLY
            // Reached only with battery met and OEM unmet, so hasOpenedOemSettings just chooses
            // between the two OEM results.
            !hasOpenedOemSettings -> BackgroundGateMissing.OEM_NOT_OPENED
            else -> BackgroundGateMissing.OEM_NOT_CONFIRMED
        }

    // Шаги после пятого доступны только при выполненных требованиях
    fun canNavigateToStep(targetStep: Int): Boolean = targetStep <= 5 || isComplete
    fun canExit(): Boolean = isComplete
}
