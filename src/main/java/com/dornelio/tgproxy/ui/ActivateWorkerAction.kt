/*
 * Handles the activate gesture for one worker. It gives a long-press haptic, stores the worker as
 * active together with the protocol currently held in targetProtocol, and confirms with a toast.
 * As a () -> Unit, an instance can be passed wherever a click callback is expected.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.service.PreferencesManager

class ActivateWorkerAction(
    private val haptic: HapticFeedback,
    private val prefs: PreferencesManager,
    private val worker: WorkerProfile,
    private val context: Context,
    private val targetProtocol: MutableState<ProxyMode>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        prefs.setActiveWorkerId(worker.id, targetProtocol.value)
        // Any mode other than MTPROTO is labelled SOCKS5 in the toast.
        val proto = if (targetProtocol.value == ProxyMode.MTPROTO) "MTProto" else "SOCKS5"
        Toast.makeText(context, context.getString(R.string.wm_toast_activated, "${worker.name} ($proto)"), Toast.LENGTH_SHORT).show()
    }
}
