package com.dornelio.tgproxy.service

import android.content.Context
import android.content.SharedPreferences
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.core.LogCategory
import com.dornelio.tgproxy.core.LogLevel
import com.dornelio.tgproxy.core.ProxyConfig
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.VpnDnsMode
import com.dornelio.tgproxy.core.WarpProfile
import com.dornelio.tgproxy.ui.theme.ThemeAccentMode
import com.dornelio.tgproxy.ui.theme.ThemePresets
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's settings, kept in one SharedPreferences file. Each setting has one key, whichever
 * call form reaches it; settings the screens watch are also published as StateFlows.
 */
class PreferencesManager(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    private fun bool(key: String, def: Boolean) = prefs.getBoolean(key, def)
    private fun str(key: String, def: String) = prefs.getString(key, def) ?: def
    private fun put(key: String, value: Any?) {
        val e = prefs.edit()
        when (value) {
            null -> e.remove(key)
            is Boolean -> e.putBoolean(key, value)
            is Int -> e.putInt(key, value)
            is Long -> e.putLong(key, value)
            is Float -> e.putFloat(key, value)
            is String -> e.putString(key, value)
            is Set<*> -> e.putStringSet(key, value.map { it.toString() }.toSet())
        }
        e.apply()
    }

    // ── Proxy config ──

    /** The config last loaded or saved: the setters below that share its keys keep it in step. */
    private var liveConfig: ProxyConfig? = null

    /** Reads the proxy configuration; each field falls back to its default. */
    fun loadConfig(): ProxyConfig {
        val json = prefs.getString(K_CONFIG, null)
        val c = json?.let { runCatching { gson.fromJson(it, ProxyConfig::class.java) }.getOrNull() } ?: ProxyConfig()
        syncSharedFields(c)
        liveConfig = c
        return c
    }

    /** Keeps [config]; the settings that also have their own call forms share its keys. */
    fun saveConfig(config: ProxyConfig) {
        liveConfig = config
        prefs.edit()
            .putString(K_CONFIG, gson.toJson(config))
            .putBoolean(K_TLS, config.isTlsEnabled)
            .putInt(K_SOCKS5_UPLINK, config.socks5UplinkMode)
            .putBoolean(K_USE_WORKER_MTPROTO, config.useWorkerMtproto)
            .putString(K_VPN_UPLINK, config.vpnUplinkMode.name)
            .putString(K_VPN_DNS_MODE, config.vpnDnsModeName)
            .putString(K_VPN_CUSTOM_DNS, config.vpnCustomDnsIps)
            .apply()
        _socks5UplinkModeFlow.value = config.socks5UplinkMode
        _useWorkerMtprotoFlow.value = config.useWorkerMtproto
    }

    private fun syncSharedFields(c: ProxyConfig) {
        c.isTlsEnabled = bool(K_TLS, c.isTlsEnabled)
        c.socks5UplinkMode = prefs.getInt(K_SOCKS5_UPLINK, c.socks5UplinkMode)
        c.useWorkerMtproto = bool(K_USE_WORKER_MTPROTO, c.useWorkerMtproto)
        c.vpnUplinkMode = vpnUplinkMode
        c.vpnDnsModeName = str(K_VPN_DNS_MODE, c.vpnDnsModeName)
        c.vpnCustomDnsIps = str(K_VPN_CUSTOM_DNS, c.vpnCustomDnsIps)
    }

    val isTlsEnabled: Boolean
        get() = bool(K_TLS, true)

    /** The stored SOCKS5 uplink mode and MTProto worker choice, for the screens that show them. */
    private val _socks5UplinkModeFlow = MutableStateFlow(prefs.getInt(K_SOCKS5_UPLINK, 0))
    val socks5UplinkModeFlow: StateFlow<Int> = _socks5UplinkModeFlow.asStateFlow()
    private val _useWorkerMtprotoFlow = MutableStateFlow(bool(K_USE_WORKER_MTPROTO, false))
    val useWorkerMtprotoFlow: StateFlow<Boolean> = _useWorkerMtprotoFlow.asStateFlow()

    fun setSocks5UplinkMode(mode: Int) {
        put(K_SOCKS5_UPLINK, mode)
        liveConfig?.socks5UplinkMode = mode
        _socks5UplinkModeFlow.value = mode
    }

    fun isUseWorkerMtproto(): Boolean = bool(K_USE_WORKER_MTPROTO, false)

    fun setUseWorkerMtproto(enabled: Boolean) {
        put(K_USE_WORKER_MTPROTO, enabled)
        liveConfig?.useWorkerMtproto = enabled
        _useWorkerMtprotoFlow.value = enabled
    }

    // ── Proxy state ──

    /** Whether the user wants the proxy on; the watchdog brings it back while this holds. */
    var isProxyActive: Boolean
        get() = bool("proxy_active", false)
        set(value) = put("proxy_active", value)

    var isVpnModeEnabled: Boolean
        get() = bool("vpn_mode_enabled", false)
        set(value) = put("vpn_mode_enabled", value)

    val isForceMobileModeEnabled: Boolean
        get() = bool("force_mobile_mode", false)

    private val _forceMobileModeFlow = MutableStateFlow(bool("force_mobile_mode", false))
    val forceMobileModeFlow: StateFlow<Boolean> = _forceMobileModeFlow.asStateFlow()

    /** The SOCKS5 uplink mode as stored (the config's copy may differ until it is saved). */
    val socks5UplinkMode: Int
        get() = prefs.getInt(K_SOCKS5_UPLINK, 0)

    /** The chosen language tag ("" follows the system); the screens read the flow and switch at once. */
    private val _appLanguageFlow = MutableStateFlow(str("app_language", ""))
    val appLanguageFlow: StateFlow<String> = _appLanguageFlow.asStateFlow()
    var appLanguage: String
        get() = _appLanguageFlow.value
        set(value) { put("app_language", value); _appLanguageFlow.value = value }

    var appIconId: String
        get() = str("app_icon_id", "")
        set(value) = put("app_icon_id", value)

    fun hasSeenVpnOnboarding(): Boolean = bool("vpn_onboarding_seen", false)

    fun setSocks5OnboardingCompleted(completed: Boolean) = put("socks5_onboarding_completed", completed)

    var skipDonateWarning: Boolean
        get() = bool("skip_donate_warning", false)
        set(value) = put("skip_donate_warning", value)

    // ── Sleep timer ──

    var isAutoStopOnStartEnabled: Boolean
        get() = bool("auto_stop_on_start", false)
        set(value) = put("auto_stop_on_start", value)

    var autoStopMinutes: Int
        get() = prefs.getInt("auto_stop_minutes", 60)
        set(value) = put("auto_stop_minutes", value)

    fun getScheduleConfig(): ScheduleConfig =
        prefs.getString("schedule_config", null)
            ?.let { runCatching { gson.fromJson(it, ScheduleConfig::class.java) }.getOrNull() }
            ?: ScheduleConfig()

    fun saveScheduleConfig(config: ScheduleConfig) = put("schedule_config", gson.toJson(config))

    // ── VPN ──

    private val _vpnUseCustomProfileFlow = MutableStateFlow(bool(K_VPN_USE_CUSTOM, false))
    val vpnUseCustomProfileFlow: StateFlow<Boolean> = _vpnUseCustomProfileFlow.asStateFlow()

    var isVpnUseCustomProfile: Boolean
        get() = bool(K_VPN_USE_CUSTOM, false)
        set(value) {
            put(K_VPN_USE_CUSTOM, value)
            _vpnUseCustomProfileFlow.value = value
        }

    private val _vpnSelectedBuiltinServerIdFlow = MutableStateFlow(str(K_VPN_SERVER, DEFAULT_SERVER_ID))
    val vpnSelectedBuiltinServerIdFlow: StateFlow<String> = _vpnSelectedBuiltinServerIdFlow.asStateFlow()

    var selectedBuiltinServerId: String
        get() = str(K_VPN_SERVER, DEFAULT_SERVER_ID)
        set(value) {
            put(K_VPN_SERVER, value)
            _vpnSelectedBuiltinServerIdFlow.value = value
        }

    fun isVpnSplitTunnelEnabled(): Boolean = bool("vpn_split_tunnel_enabled", false)

    fun isVpnSplitTunnelAllowlist(): Boolean = bool("vpn_split_tunnel_allowlist", false)

    /** Split tunnel is on while at least one app is chosen. */
    var vpnSplitTunnelPackages: Set<String>
        get() = prefs.getStringSet("vpn_split_tunnel_packages", null)?.toSet() ?: emptySet()
        set(value) {
            put("vpn_split_tunnel_packages", value)
            put("vpn_split_tunnel_enabled", value.isNotEmpty())
        }

    var vpnDnsMode: VpnDnsMode
        get() = VpnDnsMode.entries.firstOrNull { it.name == prefs.getString(K_VPN_DNS_MODE, null) } ?: VpnDnsMode.CLOUDFLARE
        set(value) {
            put(K_VPN_DNS_MODE, value.name)
            liveConfig?.vpnDnsModeName = value.name
        }

    var vpnCustomDnsIps: String
        get() = str(K_VPN_CUSTOM_DNS, "")
        set(value) {
            put(K_VPN_CUSTOM_DNS, value)
            liveConfig?.vpnCustomDnsIps = value
        }

    var vpnUplinkMode: UplinkMode
        get() = UplinkMode.entries.firstOrNull { it.name == prefs.getString(K_VPN_UPLINK, null) } ?: UplinkMode.AWG
        set(value) {
            put(K_VPN_UPLINK, value.name)
            liveConfig?.vpnUplinkMode = value
        }

    private val _vpnAutoSelectStrategyFlow = MutableStateFlow(readAutoSelectStrategy())
    val vpnAutoSelectStrategyFlow: StateFlow<VpnAutoSelectStrategy> = _vpnAutoSelectStrategyFlow.asStateFlow()

    private fun readAutoSelectStrategy() =
        VpnAutoSelectStrategy.entries.firstOrNull { it.id == prefs.getString(K_VPN_AUTO_STRATEGY, null) } ?: VpnAutoSelectStrategy.TEL_FIRST

    var vpnAutoSelectStrategy: VpnAutoSelectStrategy
        get() = readAutoSelectStrategy()
        set(value) {
            put(K_VPN_AUTO_STRATEGY, value.id)
            _vpnAutoSelectStrategyFlow.value = value
        }

    var vpnAutoSelectDisabledServers: Set<String>
        get() = prefs.getStringSet("vpn_auto_disabled_servers", null)?.toSet() ?: emptySet()
        set(value) = put("vpn_auto_disabled_servers", value)

    /** The category ids in the user's order (CUSTOM_ORDER strategy). */
    var vpnAutoSelectCategoryOrder: List<String>
        get() = str("vpn_auto_category_order", "").split(',').filter { it.isNotBlank() }
            .ifEmpty { VpnAutoCategory.entries.map { it.id } }
        set(value) = put("vpn_auto_category_order", value.joinToString(","))

    /** The stored WARP account profile, if one was registered or imported. */
    val warpProfile: WarpProfile?
        get() = prefs.getString(K_WARP_PROFILE, null)?.let { runCatching { gson.fromJson(it, WarpProfile::class.java) }.getOrNull() }

    fun saveWarpProfile(profile: WarpProfile) = put(K_WARP_PROFILE, gson.toJson(profile))

    // ── Cloudflare account ──

    private val _isCloudflareAuthorizedFlow = MutableStateFlow(!prefs.getString(K_CF_TOKEN, null).isNullOrBlank())
    val isCloudflareAuthorizedFlow: StateFlow<Boolean> = _isCloudflareAuthorizedFlow.asStateFlow()

    var cloudflareToken: String?
        get() = prefs.getString(K_CF_TOKEN, null)
        set(value) {
            put(K_CF_TOKEN, value)
            _isCloudflareAuthorizedFlow.value = !value.isNullOrBlank()
        }

    var cloudflareRefreshToken: String?
        get() = prefs.getString(K_CF_REFRESH, null)
        set(value) = put(K_CF_REFRESH, value)

    var cloudflareAccountId: String?
        get() = prefs.getString("cf_account_id", null)
        set(value) = put("cf_account_id", value)

    private val _cloudflareSubdomainFlow = MutableStateFlow(str(K_CF_SUBDOMAIN, ""))
    val cloudflareSubdomainFlow: StateFlow<String> = _cloudflareSubdomainFlow.asStateFlow()

    var cloudflareSubdomain: String?
        get() = prefs.getString(K_CF_SUBDOMAIN, null)
        set(value) {
            put(K_CF_SUBDOMAIN, value)
            _cloudflareSubdomainFlow.value = value.orEmpty()
        }

    /** Keeps a refreshed OAuth pair; a null refresh token keeps the old one. */
    fun updateCloudflareAccessToken(accessToken: String, refreshToken: String?) {
        cloudflareToken = accessToken
        if (refreshToken != null) cloudflareRefreshToken = refreshToken
    }

    fun getActiveWorkerId(): String? = prefs.getString("active_worker_id", null)

    // ── AI ──

    /** The resolver the AI clients use: "auto", "geohide", "dns_ai" or "comss". */
    fun getAiSmartDnsProvider(): String = str("ai_smart_dns_provider", "auto")

    fun setAiModel(model: String) = put("ai_model", model)
    fun getAiModel(): String = str("ai_model", "gemini-2.5-flash")

    /** "Gemini", "Cloudflare" (Workers AI on the Cloudflare login) or "OpenRouter". */
    fun getAiProvider(): String = str("ai_provider", "Gemini")
    fun setAiProvider(provider: String) = put("ai_provider", provider)

    /** The Gemini API base the chat and the model catalog use. */
    fun getAiBaseUrl(): String = str("ai_base_url", "https://generativelanguage.googleapis.com/v1beta")
    fun setAiBaseUrl(url: String) = put("ai_base_url", url)

    /** "DIAGNOSTIC" or "CASUAL" system prompt; a non-blank custom prompt replaces either. */
    fun getAiPromptMode(): String = str("ai_prompt_mode", "DIAGNOSTIC")
    fun setAiPromptMode(mode: String) = put("ai_prompt_mode", mode)
    fun getAiCustomPrompt(): String = str("ai_custom_prompt", "")
    fun setAiCustomPrompt(prompt: String) = put("ai_custom_prompt", prompt)

    fun getAiTemperature(): Float = prefs.getFloat("ai_temperature", 0.7f)
    fun setAiTemperature(value: Float) = put("ai_temperature", value)
    fun isAiReasoningEnabled(): Boolean = bool("ai_reasoning", true)
    fun setAiReasoningEnabled(enabled: Boolean) = put("ai_reasoning", enabled)
    fun isAiSmartDnsEnabled(): Boolean = bool("ai_smart_dns", true)
    fun setAiSmartDnsEnabled(enabled: Boolean) = put("ai_smart_dns", enabled)

    // ── Haptics and animations ──

    private val _hapticProfileFlow = MutableStateFlow(HapticProfile.fromString(prefs.getString(K_HAPTIC, null)))
    val hapticProfileFlow: StateFlow<HapticProfile> = _hapticProfileFlow.asStateFlow()

    var hapticProfile: HapticProfile
        get() = _hapticProfileFlow.value
        set(value) {
            put(K_HAPTIC, value.id)
            _hapticProfileFlow.value = value
        }

    private val _vibrationDisabledFlow = MutableStateFlow(bool(K_VIBRATION_OFF, false))
    val vibrationDisabledFlow: StateFlow<Boolean> = _vibrationDisabledFlow.asStateFlow()

    fun setVibrationDisabled(disabled: Boolean) {
        put(K_VIBRATION_OFF, disabled)
        _vibrationDisabledFlow.value = disabled
    }

    private val _animationsDisabledFlow = MutableStateFlow(bool("animations_disabled", false))
    val animationsDisabledFlow: StateFlow<Boolean> = _animationsDisabledFlow.asStateFlow()

    // ── Logs ──

    private val _isLogsEnabledFlow = MutableStateFlow(bool(K_LOGS_ENABLED, true))
    val isLogsEnabledFlow: StateFlow<Boolean> = _isLogsEnabledFlow.asStateFlow()

    var isLogsEnabled: Boolean
        get() = _isLogsEnabledFlow.value
        set(value) {
            put(K_LOGS_ENABLED, value)
            _isLogsEnabledFlow.value = value
        }

    private val _isLogcatReaderAllowedFlow = MutableStateFlow(bool(K_LOGCAT_READER, false))
    val isLogcatReaderAllowedFlow: StateFlow<Boolean> = _isLogcatReaderAllowedFlow.asStateFlow()

    var isLogcatReaderAllowed: Boolean
        get() = _isLogcatReaderAllowedFlow.value
        set(value) {
            put(K_LOGCAT_READER, value)
            _isLogcatReaderAllowedFlow.value = value
        }

    private val levelFlows = LogLevel.entries.associateWith { MutableStateFlow(bool(levelKey(it), true)) }
    val isLogLevelDebugFlow: StateFlow<Boolean> = levelFlows.getValue(LogLevel.DEBUG).asStateFlow()
    val isLogLevelInfoFlow: StateFlow<Boolean> = levelFlows.getValue(LogLevel.INFO).asStateFlow()
    val isLogLevelWarnFlow: StateFlow<Boolean> = levelFlows.getValue(LogLevel.WARN).asStateFlow()
    val isLogLevelErrorFlow: StateFlow<Boolean> = levelFlows.getValue(LogLevel.ERROR).asStateFlow()

    private fun levelKey(level: LogLevel) = "log_level_" + level.name.lowercase()

    fun setLogLevelEnabled(level: LogLevel, enabled: Boolean) {
        put(levelKey(level), enabled)
        levelFlows.getValue(level).value = enabled
    }

    private val _disabledLogCategoriesFlow = MutableStateFlow(prefs.getStringSet(K_LOG_CATEGORIES_OFF, null)?.toSet() ?: emptySet())
    val disabledLogCategoriesFlow: StateFlow<Set<String>> = _disabledLogCategoriesFlow.asStateFlow()

    fun setLogCategoryEnabled(categoryKey: String, enabled: Boolean) =
        setDisabled(_disabledLogCategoriesFlow, K_LOG_CATEGORIES_OFF, categoryKey, enabled)

    /** Takes [item] out of the stored disabled set under [key] when enabled, puts it in otherwise. */
    private fun setDisabled(flow: MutableStateFlow<Set<String>>, key: String, item: String, enabled: Boolean) {
        val next = if (enabled) flow.value - item else flow.value + item
        put(key, next)
        flow.value = next
    }

    private val _disabledLogTagsFlow = MutableStateFlow(prefs.getStringSet(K_LOG_TAGS_OFF, null)?.toSet() ?: emptySet())
    val disabledLogTagsFlow: StateFlow<Set<String>> = _disabledLogTagsFlow.asStateFlow()

    fun setLogTagEnabled(tag: String, enabled: Boolean) = setDisabled(_disabledLogTagsFlow, K_LOG_TAGS_OFF, tag, enabled)


    /** Back to the defaults: logging on, every level, category and tag enabled, no logcat reader. */
    fun resetLogSettings() {
        isLogsEnabled = true
        LogLevel.entries.forEach { setLogLevelEnabled(it, true) }
        put(K_LOG_CATEGORIES_OFF, emptySet<String>())
        _disabledLogCategoriesFlow.value = emptySet()
        put(K_LOG_TAGS_OFF, emptySet<String>())
        _disabledLogTagsFlow.value = emptySet()
        put(K_LOGCAT_READER, false)
        _isLogcatReaderAllowedFlow.value = false
    }

    /** Whether a line of [level] from [tag] goes into the in-app log under the current settings. */
    fun isLogAccepted(level: LogLevel, tag: String): Boolean {
        if (!_isLogsEnabledFlow.value || levelFlows.getValue(level).value != true) return false
        if (tag in _disabledLogTagsFlow.value) return false
        val category = LogCategory.findCategoryForTag(tag) ?: return true
        return category.key !in _disabledLogCategoriesFlow.value
    }

    init {
        AppLogger.filter = ::isLogAccepted
    }

    fun setVpnOnboardingSeen() = put("vpn_onboarding_seen", true)

    companion object {
        private const val PREFS_NAME = "dornelio_prefs"
        private const val DEFAULT_SERVER_ID = "builtin_auto"
        private const val K_CONFIG = "proxy_config"
        private const val K_TLS = "is_tls_enabled"
        private const val K_SOCKS5_UPLINK = "socks5_uplink_mode"
        private const val K_USE_WORKER_MTPROTO = "use_worker_mtproto"
        private const val K_VPN_UPLINK = "vpn_uplink_mode"
        private const val K_VPN_DNS_MODE = "vpn_dns_mode"
        private const val K_VPN_CUSTOM_DNS = "vpn_custom_dns_ips"
        private const val K_VPN_USE_CUSTOM = "vpn_use_custom_profile"
        private const val K_VPN_SERVER = "vpn_selected_builtin_server_id"
        private const val K_VPN_AUTO_STRATEGY = "vpn_auto_select_strategy"
        private const val K_WARP_PROFILE = "warp_profile"
        private const val K_CF_TOKEN = "cf_api_token"
        private const val K_CF_REFRESH = "cf_refresh_token"
        private const val K_CF_SUBDOMAIN = "cf_subdomain"
        private const val K_HAPTIC = "haptic_profile"
        private const val K_VIBRATION_OFF = "vibration_disabled"
        private const val K_LOGS_ENABLED = "logs_enabled"
        private const val K_LOGCAT_READER = "logcat_reader_allowed"
        private const val K_LOG_CATEGORIES_OFF = "disabled_log_categories"
        private const val K_LOG_TAGS_OFF = "disabled_log_tags"
    }

    // ── Workers ──

    fun setWorkerSwipeEnabled(enabled: Boolean) = put("worker_swipe_enabled", enabled)
    private fun readWorkers(): List<WorkerProfile> = prefs.getString("custom_workers", null)
        ?.let { runCatching { gson.fromJson(it, Array<WorkerProfile>::class.java).toList() }.getOrNull() }
        ?: emptyList()

    private fun writeWorkers(list: List<WorkerProfile>) = put("custom_workers", gson.toJson(list))

    fun getCustomWorkers(): List<WorkerProfile> = readWorkers()

    /** Workers that ship with the app: none in this build. */
    fun getDeveloperWorkers(): List<WorkerProfile> = emptyList()

    fun addCustomWorker(name: String, domain: String, enabled: Boolean, recommendedConnections: Int = 6): Result<WorkerProfile> {
        val list = readWorkers()
        if (domain.isBlank()) return Result.failure(IllegalArgumentException("Пустой домен воркера"))
        if (list.any { it.domain.equals(domain, ignoreCase = true) }) {
            return Result.failure(IllegalStateException("Воркер $domain уже добавлен"))
        }
        val profile = WorkerProfile(java.util.UUID.randomUUID().toString(), name, domain, enabled, recommendedConnections)
        writeWorkers(list + profile)
        return Result.success(profile)
    }

    fun removeCustomWorker(id: String) {
        writeWorkers(readWorkers().filterNot { it.id == id })
        ProxyMode.entries.forEach { if (prefs.getString("active_worker_id_${it.name}", null) == id) put("active_worker_id_${it.name}", null) }
        if (getActiveWorkerId() == id) put("active_worker_id", null)
    }

    /**
     * Makes the worker the active one for [mode] and points the live proxy config at its domain.
     * A worker picked by the app (markAutoSelected) leaves the user's own primary choice stored.
     */
    fun setActiveWorkerId(id: String, mode: ProxyMode = ProxyMode.SOCKS5, markAutoSelected: Boolean = false) {
        put("active_worker_id", id)
        put("active_worker_id_${mode.name}", id)
        if (!markAutoSelected) put("user_primary_worker_id", id)
        put("active_worker_auto_selected", markAutoSelected)
        val worker = (readWorkers() + getDeveloperWorkers()).find { it.id == id } ?: return
        val app = DornelioApplication.instance
        app.config.customCfDomain = worker.domain
        app.config.useDefaultWorkerSocks5 = false
        saveConfig(app.config)
    }


    /** The active worker, or a placeholder named after the config's domain when none is chosen. */
    fun getActiveWorker(): WorkerProfile = (readWorkers() + getDeveloperWorkers()).find { it.id == getActiveWorkerId() }
        ?: WorkerProfile("default", "Cloudflare Worker", DornelioApplication.instance.config.effectiveCfDomain, isCustom = false)

    /** Goes back to the user's own worker after the app picked another one. */
    fun restoreUserPrimaryWorkerIfNeeded() {
        if (!bool("active_worker_auto_selected", false)) return
        val primary = prefs.getString("user_primary_worker_id", null) ?: return
        if (primary != getActiveWorkerId() && readWorkers().any { it.id == primary }) setActiveWorkerId(primary)
    }

    /** A worker on the signed-in account's workers.dev subdomain. */
    fun isWorkerOwnedByCurrentUser(worker: WorkerProfile): Boolean {
        val sub = cloudflareSubdomain?.takeIf { it.isNotBlank() } ?: return false
        return worker.domain.endsWith(".$sub.workers.dev", ignoreCase = true)
    }

    fun updateCustomWorkerScriptVersion(domain: String, version: Int) =
        writeWorkers(readWorkers().map { if (it.domain.equals(domain, ignoreCase = true)) it.copy(scriptVersion = version) else it })

    fun saveCloudflareSession(token: String, refreshToken: String?, accountId: String, accountLabel: String, subdomain: String) {
        cloudflareRefreshToken = refreshToken
        cloudflareAccountId = accountId
        put("cf_account_label", accountLabel)
        cloudflareSubdomain = subdomain
        cloudflareToken = token
    }

    val cloudflareAccountLabel: String? get() = prefs.getString("cf_account_label", null)

    fun clearCloudflareSession() {
        cloudflareToken = null
        cloudflareRefreshToken = null
        cloudflareAccountId = null
        put("cf_account_label", null)
        cloudflareSubdomain = null
    }

    // ── Start, home and wallpaper (read by MainActivityScreen and the home screen) ──

    var isOnboardingCompleted: Boolean
        get() = bool("onboarding_completed", false)
        set(value) = put("onboarding_completed", value)

    private fun floatFlow(key: String, def: Float) = MutableStateFlow(prefs.getFloat(key, def))
    private val _orbitalSpheresScaleFlow = floatFlow("orbital_spheres_scale", 1f)
    val orbitalSpheresScaleFlow: StateFlow<Float> = _orbitalSpheresScaleFlow.asStateFlow()
    private val _isCustomThemeEnabledFlow = MutableStateFlow(bool("custom_theme_enabled", false))
    fun isCustomThemeEnabledFlow(): StateFlow<Boolean> = _isCustomThemeEnabledFlow.asStateFlow()

    private fun iconFlow(key: String, def: String) = MutableStateFlow(str(key, def))
    private val _centralButtonIconMtprotoFlow = iconFlow("central_button_icon_mtproto", "default")
    private val _centralButtonIconSocks5Flow = iconFlow("central_button_icon_socks5", "default")
    private val _centralButtonIconVpnFlow = iconFlow("central_button_icon_vpn", "default")
    val centralButtonIconMtprotoFlow: StateFlow<String> = _centralButtonIconMtprotoFlow.asStateFlow()
    val centralButtonIconSocks5Flow: StateFlow<String> = _centralButtonIconSocks5Flow.asStateFlow()
    val centralButtonIconVpnFlow: StateFlow<String> = _centralButtonIconVpnFlow.asStateFlow()
    private val _customIconCodeMtprotoFlow = iconFlow("custom_icon_code_mtproto", "")
    private val _customIconCodeSocks5Flow = iconFlow("custom_icon_code_socks5", "")
    private val _customIconCodeVpnFlow = iconFlow("custom_icon_code_vpn", "")
    val customIconCodeMtprotoFlow: StateFlow<String> = _customIconCodeMtprotoFlow.asStateFlow()
    val customIconCodeSocks5Flow: StateFlow<String> = _customIconCodeSocks5Flow.asStateFlow()
    val customIconCodeVpnFlow: StateFlow<String> = _customIconCodeVpnFlow.asStateFlow()

    /** [protocol] is "mtproto", "socks5" or "vpn"; "custom" draws the code set below. */
    fun setCentralButtonIcon(protocol: String, icon: String) {
        put("central_button_icon_$protocol", icon)
        when (protocol) { "mtproto" -> _centralButtonIconMtprotoFlow; "socks5" -> _centralButtonIconSocks5Flow; "vpn" -> _centralButtonIconVpnFlow; else -> null }?.value = icon
    }

    fun setCustomIconCode(protocol: String, code: String) {
        put("custom_icon_code_$protocol", code)
        when (protocol) { "mtproto" -> _customIconCodeMtprotoFlow; "socks5" -> _customIconCodeSocks5Flow; "vpn" -> _customIconCodeVpnFlow; else -> null }?.value = code
    }

    /** The wallpaper behind the screens: type "none", "image", "video" or "shader", with its file or asset path. */
    private val _customBackgroundTypeFlow = MutableStateFlow(str("custom_bg_type", "none"))
    val customBackgroundTypeFlow: StateFlow<String> = _customBackgroundTypeFlow.asStateFlow()
    private val _customBackgroundUriFlow = MutableStateFlow(str("custom_bg_uri", ""))
    val customBackgroundUriFlow: StateFlow<String> = _customBackgroundUriFlow.asStateFlow()
    private val _customBackgroundBlurFlow = floatFlow("custom_bg_blur", 0f)
    val customBackgroundBlurFlow: StateFlow<Float> = _customBackgroundBlurFlow.asStateFlow()
    private val _customBackgroundDimFlow = floatFlow("custom_bg_dim", 0f)
    val customBackgroundDimFlow: StateFlow<Float> = _customBackgroundDimFlow.asStateFlow()
    private val _customBackgroundVideoPowerSaveFlow = MutableStateFlow(bool("custom_bg_video_power_save", false))
    val customBackgroundVideoPowerSaveFlow: StateFlow<Boolean> = _customBackgroundVideoPowerSaveFlow.asStateFlow()
    private val _customBackgroundParticlesFlow = MutableStateFlow(bool("custom_bg_particles", false))
    val customBackgroundParticlesFlow: StateFlow<Boolean> = _customBackgroundParticlesFlow.asStateFlow()
    private val _wallpaperShaderSpeedFlow = floatFlow("wallpaper_shader_speed", 1f)
    val wallpaperShaderSpeedFlow: StateFlow<Float> = _wallpaperShaderSpeedFlow.asStateFlow()
    private val _wallpaperParallaxEnabledFlow = MutableStateFlow(bool("wallpaper_parallax_enabled", false))
    val wallpaperParallaxEnabledFlow: StateFlow<Boolean> = _wallpaperParallaxEnabledFlow.asStateFlow()
    private val _wallpaperParallaxDepthFlow = floatFlow("wallpaper_parallax_depth", 0.5f)
    val wallpaperParallaxDepthFlow: StateFlow<Float> = _wallpaperParallaxDepthFlow.asStateFlow()

    /** Makes [preset] the wallpaper: its type, its asset (or file) path, blur and dim. */
    suspend fun applyPreset(preset: WallpaperPreset) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // A shipped preset's asset is copied into the app's files, where the background and the
        // settings preview read it as they read a picked file; a saved preset brings its still back.
        val path = preset.filePath ?: preset.assetPath?.let { asset ->
            java.io.File(appContext.filesDir, "custom_wallpaper." + asset.substringAfterLast('.')).also { file ->
                appContext.assets.open(asset).use { src -> file.outputStream().use { src.copyTo(it) } }
            }.path
        } ?: ""
        videoPreviewFile.delete()
        preset.previewFilePath?.let { java.io.File(it) }?.takeIf { it.isFile }?.copyTo(videoPreviewFile)
        setVideoMetadata(null)
        val revision = _customBackgroundRevisionFlow.value + 1
        put("custom_bg_revision", revision); _customBackgroundRevisionFlow.value = revision
        val type = if (path.isEmpty()) "none" else preset.type
        put("custom_bg_type", type); _customBackgroundTypeFlow.value = type
        put("custom_bg_uri", path); _customBackgroundUriFlow.value = path
        put("custom_bg_blur", preset.blurDp); _customBackgroundBlurFlow.value = preset.blurDp
        put("custom_bg_dim", preset.dimFactor); _customBackgroundDimFlow.value = preset.dimFactor
        setActivePresetId(preset.id)
    }

    // ── Wallpaper migration: an older version's own photo or video is kept as a user preset ──

    private val _pendingMigratedWallpaperPresetFlow = MutableStateFlow(
        prefs.getString("wallpaper_migrated_pending_preset", null)?.let { runCatching { WallpaperPreset.fromJson(org.json.JSONObject(it)) }.getOrNull() }
    )
    /** The preset the migration kept the user's media in, until the notice about it is answered. */
    val pendingMigratedWallpaperPresetFlow: StateFlow<WallpaperPreset?> = _pendingMigratedWallpaperPresetFlow.asStateFlow()

    fun dismissPendingMigratedWallpaperNotice() {
        put("wallpaper_migrated_pending_preset", null); _pendingMigratedWallpaperPresetFlow.value = null
    }

    private fun readUserPresets(): List<WallpaperPreset> = runCatching {
        val array = org.json.JSONArray(prefs.getString("custom_bg_user_presets", null) ?: "[]")
        (0 until array.length()).map { WallpaperPreset.fromJson(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    /** Runs once: the wallpaper becomes black; the user's own media is first kept as a preset the notice offers back. */
    init {
        val type = str("custom_bg_type", "none")
        val file = java.io.File(str("custom_bg_uri", ""))
        val userPresets = readUserPresets()
        val plan = WallpaperDefaultMigrationPlanner.plan(WallpaperMigrationInput(
            alreadyMigrated = bool("wallpaper_default_migrated", false),
            wallpaperEnabled = type != "none" && file.path.isNotBlank(),
            wallpaperType = type,
            activePresetId = prefs.getString("custom_bg_active_preset_id", null),
            hasValidMediaFile = file.isFile && file.length() > 0,
            matchesBuiltinAssetSize = WallpaperDefaultMigrationPlanner.isLegacyBuiltinAssetSize(type, file.length()),
            matchingExistingUserPresetId = userPresets.firstOrNull { it.filePath == file.path }?.id,
        ))
        if (plan.action == WallpaperMigrationAction.PRESERVE_CUSTOM_AND_RESET_TO_BLACK) {
            val preset = userPresets.firstOrNull { it.id == plan.reuseExistingPresetId } ?: run {
                val id = "user_migrated_${System.currentTimeMillis()}"
                // Moved out of the picker's file, which the next pick overwrites.
                val kept = java.io.File(context.applicationContext.filesDir, "wallpaper_preset_$id.${file.extension}").takeIf { file.renameTo(it) } ?: file
                WallpaperPreset(id = id, title = context.getString(com.dornelio.tgproxy.R.string.wallpaper_migrated_preset_name), type = type,
                    filePath = kept.path, blurDp = _customBackgroundBlurFlow.value, dimFactor = _customBackgroundDimFlow.value)
                    .also { put("custom_bg_user_presets", org.json.JSONArray((userPresets + it).map { p -> p.toJson() }).toString()) }
            }
            put("wallpaper_migrated_pending_preset", preset.toJson().toString()); _pendingMigratedWallpaperPresetFlow.value = preset
        }
        if (plan.action != WallpaperMigrationAction.NOOP_ALREADY_MIGRATED) {
            put("custom_bg_type", "none"); _customBackgroundTypeFlow.value = "none"
            put("custom_bg_uri", ""); _customBackgroundUriFlow.value = ""
            put("wallpaper_default_migrated", true)
        }
    }

    // ── Appearance: UI dimensions ──

    private fun setFloat(flow: MutableStateFlow<Float>, key: String, value: Float, persist: Boolean) {
        flow.value = value
        if (persist) put(key, value)
    }
    private fun setBool(flow: MutableStateFlow<Boolean>, key: String, value: Boolean) {
        flow.value = value
        put(key, value)
    }
    private val _uiScaleFlow = floatFlow("ui_scale", 1f)
    val uiScaleFlow: StateFlow<Float> = _uiScaleFlow.asStateFlow()
    fun setUiScale(value: Float, persist: Boolean = true) = setFloat(_uiScaleFlow, "ui_scale", value, persist)
    private val _textScaleFlow = floatFlow("text_scale", 1f)
    val textScaleFlow: StateFlow<Float> = _textScaleFlow.asStateFlow()
    fun setTextScale(value: Float, persist: Boolean = true) = setFloat(_textScaleFlow, "text_scale", value, persist)
    fun setOrbitalSpheresScale(value: Float, persist: Boolean = true) =
        setFloat(_orbitalSpheresScaleFlow, "orbital_spheres_scale", value, persist)
    private val _homeRingsEnabledFlow = MutableStateFlow(bool("home_rings_enabled", true))
    val homeRingsEnabledFlow: StateFlow<Boolean> = _homeRingsEnabledFlow.asStateFlow()
    fun setHomeRingsEnabled(enabled: Boolean) = setBool(_homeRingsEnabledFlow, "home_rings_enabled", enabled)
    private val _liquidGlassEnabledFlow = MutableStateFlow(bool("liquid_glass_enabled", true))
    val liquidGlassEnabledFlow: StateFlow<Boolean> = _liquidGlassEnabledFlow.asStateFlow()
    fun setLiquidGlassEnabled(enabled: Boolean) = setBool(_liquidGlassEnabledFlow, "liquid_glass_enabled", enabled)
    fun setWallpaperParticlesEnabled(enabled: Boolean) = setBool(_customBackgroundParticlesFlow, "custom_bg_particles", enabled)
    private val _cardCornerStyleFlow = MutableStateFlow(
        CardCornerStyle.entries.firstOrNull { it.name == prefs.getString("card_corner_style", null) } ?: CardCornerStyle.ROUNDED
    )
    val cardCornerStyleFlow: StateFlow<CardCornerStyle> = _cardCornerStyleFlow.asStateFlow()
    fun setCardCornerStyle(style: CardCornerStyle) {
        _cardCornerStyleFlow.value = style
        put("card_corner_style", style.name)
    }
    private val _cardCornerRadiusDpFlow = floatFlow("card_corner_radius_dp", 16f)
    val cardCornerRadiusDpFlow: StateFlow<Float> = _cardCornerRadiusDpFlow.asStateFlow()
    fun setCardCornerRadiusDp(value: Float, persist: Boolean = true) =
        setFloat(_cardCornerRadiusDpFlow, "card_corner_radius_dp", value, persist)

    /** Every UI dimension back to its default: scales 1, rings and glass on, rounded 16 dp corners. */
    fun resetAllUiDimensions() {
        setUiScale(1f); setTextScale(1f); setOrbitalSpheresScale(1f)
        setHomeRingsEnabled(true); setLiquidGlassEnabled(true)
        setCardCornerStyle(CardCornerStyle.ROUNDED); setCardCornerRadiusDp(16f)
    }

    // ── Appearance: theme accent ──

    private val _themeAccentModeFlow = MutableStateFlow(
        ThemeAccentMode.entries.firstOrNull { it.name == prefs.getString("theme_accent_mode", null) } ?: ThemeAccentMode.PROTOCOL_DEFAULT
    )
    val themeAccentModeFlow: StateFlow<ThemeAccentMode> = _themeAccentModeFlow.asStateFlow()
    fun setThemeAccentMode(mode: ThemeAccentMode) {
        _themeAccentModeFlow.value = mode
        put("theme_accent_mode", mode.name)
    }
    private val _themeCustomColorHexFlow = MutableStateFlow(str("theme_custom_color_hex", "#00F5D4"))
    val themeCustomColorHexFlow: StateFlow<String> = _themeCustomColorHexFlow.asStateFlow()
    fun setThemeCustomColorHex(hex: String) {
        _themeCustomColorHexFlow.value = hex
        put("theme_custom_color_hex", hex)
    }
    private val _themePresetIdFlow = MutableStateFlow(str("theme_preset_id", ThemePresets.getAll().first().id))
    val themePresetIdFlow: StateFlow<String> = _themePresetIdFlow.asStateFlow()
    fun setThemePresetId(id: String) {
        _themePresetIdFlow.value = id
        put("theme_preset_id", id)
    }
    private val _themeBrightnessFlow = floatFlow("theme_brightness", 1f)
    val themeBrightnessFlow: StateFlow<Float> = _themeBrightnessFlow.asStateFlow()
    fun setThemeBrightness(value: Float) = setFloat(_themeBrightnessFlow, "theme_brightness", value, true)
    private val _themeAlphaFlow = floatFlow("theme_alpha", 1f)
    fun setThemeAlpha(value: Float) = setFloat(_themeAlphaFlow, "theme_alpha", value, true)
    private val _themeSaturationFlow = floatFlow("theme_saturation", 1f)
    val themeSaturationFlow: StateFlow<Float> = _themeSaturationFlow.asStateFlow()
    var themeSaturation: Float
        get() = _themeSaturationFlow.value
        set(value) = setFloat(_themeSaturationFlow, "theme_saturation", value, true)

    /** Brightness and saturation back to 1; the mode and the chosen colour stay. */
    fun resetThemeAdjustments() {
        setThemeBrightness(1f)
        themeSaturation = 1f
    }

    // ── Appearance: central button (scale, stroke width in dp, glow intensity) ──

    private val _centralButtonScaleFlow = floatFlow("central_button_scale", 1f)
    val centralButtonScaleFlow: StateFlow<Float> = _centralButtonScaleFlow.asStateFlow()
    private val _centralButtonStrokeWidthFlow = floatFlow("central_button_stroke_width", 1.5f)
    val centralButtonStrokeWidthFlow: StateFlow<Float> = _centralButtonStrokeWidthFlow.asStateFlow()
    private val _centralButtonGlowIntensityFlow = floatFlow("central_button_glow_intensity", 1f)
    val centralButtonGlowIntensityFlow: StateFlow<Float> = _centralButtonGlowIntensityFlow.asStateFlow()
    fun setCentralButtonScale(value: Float, persist: Boolean = true) = setFloat(_centralButtonScaleFlow, "central_button_scale", value, persist)
    fun setCentralButtonStrokeWidth(value: Float) = setFloat(_centralButtonStrokeWidthFlow, "central_button_stroke_width", value, true)
    fun setCentralButtonGlowIntensity(value: Float, persist: Boolean = true) =
        setFloat(_centralButtonGlowIntensityFlow, "central_button_glow_intensity", value, persist)

    // ── Wallpaper particles (style, size, speed, count) and parallax ──

    private val _wallpaperParticlesStyleFlow = MutableStateFlow(
        ParticleStyle.entries.firstOrNull { it.name == prefs.getString("wallpaper_particles_style", null) } ?: ParticleStyle.DUST
    )
    val wallpaperParticlesStyleFlow: StateFlow<ParticleStyle> = _wallpaperParticlesStyleFlow.asStateFlow()
    fun setWallpaperParticlesStyle(style: ParticleStyle) {
        _wallpaperParticlesStyleFlow.value = style
        put("wallpaper_particles_style", style.name)
    }
    private val _wallpaperParticlesSizeFlow = floatFlow("wallpaper_particles_size", 1f)
    val wallpaperParticlesSizeFlow: StateFlow<Float> = _wallpaperParticlesSizeFlow.asStateFlow()
    fun setWallpaperParticlesSize(value: Float, persist: Boolean) = setFloat(_wallpaperParticlesSizeFlow, "wallpaper_particles_size", value, persist)
    private val _wallpaperParticlesSpeedFlow = floatFlow("wallpaper_particles_speed", 1f)
    val wallpaperParticlesSpeedFlow: StateFlow<Float> = _wallpaperParticlesSpeedFlow.asStateFlow()
    fun setWallpaperParticlesSpeed(value: Float, persist: Boolean) = setFloat(_wallpaperParticlesSpeedFlow, "wallpaper_particles_speed", value, persist)
    private val _wallpaperParticlesCountFlow = MutableStateFlow(prefs.getInt("wallpaper_particles_count", 24))
    val wallpaperParticlesCountFlow: StateFlow<Int> = _wallpaperParticlesCountFlow.asStateFlow()
    fun setWallpaperParticlesCount(value: Int, persist: Boolean) {
        _wallpaperParticlesCountFlow.value = value
        if (persist) put("wallpaper_particles_count", value)
    }
    fun setWallpaperParallaxEnabled(enabled: Boolean) = setBool(_wallpaperParallaxEnabledFlow, "wallpaper_parallax_enabled", enabled)
    fun setWallpaperParallaxDepth(value: Float, persist: Boolean) = setFloat(_wallpaperParallaxDepthFlow, "wallpaper_parallax_depth", value, persist)

    // ── Wallpaper picked in the settings card ──

    private val appContext = context.applicationContext
    private val _customBackgroundRevisionFlow = MutableStateFlow(prefs.getLong("custom_bg_revision", 0L))
    /** Bumped on every new pick or preset, so the same file path is decoded again. */
    val customBackgroundRevisionFlow: StateFlow<Long> = _customBackgroundRevisionFlow.asStateFlow()

    /** Copies the picked photo or video into the app's files and makes it the wallpaper. */
    suspend fun setCustomMediaWallpaper(uri: android.net.Uri): Result<Unit> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        runCatching {
            val resolver = appContext.contentResolver
            val type = if (WallpaperProcessor.isVideoUri(resolver, uri)) "video" else "image"
            val file = java.io.File(appContext.filesDir, if (type == "video") "custom_wallpaper.mp4" else "custom_wallpaper.jpg")
            val metadata = if (type == "video") WallpaperProcessor.importVideoToFile(resolver, uri, file, videoPreviewFile)
                else null.also { WallpaperProcessor.importToFile(resolver, uri, file) }
            setVideoMetadata(metadata)
            setActivePresetId(null)
            val revision = _customBackgroundRevisionFlow.value + 1
            put("custom_bg_type", type); _customBackgroundTypeFlow.value = type
            put("custom_bg_uri", file.absolutePath); _customBackgroundUriFlow.value = file.absolutePath
            put("custom_bg_revision", revision); _customBackgroundRevisionFlow.value = revision
        }
    }

    private val videoPreviewFile = java.io.File(appContext.filesDir, "custom_wallpaper_preview.jpg")

    /** The still shown for the wallpaper in settings: the photo itself, or the first frame of a picked video. */
    val wallpaperPreviewFile: java.io.File?
        get() = when (_customBackgroundTypeFlow.value) {
            "image" -> java.io.File(_customBackgroundUriFlow.value)
            "video" -> videoPreviewFile.takeIf { _customBackgroundUriFlow.value.startsWith(appContext.filesDir.path) }
            else -> null
        }?.takeIf { it.isFile }

    /** Size, length and type of the picked video, kept as "width|height|seconds|bytes|mime". */
    private val _customBackgroundVideoMetadataFlow = MutableStateFlow(
        str("custom_bg_video_meta", "").split('|').takeIf { it.size == 5 }?.let { (w, h, d, b, m) ->
            WallpaperProcessor.VideoMetadata(w.toInt(), h.toInt(), d.toInt(), b.toLong(), m)
        }
    )
    val customBackgroundVideoMetadataFlow: StateFlow<WallpaperProcessor.VideoMetadata?> = _customBackgroundVideoMetadataFlow.asStateFlow()
    private fun setVideoMetadata(meta: WallpaperProcessor.VideoMetadata?) {
        _customBackgroundVideoMetadataFlow.value = meta
        put("custom_bg_video_meta", meta?.run { "$width|$height|$durationSec|$fileSizeBytes|$mimeType" } ?: "")
    }

    private val _customBackgroundActivePresetIdFlow = MutableStateFlow(prefs.getString("custom_bg_active_preset_id", null))
    val customBackgroundActivePresetIdFlow: StateFlow<String?> = _customBackgroundActivePresetIdFlow.asStateFlow()
    private fun setActivePresetId(id: String?) {
        _customBackgroundActivePresetIdFlow.value = id
        put("custom_bg_active_preset_id", id)
    }

    /** Presets the user saved, stored as a JSON array of [WallpaperPreset.toJson]. */
    private val _customBackgroundUserPresetsFlow = MutableStateFlow(readUserPresets())
    val customBackgroundUserPresetsFlow: StateFlow<List<WallpaperPreset>> = _customBackgroundUserPresetsFlow.asStateFlow()
    private fun setUserPresets(presets: List<WallpaperPreset>) {
        _customBackgroundUserPresetsFlow.value = presets
        put("custom_bg_user_presets", org.json.JSONArray(presets.map { it.toJson() }).toString())
    }

    /** Keeps the current background, with its blur and dim, as a user preset; its files are copied so a later pick leaves it intact. */
    suspend fun saveCustomWallpaperPreset(title: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val id = "user_${System.currentTimeMillis()}"
        val type = _customBackgroundTypeFlow.value
        fun copy(path: String?, suffix: String) = path?.let { java.io.File(it) }?.takeIf { it.isFile }
            ?.copyTo(java.io.File(appContext.filesDir, "wallpaper_$id$suffix"), overwrite = true)?.path
        val uri = _customBackgroundUriFlow.value
        val preset = WallpaperPreset(
            id = id, title = title, type = type,
            filePath = copy(uri, "." + uri.substringAfterLast('.')) ?: uri,
            previewFilePath = if (type == "video") copy(wallpaperPreviewFile?.path, "_preview.jpg") else null,
            blurDp = _customBackgroundBlurFlow.value, dimFactor = _customBackgroundDimFlow.value
        )
        setUserPresets(_customBackgroundUserPresetsFlow.value + preset)
        setActivePresetId(id)
    }

    /** Removes a user preset and its copied files, except the one the background still shows. */
    fun deleteUserPreset(id: String) {
        val preset = _customBackgroundUserPresetsFlow.value.firstOrNull { it.id == id } ?: return
        listOfNotNull(preset.filePath, preset.previewFilePath).filter { it.startsWith(appContext.filesDir.path) && it != _customBackgroundUriFlow.value }.forEach { java.io.File(it).delete() }
        setUserPresets(_customBackgroundUserPresetsFlow.value - preset)
        if (_customBackgroundActivePresetIdFlow.value == id) setActivePresetId(null)
    }

    private val _wallpaperShaderPresetFlow = MutableStateFlow(AgslShaderPreset.fromString(prefs.getString("wallpaper_shader_preset", null)))
    val wallpaperShaderPresetFlow: StateFlow<AgslShaderPreset> = _wallpaperShaderPresetFlow.asStateFlow()

    /** Makes the animated [preset] the background ("shader://id", which CustomWallpaperBackground draws). */
    fun activateShaderWallpaper(preset: AgslShaderPreset) {
        _wallpaperShaderPresetFlow.value = preset
        put("wallpaper_shader_preset", preset.id)
        put("custom_bg_type", "shader"); _customBackgroundTypeFlow.value = "shader"
        put("custom_bg_uri", "shader://${preset.id}"); _customBackgroundUriFlow.value = "shader://${preset.id}"
        setActivePresetId(null)
    }

    /** While a slider is dragged [commit] is false: the background follows, and the value is stored on release. */
    fun setWallpaperBlur(value: Float, commit: Boolean) = setFloat(_customBackgroundBlurFlow, "custom_bg_blur", value, commit)
    fun setWallpaperDim(value: Float, commit: Boolean) = setFloat(_customBackgroundDimFlow, "custom_bg_dim", value, commit)
    fun setWallpaperShaderSpeed(value: Float, commit: Boolean) = setFloat(_wallpaperShaderSpeedFlow, "wallpaper_shader_speed", value, commit)
    fun setWallpaperVideoPowerSave(enabled: Boolean) = setBool(_customBackgroundVideoPowerSaveFlow, "custom_bg_video_power_save", enabled)
}
