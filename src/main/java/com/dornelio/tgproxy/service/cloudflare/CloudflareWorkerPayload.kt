/*
 * Reads the worker script from the app's assets, giving an empty string when it cannot be read,
 * and makes random worker names.
 */
package com.dornelio.tgproxy.service.cloudflare

import android.content.Context
import kotlin.random.Random

/**
 * The worker script shipped in assets/worker.js and the names new workers get.
 */
object CloudflareWorkerPayload {
    const val SCRIPT_ASSET = "worker.js"

    fun getWorkerScript(context: Context): String = try {
        context.assets.open(SCRIPT_ASSET).bufferedReader().use { it.readText() }
    } catch (_: Exception) {
        ""
    }

    /**
     * Example shape: "dornelio-" followed by six characters from a–z and 0–9, such as
     * "dornelio-k3x9qa".
     */
    fun generateRandomWorkerName(): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
        return "dornelio-" + (1..6).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
    }
}
