/*
 * Holds a haptic feedback handle, a context, the application, a callback and three states so that
 * the DNS selector dialog's action can run later as a function with no arguments. Each call passes
 * all seven captured values, in declaration order, to applyDnsSelection and returns that call's
 * result.
 */
package com.dornelio.tgproxy.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.dornelio.tgproxy.DornelioApplication

/**
 * Action of the DNS selector dialog; forwards the captured values to [applyDnsSelection].
 */
class VpnDnsSelectorDialogExternalSyntheticLambda1(
    @JvmField val hapticFeedback: HapticFeedback,
    @JvmField val context: Context,
    @JvmField val application: DornelioApplication,
    @JvmField val callback: () -> Unit,
    @JvmField val firstMutableState: MutableState<*>,
    @JvmField val secondMutableState: MutableState<*>,
    @JvmField val state: State<*>
) : Function0<Any?> {

    override fun invoke(): Any? = applyDnsSelection(
        hapticFeedback,
        context,
        application,
        callback,
        firstMutableState,
        secondMutableState,
        state
    )
}
