package com.dornelio.tgproxy

import android.app.Application
import androidx.work.Configuration
import com.dornelio.tgproxy.core.LocalProxyServer
import com.dornelio.tgproxy.core.ProxyConfig
import com.dornelio.tgproxy.service.AppIconManager
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.service.WarpProfileManager
import com.dornelio.tgproxy.service.crash.CrashReportManager

// Library manifests are not merged, so WorkManager starts on demand from this Configuration.Provider.
class DornelioApplication : Application(), Configuration.Provider {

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
        CrashReportManager.init(this)
        AppIconManager.syncOnStartup(this, prefsManager)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    val warpProfileManager: WarpProfileManager by lazy { WarpProfileManager.getInstance(this) }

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
