/*
 * Lists the two views the server selector can show.
 */
package com.dornelio.tgproxy.ui

internal enum class ServerSelectorView { LIST, AUTO_SETTINGS }
