/*
 * An IOException subclass that holds only a message and adds no state.
 */
package com.dornelio.tgproxy.service.cloudflare

import java.io.IOException

class CloudflareAuthException(message: String) : IOException(message)
