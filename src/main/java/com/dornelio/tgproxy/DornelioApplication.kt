package com.dornelio.tgproxy

import android.app.Application
import com.dornelio.tgproxy.core.LocalProxyServer
import com.dornelio.tgproxy.core.ProxyConfig
import com.dornelio.tgproxy.service.PreferencesManager

class DornelioApplication : Application() {

    lateinit var prefsManager: PreferencesManager
        private set

    /** The live proxy configuration; changes are kept by [saveConfig]. */
    lateinit var config: ProxyConfig
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefsManager = PreferencesManager(this)
        config = prefsManager.loadConfig()
    }

    /** The local proxy; the proxy service starts and stops it. */
    val proxyServer = LocalProxyServer()

    fun saveConfig() {
        prefsManager.saveConfig(config)
    }

    companion object {
        lateinit var instance: DornelioApplication
            private set
    }
}
