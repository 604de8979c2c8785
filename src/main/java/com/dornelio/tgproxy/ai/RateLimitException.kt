/*
 * Exception that carries a retry delay in seconds along with its message.
 */
package com.dornelio.tgproxy.ai

class RateLimitException(val retryAfterSeconds: Int, message: String) : Exception(message)
