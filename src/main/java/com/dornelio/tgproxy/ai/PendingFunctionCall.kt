/*
 * Holds a named call's JSON arguments and an optional, possibly null, signature.
 */
package com.dornelio.tgproxy.ai

import org.json.JSONObject

data class PendingFunctionCall(val name: String, val args: JSONObject, val thoughtSignature: String?)
