/*
 * Keeps the list of saved WARP/AmneziaWG profiles and the ID of the active one in a private
 * SharedPreferences file, and mirrors both into StateFlows that observers can watch. Every change
 * to the list goes through persistProfiles, which writes the JSON and then publishes the new list.
 * The active ID is written to preferences and to its flow side by side. Choosing a profile or a
 * built-in server also writes application-wide settings through DornelioApplication's prefsManager
 * and config. If DornelioVpnService is running, it is then restarted, so the tunnel picks up the
 * change. Built-in server auto-selection combines user-disabled servers, a strategy, and RTTs
 * recorded in memory.
 */
package com.dornelio.tgproxy.service

import android.content.Context
import android.content.SharedPreferences
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.BuiltinVpnServerItem
import com.dornelio.tgproxy.core.BuiltinVpnServers
import com.dornelio.tgproxy.core.ImportedProfileType
import com.dornelio.tgproxy.core.NativeProxy
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.WarpImportResult
import com.dornelio.tgproxy.core.WarpProfile
import com.dornelio.tgproxy.core.WarpProfileParser
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * Менеджер сохранённых профилей WARP/Amnezia.
 *
 * Позволяет импортировать, хранить и переключать между несколькими 
 * профилями конфигурации AmneziaWG.
 *
 * Использование:
 *   val manager = WarpProfileManager.getInstance(context)
 *   val profiles = manager.getAllProfiles()
 *   manager.setActiveProfile(profileId)
 */
class WarpProfileManager private constructor(private val context: Context) {

    /**
     * Holds two keys: the JSON array of profiles and the active profile ID.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * In-memory copy of the stored list, replaced as a whole and never changed in place. Callers
     * can treat each emitted list as a snapshot.
     */
    private val _profilesFlow = MutableStateFlow<List<WarpSavedProfile>>(emptyList())
    val profilesFlow: StateFlow<List<WarpSavedProfile>> = _profilesFlow.asStateFlow()

    private val _activeProfileIdFlow = MutableStateFlow<String?>(null)
    val activeProfileIdFlow: StateFlow<String?> = _activeProfileIdFlow.asStateFlow()

    // In-memory ping map for server quality (serverId → latest RTT in ms)
    private val _serverPings = ConcurrentHashMap<String, Long>()

    /**
     * Seeds both flows from disk, so getAllProfiles and the flows hold stored data from the moment
     * getInstance returns.
     */
    init {
        // Загружаем профили при инициализации
        _profilesFlow.value = loadProfiles()
        _activeProfileIdFlow.value = getActiveProfileId()
    }

    /**
     * Получить все сохранённые профили.
     */
    fun getAllProfiles(): List<WarpSavedProfile> = _profilesFlow.value

    /**
     * Проверить, есть ли у пользователя импортированные или собственные профили.
     */
    fun hasUserProfiles(): Boolean {
        // Imported profiles always count. A priority profile counts only when its name is neither
        // of the two automatic WARP names, so automatically created entries do not by themselves
        // make the user appear to have profiles.
        return _profilesFlow.value.any { it.origin == WarpProfileOrigin.IMPORTED || (it.isPriority && it.name != "Auto WARP" && it.name != "Auto WARP (Clash)") }
    }

    /**
     * Получить ID активного профиля.
     */
    fun getActiveProfileId(): String? = prefs.getString(KEY_ACTIVE_PROFILE_ID, null)

    /**
     * Получить активный профиль (null, если профилей нет).
     */
    fun getActiveProfile(): WarpSavedProfile? {
        // Picks the profile from the priority subset when one exists, otherwise from the whole
        // list. The stored ID wins if it is in that set, else the first entry is used. When
        // priority profiles exist and the stored ID points outside them, the fallback is written
        // back. For example, with stored ID "x" and priority list [p1, p2], p1 is returned and
        // saved as active. Without priority profiles, nothing is written.
        val list = _profilesFlow.value
        if (list.isEmpty()) return null
        val priorityProfiles = list.filter { it.isPriority }
        val targetList = if (priorityProfiles.isNotEmpty()) priorityProfiles else list
        val activeId = getActiveProfileId()
        val found = if (activeId != null) targetList.find { it.id == activeId } else null
        val selected = found ?: targetList.firstOrNull()
        if (selected != null && activeId != selected.id && priorityProfiles.isNotEmpty()) {
            prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, selected.id).apply()
            _activeProfileIdFlow.value = selected.id
        }
        return selected
    }

    /**
     * Подобрать профиль для автовыбора с учётом приоритета и избранного.
     */
    fun resolveAutoProfile(): WarpSavedProfile? {
        val list = _profilesFlow.value
        if (list.isEmpty()) return null

        // Narrowing order: priority profiles if any, then starred ones among them if any. A single
        // entry is returned at once, without looking at favourites or the stored ID.
        val priorityProfiles = list.filter { it.isPriority }
        val targetList = if (priorityProfiles.isNotEmpty()) priorityProfiles else list

        if (targetList.size == 1) {
            return targetList.first()
        }

        // Если среди них есть помеченные звездочкой, сначала отбираем их
        val starredProfiles = targetList.filter { it.isFavorite }
        val candidates = if (starredProfiles.isNotEmpty()) starredProfiles else targetList

        // Проверяем, есть ли уже активный профиль среди кандидатов
        val currentActiveId = getActiveProfileId()
        // An active profile that is still a candidate is kept, so automatic selection does not
        // switch away from it while it stays eligible.
        val currentActive = candidates.find { it.id == currentActiveId }

        // Если текущий активный профиль находится среди кандидатов, оставляем его.
        if (currentActive != null) {
            return currentActive
        }

        // В противном случае выбираем первый попавшийся или первый из остальных списка
        return candidates.firstOrNull() ?: targetList.first()
    }

    /** Запоминает ping конкретного сервера */
    fun recordServerPing(serverId: String, rttMs: Long) {
        // RTTs of zero or below are dropped, so the map only ever holds positive measurements. The
        // auto-select filter relies on this when it treats a missing value and a value of zero
        // alike.
        if (rttMs > 0L) {
            _serverPings[serverId] = rttMs
        }
    }

    /** Получить текущий ping сервера в мс */
    fun getServerPing(serverId: String): Long? = _serverPings[serverId]

    /** Получить общий Map замеров ping алгоритма автовыбора */
    fun getAllServerPings(): Map<String, Long> = _serverPings.toMap()

    /** 
     * Выбирает лучший встроенный сервер на основе стратегии автовыбора и замеренных пингов.
     * [pings] defaults to the recorded pings (the server sheet passes its own).
     */
    fun resolveBestBuiltinServer(
        pings: Map<String, Long> = _serverPings,
        strategy: VpnAutoSelectStrategy = com.dornelio.tgproxy.DornelioApplication.instance.prefsManager.vpnAutoSelectStrategy,
        allServers: List<BuiltinVpnServerItem> = BuiltinVpnServers.ALL,
    ): BuiltinVpnServerItem {
        // The disabled list and the category order are always read from prefsManager, even when
        // the caller passes its own pings, strategy or server list.
        val app = com.dornelio.tgproxy.DornelioApplication.instance
        val prefsManager = app.prefsManager
        val disabledIds = prefsManager.vpnAutoSelectDisabledServers
        val categoryOrder = prefsManager.vpnAutoSelectCategoryOrder

        // Фильтруем отключённые пользователем серверы
        val filteredByEnabled = allServers.filter { !disabledIds.contains(it.id) }
        // If the user disabled every server, the full list is used again, so there is always
        // something to choose from unless allServers itself is empty.
        val serversToEvaluate = if (filteredByEnabled.isNotEmpty()) filteredByEnabled else allServers // fallback

        // Если есть замеры пинга, используем их для сортировки (фильтруем только те серверы, по которым есть пинг)
        val pingedServers = serversToEvaluate.filter { (pings[it.id] ?: 0L) > 0L }
        // Servers without a positive ping are set aside as long as at least one server has one. If
        // none has been measured, every enabled server stays in play, and unmeasured ones rank as
        // Long.MAX_VALUE, so minBy returns the first of them.
        val laterServers = if (pingedServers.isNotEmpty()) pingedServers else serversToEvaluate // fallback

        // The TEL_FIRST and ANYCAST_FIRST strategies take the lowest ping within their group, and
        // fall back to the lowest ping overall when the group is empty. LOWEST_PING ignores the
        // groups.
        val selected: BuiltinVpnServerItem? = when (strategy) {
            VpnAutoSelectStrategy.LOWEST_PING -> {
                laterServers.minByOrNull { pings[it.id] ?: Long.MAX_VALUE }
            }
            VpnAutoSelectStrategy.TEL_FIRST -> {
                val telServers = laterServers.filter { it.isTel }
                telServers.minByOrNull { pings[it.id] ?: Long.MAX_VALUE }
                    ?: laterServers.minByOrNull { pings[it.id] ?: Long.MAX_VALUE }
            }
            VpnAutoSelectStrategy.ANYCAST_FIRST -> {
                val anycastServers = laterServers.filter { it.isAnycast }
                anycastServers.minByOrNull { pings[it.id] ?: Long.MAX_VALUE }
                    ?: laterServers.minByOrNull { pings[it.id] ?: Long.MAX_VALUE }
            }
            VpnAutoSelectStrategy.CUSTOM_ORDER -> {
                var bestByCategory: BuiltinVpnServerItem? = null
                // Walks the categories in the user's order and stops at the first one that has any
                // server, even if another category holds a faster one. For example, with order
                // [ANYCAST, TEL], an anycast server at 80 ms and a tel server at 20 ms, the
                // anycast server is chosen. Unknown category names match nothing and are skipped.
                for (catName in categoryOrder) {
                    val catServers = when (catName) {
                        "DEDICATED" -> laterServers.filter { !it.isTel && !it.isAnycast }
                        "ANYCAST"   -> laterServers.filter { it.isAnycast }
                        "TEL"       -> laterServers.filter { it.isTel }
                        else -> emptyList()
                    }
                    val bestInCat = catServers.minByOrNull { pings[it.id] ?: Long.MAX_VALUE }
                    if (bestInCat != null) {
                        bestByCategory = bestInCat
                        break
                    }
                }
                bestByCategory ?: laterServers.minByOrNull { pings[it.id] ?: Long.MAX_VALUE }
            }
        }

        // selected can only be null when the list being evaluated is empty, which happens only for
        // an empty allServers. The fixed server returned then keeps this method non-null.
        return selected ?: BuiltinVpnServers.SERVER_BUILTIN_TEL_FI
    }

    /**
     * Активировать режим автовыбора.
     */
    fun selectAutoServer() {
        val app = com.dornelio.tgproxy.DornelioApplication.instance
        // The auto marker must be stored before getActiveBuiltinServer runs, because that call
        // reads it to decide whether to resolve the best server.
        app.prefsManager.selectedBuiltinServerId = "builtin_auto"
        app.prefsManager.isVpnUseCustomProfile = false
        // Обновляем SharedPreferences для выбранного сервера или профиля
        val effective = getActiveBuiltinServer().toWarpSavedProfile()
        prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, effective.id).apply()
        _activeProfileIdFlow.value = effective.id
        if (com.dornelio.tgproxy.service.DornelioVpnService.isRunning()) {
            com.dornelio.tgproxy.service.DornelioVpnService.restart(context)
        }
    }

    /**
     * Получить список основных официальных шлюзов.
     */
    fun getBuiltinServers(): List<BuiltinVpnServerItem> {
        return BuiltinVpnServers.ALL
    }

    /**
     * Получить активный основной официальный шлюз.
     */
    fun getActiveBuiltinServer(): BuiltinVpnServerItem {
        val app = com.dornelio.tgproxy.DornelioApplication.instance
        val id = app.prefsManager.selectedBuiltinServerId
        // The "builtin_auto" marker defers the choice to resolveBestBuiltinServer on every call,
        // so the result can change as pings are recorded.
        if (id == "builtin_auto") {
            return resolveBestBuiltinServer()
        }
        return BuiltinVpnServers.getById(id)
    }

    /**
     * Получить список кастомных профилей (всех, кроме встроенных).
     */
    fun getCustomProfiles(): List<WarpSavedProfile> {
        return _profilesFlow.value.filter { it.origin != WarpProfileOrigin.BUILTIN }
    }

    /**
     * Получить активный кастомный профиль.
     */
    fun getActiveCustomProfile(): WarpSavedProfile? {
        val customs = getCustomProfiles()
        val activeId = getActiveProfileId()
        // Falls back to the first custom profile when the stored ID belongs to a built-in server
        // or is missing, and returns null only when there are no custom profiles.
        return customs.find { it.id == activeId } ?: customs.firstOrNull()
    }

    /**
     * Выбрать основной официальный сервер.
     */
    fun selectBuiltinServer(server: BuiltinVpnServerItem) {
        val app = com.dornelio.tgproxy.DornelioApplication.instance
        app.prefsManager.selectedBuiltinServerId = server.id
        app.prefsManager.isVpnUseCustomProfile = false

        // Синхронизируем внутреннее состояние профиля
        val effective = server.toWarpSavedProfile()
        // Only the stored ID and its flow change here. Unlike setActiveProfile, this path does not
        // parse or apply a profile to config; the server choice itself lives in
        // prefsManager.selectedBuiltinServerId.
        prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, effective.id).apply()
        _activeProfileIdFlow.value = effective.id

        // Если VPN запущен — переподключаемся на выбранный сервер
        if (com.dornelio.tgproxy.service.DornelioVpnService.isRunning()) {
            com.dornelio.tgproxy.service.DornelioVpnService.restart(context)
        }
    }

    /**
     * Выбрать кастомный профиль.
     */
    fun selectCustomProfile(profile: WarpSavedProfile) {
        val app = com.dornelio.tgproxy.DornelioApplication.instance
        app.prefsManager.isVpnUseCustomProfile = true
        // setActiveProfile sets isVpnUseCustomProfile again from the profile's origin, so a
        // BUILTIN profile passed here leaves custom mode off.
        setActiveProfile(profile.id)
    }

    /**
     * Получить эффективный активный профиль на основе настроек приоритета и выбора.
     * Если включен режим кастомных профилей и кастомные профили есть, возвращает активный кастомный профиль.
     * В противном случае возвращает профиль активного основного сервера.
     */
    fun getEffectiveActiveProfile(): WarpSavedProfile? {
        val app = com.dornelio.tgproxy.DornelioApplication.instance
        val customs = getCustomProfiles()
        val isCustomActive = app.prefsManager.isVpnUseCustomProfile
        // Custom mode takes effect only while at least one non-built-in profile exists. Otherwise
        // the active built-in server, which may be auto-resolved, decides the profile even if the
        // flag is set.
        if (isCustomActive && customs.isNotEmpty()) {
            val activeId = getActiveProfileId()
            return customs.find { it.id == activeId } ?: customs.firstOrNull()
                ?: getActiveBuiltinServer().toWarpSavedProfile()
        } else {
            val builtin = getActiveBuiltinServer()
            return builtin.toWarpSavedProfile()
        }
    }

    /**
     * Вернуть эффективный активный профиль или профиль активного основного сервера.
     */
    fun ensureDefaultProfile(): WarpSavedProfile {
        return getEffectiveActiveProfile() ?: getActiveBuiltinServer().toWarpSavedProfile()
    }

    /**
     * Сохранить и/или импортировать профиль WARP.
     */
    fun saveImportedProfile(
        name: String,
        content: String,
        warpProfile: WarpProfile,
        type: ImportedProfileType = ImportedProfileType.AMNEZIA_WG_CONF,
        makeActive: Boolean = false
    ): WarpSavedProfile {
        // Every type not listed explicitly is stored as AMNEZIA_WG_CONF.
        val normalizedType = when (type) {
            ImportedProfileType.CLASH_META_YAML -> ImportedProfileType.CLASH_META_YAML
            ImportedProfileType.WIREGUARD_CONF -> ImportedProfileType.WIREGUARD_CONF
            ImportedProfileType.CLOUDFLARE_JSON -> ImportedProfileType.CLOUDFLARE_JSON
            ImportedProfileType.AMNEZIA_WG_CONF -> ImportedProfileType.AMNEZIA_WG_CONF
            else -> ImportedProfileType.AMNEZIA_WG_CONF
        }
        val endpoint = warpProfile.effectivePeerEndpoint
        // A blank DNS field gets Cloudflare's public resolvers. If the content is blank, the
        // parsed profile's raw AWG config is stored instead, so the saved content is what the file
        // would contain.
        val dnsServers = warpProfile.dnsServers.ifBlank { "1.1.1.1, 1.0.0.1" }
        val safeContent = if (content.isBlank()) warpProfile.awgRawConfig else content

        // Names are cut to 35 characters, the same limit renameProfile uses.
        val profile = WarpSavedProfile(
            id = UUID.randomUUID().toString(),
            name = name.take(35),
            format = normalizedType,
            endpoint = endpoint,
            dnsLine = dnsServers,
            content = safeContent,
            isFavorite = false,
            origin = WarpProfileOrigin.IMPORTED
        )

        val list = _profilesFlow.value.toMutableList()
        // Because the ID is a fresh UUID, only a name match removes anything. Importing under an
        // existing name (after truncation) replaces that profile. The new profile is put at the
        // front.
        list.removeAll { it.id == profile.id || it.name == profile.name }
        list.add(0, profile) // в начале списка
        persistProfiles(list)

        // The first import, made while no active ID is stored, is activated even without
        // makeActive.
        if (makeActive || getActiveProfileId() == null) {
            setActiveProfile(profile.id)
        }

        return profile
    }

    /**
     * Активировать профиль по ID.
     */
    fun setActiveProfile(profileId: String): Boolean {
        val list = _profilesFlow.value
        val profile = list.find { it.id == profileId } ?: return false

        // Activation works from the stored text. If parsing fails, nothing is changed and false is
        // returned.
        val parseResult = WarpProfileParser.parse(profile.content)
        
        if (parseResult is WarpImportResult.Success) {
            val warpProfile = parseResult.profile
            val app = com.dornelio.tgproxy.DornelioApplication.instance

            // Защита 'Auto WARP' от бутстрап/дефолтных параметров
            val existingWarp = app.prefsManager.warpProfile
            // For the profile named "Auto WARP", the registration state comes from the WARP
            // profile already saved in prefsManager, not from the parsed text. It counts as
            // registered only if that saved profile is registered, usable and not a bootstrap one.
            val isActuallyRegistered = if (profile.name == "Auto WARP") {
                // Автоматический профиль считаем активированным только если он зарегистрирован, пригоден и не бутстрап
                existingWarp?.isRegistered == true && existingWarp.isUsable && !existingWarp.isBootstrap
            } else {
                warpProfile.isRegistered
            }

            // An unregistered "Auto WARP" keeps the parsed keys and settings but is marked
            // unregistered. It takes the account ID, token and client ID from the saved profile,
            // using empty strings when there is none.
            val mergedWarp = if (profile.name == "Auto WARP" && !isActuallyRegistered) {
                warpProfile.copy(
                    isRegistered = false,
                    accountId = existingWarp?.accountId ?: "",
                    token = existingWarp?.token ?: "",
                    clientId = existingWarp?.clientId ?: ""
                )
            } else {
                warpProfile
            }

            // The order matters here: the WARP profile is saved, applied to config, then the
            // uplink mode, endpoint and custom INI are layered on. Only after that does saveConfig
            // persist the whole config.
            app.prefsManager.saveWarpProfile(mergedWarp)

            // 1. Применяем профиль к конфигурации
            app.config.applyWarpProfile(mergedWarp)
            app.config.warpAccountActive = isActuallyRegistered
            
            // Both branches set AWG uplink mode in config and prefs, so every stored format ends
            // up on the AWG uplink.
            if (profile.format == ImportedProfileType.CLASH_META_YAML || profile.format.extension == "yaml" || profile.format.extension == "json") {
                // Clash YAML или WARP JSON — переключаем режим на AWG.
                app.config.vpnUplinkMode = UplinkMode.AWG
                app.prefsManager.vpnUplinkMode = UplinkMode.AWG
            } else {
                // Остальные форматы также работают через AWG.
                app.config.vpnUplinkMode = UplinkMode.AWG
                app.prefsManager.vpnUplinkMode = UplinkMode.AWG
            }
            
            // 2. Если в профиле есть endpoint, выставляем его
            if (profile.endpoint.isNotBlank()) {
                // The stored endpoint overrides both the peer endpoint and the measured endpoint
                // set by applyWarpProfile. A blank endpoint leaves the applied values alone.
                app.config.warpPeerEndpoint = profile.endpoint
                app.config.warpMeasuredWgEndpoint = profile.endpoint
            }
            
            // 3. .conf-файлы передаются как CUSTOM INI.
            if (profile.format.extension == "conf") {
                // Only .conf profiles replace the custom INI and switch the strategy to "CUSTOM".
                // Other formats leave those config fields as they were.
                app.config.awgCustomIni = profile.content
                app.config.awgStrategyName = "CUSTOM"
            }
            
            app.prefsManager.saveConfig(app.config)

            // Также передаём в native-прокси на случай запущенного VPN
            try {
                // Native calls are wrapped so a failure there is only logged, and activation still
                // completes and returns true.
                if (profile.format.extension == "conf") {
                    NativeProxy.setAwgConfig(profile.content)
                }
                NativeProxy.setVpnUplinkMode(UplinkMode.AWG)
            } catch (e: Exception) {
                AppLogger.w(TAG, "Ошибка применения конфигурации в NativeProxy: ${e.message}")
            }

            // Синхронизируем режим выбора (основной vs кастомный)
            if (profile.origin == WarpProfileOrigin.BUILTIN) {
                // The selection mode follows the profile's origin, so activating a built-in
                // profile turns custom mode off.
                app.prefsManager.isVpnUseCustomProfile = false
            } else {
                app.prefsManager.isVpnUseCustomProfile = true
            }
            
            // Сохраняем ID активного профиля
            prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, profileId).apply()
            _activeProfileIdFlow.value = profileId
            
            AppLogger.i(TAG, "Профиль '${profile.name}' (${profile.format.title}) установлен как активный")
            
            // Если VPN запущен — переподключаемся
            if (com.dornelio.tgproxy.service.DornelioVpnService.isRunning()) {
                // The restart comes last, after config and the active ID are saved, so the service
                // restarts with the new selection.
                com.dornelio.tgproxy.service.DornelioVpnService.restart(context)
            }
            return true
        }

        // Reached when parsing does not return Success.
        AppLogger.w(TAG, "Не удалось разобрать профиль $profileId для активации")
        return false
    }

    /**
     * Удалить профиль по ID.
     */
    fun deleteProfile(profileId: String) {
        val list = _profilesFlow.value.toMutableList()
        // The flows update through persistProfiles. The active ID is checked against preferences
        // afterwards.
        list.removeAll { it.id == profileId }
        persistProfiles(list)

        // Если удалён активный профиль — выбираем другой
        if (getActiveProfileId() == profileId) {
            // The next active profile is just the first one left, and it is not applied through
            // setActiveProfile, so config keeps the deleted profile's settings until something
            // else is selected.
            val nextProfileId = list.firstOrNull()?.id
            if (nextProfileId != null) {
                prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, nextProfileId).apply()
                _activeProfileIdFlow.value = nextProfileId
            } else {
                // With no profiles left, the stored ID is removed and the custom INI is cleared.
                // Any exception while saving config is swallowed.
                prefs.edit().remove(KEY_ACTIVE_PROFILE_ID).apply()
                _activeProfileIdFlow.value = null
                // Очищаем кастомный INI
                try {
                    val config = com.dornelio.tgproxy.DornelioApplication.instance.config
                    config.awgCustomIni = ""
                    com.dornelio.tgproxy.DornelioApplication.instance.prefsManager.saveConfig(config)
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Переименовать профиль.
     */
    fun renameProfile(profileId: String, newName: String): Boolean {
        // Surrounding whitespace is trimmed before the 35-character cut. For example, "  Home  "
        // becomes "Home", and a name of only spaces is rejected. Renaming does not check for
        // duplicate names.
        val cleanName = newName.trim().take(35)
        if (cleanName.isBlank()) return false

        val list = _profilesFlow.value.toMutableList()
        val index = list.indexOfFirst { it.id == profileId }
        if (index != -1) {
            list[index] = list[index].copy(name = cleanName)
            persistProfiles(list)
            return true
        }
        return false
    }

    /**
     * Массово удалить профили по ID.
     */
    fun deleteProfiles(profileIds: Set<String>) {
        // An empty set returns before any write, so observers see no new emission.
        if (profileIds.isEmpty()) return
        val list = _profilesFlow.value.toMutableList()
        list.removeAll { it.id in profileIds }
        persistProfiles(list)

        // Если удаление затронуло выбранный профиль, переключаемся на первый доступный
        val activeId = getActiveProfileId()
        // The same fallback as deleteProfile: the first remaining profile becomes active without
        // being applied, or, if none remain, the ID and custom INI are cleared.
        if (activeId != null && profileIds.contains(activeId)) {
            val nextProfileId = list.firstOrNull()?.id
            if (nextProfileId != null) {
                prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, nextProfileId).apply()
                _activeProfileIdFlow.value = nextProfileId
            } else {
                prefs.edit().remove(KEY_ACTIVE_PROFILE_ID).apply()
                _activeProfileIdFlow.value = null
                try {
                    val config = com.dornelio.tgproxy.DornelioApplication.instance.config
                    config.awgCustomIni = ""
                    com.dornelio.tgproxy.DornelioApplication.instance.prefsManager.saveConfig(config)
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Удалить все сохранённые профили.
     */
    fun deleteAllProfiles() {
        // Clears the list, the active ID and the custom INI together, leaving nothing stale for
        // later calls.
        persistProfiles(emptyList())
        prefs.edit().remove(KEY_ACTIVE_PROFILE_ID).apply()
        _activeProfileIdFlow.value = null
        try {
            val config = com.dornelio.tgproxy.DornelioApplication.instance.config
            config.awgCustomIni = ""
            com.dornelio.tgproxy.DornelioApplication.instance.prefsManager.saveConfig(config)
        } catch (e: Exception) {}
    }

    /**
     * Добавить/удалить профиль из «Избранного».
     */
    fun toggleFavorite(profileId: String) {
        val list = _profilesFlow.value.toMutableList()
        val index = list.indexOfFirst { it.id == profileId }
        if (index != -1) {
            val item = list[index]
            // Profiles are immutable, so the flag is flipped on a copy that replaces the entry at
            // the same index.
            list[index] = item.copy(isFavorite = !item.isFavorite)
            persistProfiles(list)
        }
    }

    /**
     * Поместить отдельный конфигурационный файл прокси в выходной поток.
     */
    @Throws(IOException::class)
    fun exportSingleProfile(profile: WarpSavedProfile, outputStream: OutputStream) {
        // use closes the caller's stream after writing, so the caller must not write to it again.
        outputStream.use { out ->
            out.write(profile.content.toByteArray(Charsets.UTF_8))
            out.flush()
        }
    }

    /**
     * Запаковать созданные профили прокси в формате .zip в выходной поток.
     */
    @Throws(IOException::class)
    fun exportBatchToZip(profiles: List<WarpSavedProfile>, outputStream: OutputStream) {
        // Closing the ZipOutputStream through use also closes the caller's stream.
        ZipOutputStream(outputStream).use { zos ->
            val names = mutableMapOf<String, Int>()
            val usedFilenames = mutableSetOf<String>()
            profiles.forEach { profile ->
                val baseName = profile.name.replace("[^a-zA-Z0-9_.-]".toRegex(), "_")
                // Unsafe characters become underscores. A counter kept per base name and the set
                // of used names together give each entry a unique file name. For example, two "My
                // VPN" .conf profiles give "My_VPN.conf" and "My_VPN_1.conf". A later "My VPN"
                // .yaml profile starts at counter 2, giving "My_VPN_2.yaml".
                var index = names.getOrDefault(baseName, 0)
                val ext = profile.format.extension
                var filename: String
                do {
                    val extensionSuffix = if (index == 0) "" else "_$index"
                    filename = "$baseName$extensionSuffix.$ext"
                    index++
                } while (!usedFilenames.add(filename))
                names[baseName] = index

                val entry = ZipEntry(filename)
                zos.putNextEntry(entry)
                zos.write(profile.content.toByteArray(Charsets.UTF_8))
                zos.closeEntry()
            }
            zos.finish()
        }
    }

    /** То же, что exportBatchToZip */
    @Throws(IOException::class)
    fun exportProfilesToZip(profiles: List<WarpSavedProfile>, outputStream: OutputStream) {
        exportBatchToZip(profiles, outputStream)
    }

    /**
     * Перечитать список профилей с диска и пересчитать
     * активный профиль, если прежний больше не найден.
     */
    fun reloadProfiles(): List<WarpSavedProfile> {
        val profiles = loadProfiles()
        _profilesFlow.value = profiles

        // After reloading from disk, a stored ID that no longer matches any profile moves to the
        // first profile, or is cleared if there are none. A valid ID is pushed to the flow
        // unchanged, which keeps the flow in step with preferences.
        val activeId = getActiveProfileId()
        if (activeId != null && profiles.none { it.id == activeId }) {
            val firstActive = profiles.firstOrNull()?.id
            if (firstActive != null) {
                prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, firstActive).apply()
                _activeProfileIdFlow.value = firstActive
            } else {
                prefs.edit().remove(KEY_ACTIVE_PROFILE_ID).apply()
                _activeProfileIdFlow.value = null
            }
        } else {
            _activeProfileIdFlow.value = activeId
        }

        return profiles
    }

    // ─── Private ──────────────────────────────────────────────────────────────

    private fun loadProfiles(): List<WarpSavedProfile> {
        // A missing key means no profiles have been saved yet.
        val json = prefs.getString(KEY_PROFILES_JSON, null) ?: return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that fromJsonObject turns into null are skipped, while the rest are
                    // kept. Any exception while parsing, such as malformed JSON, drops the whole
                    // list to empty and is only logged.
                    WarpSavedProfile.fromJsonObject(arr.getJSONObject(i))?.let { add(it) }
                }
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "Ошибка загрузки списка сохранённых профилей WARP: ${e.message}")
            emptyList()
        }
    }

    private fun persistProfiles(list: List<WarpSavedProfile>) {
        try {
            val arr = JSONArray()
            list.forEach { arr.put(it.toJsonObject()) }
            // apply() writes to disk asynchronously. The flow is updated only after the edit is
            // queued without an exception. If serialisation fails, the flow keeps the previous
            // list.
            prefs.edit().putString(KEY_PROFILES_JSON, arr.toString()).apply()
            _profilesFlow.value = list.toList()
        } catch (e: Exception) {
            AppLogger.w(TAG, "Ошибка сохранения списка профилей WARP: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "WarpProfileManager"
        private const val PREFS_NAME = "dornelio_warp_profiles_prefs"
        private const val KEY_PROFILES_JSON = "warp_saved_profiles_list"
        private const val KEY_ACTIVE_PROFILE_ID = "warp_active_saved_profile_id"

        @Volatile
        private var INSTANCE: WarpProfileManager? = null

        fun getInstance(context: Context): WarpProfileManager {
            // Double-checked locking on the companion, with @Volatile INSTANCE, creates at most
            // one manager. It keeps the application context rather than the caller's context.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WarpProfileManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Сохраняет замеренный эндпоинт как адрес пира WARP в конфигурации и профиле WARP,
     * а также обновляет endpoint в активном сохранённом профиле.
     */
    fun saveMeasuredEndpoint(endpoint: String, protocol: String = "UDP"): Boolean {
        val (ip, port) = com.dornelio.tgproxy.core.ProxyConfig.parseEndpoint(endpoint)
        // Rejects endpoints whose host is blank or whose port is outside the valid TCP/UDP range,
        // and does so before any state is changed.
        if (ip.isBlank() || port !in 1..65535) {
            AppLogger.w(TAG, "saveMeasuredEndpoint: некорректный эндпоинт '$endpoint'")
            return false
        }

        val fixedAnycastEndpoint = if (ip.contains(":") && !ip.startsWith("[")) "[$ip]:$port" else "$ip:$port"

        val app = com.dornelio.tgproxy.DornelioApplication.instance

        // Записываем эндпоинт в Config и профиль WARP
        val config = app.config
        config.warpMeasuredWgEndpoint = fixedAnycastEndpoint
        config.warpPeerEndpoint = fixedAnycastEndpoint
        
        // The stored WARP profile is updated only when one exists.
        app.prefsManager.warpProfile?.let {
            app.prefsManager.saveWarpProfile(it.copy(
                measuredWgEndpoint = fixedAnycastEndpoint,
                peerEndpoint = fixedAnycastEndpoint
            ))
        }
        app.prefsManager.saveConfig(config)

        // ── 2. Обновляем активный сохранённый профиль ────────
        val activeId = getActiveProfileId()
        if (activeId != null) {
            val list = _profilesFlow.value.toMutableList()
            val index = list.indexOfFirst { it.id == activeId }
            if (index >= 0) {
                val profile = list[index]
                val newContent = if (profile.format.extension == "conf") {
                    // For .conf profiles, every line starting with "Endpoint =" is rewritten,
                    // case-insensitively and line by line. The key and spacing are kept and only
                    // the value is replaced. Other formats keep their content, and only the
                    // endpoint field changes.
                    profile.content.replace(
                        Regex("(?mi)^(\\s*Endpoint\\s*=\\s*).*$"),
                        "$1$fixedAnycastEndpoint"
                    )
                } else profile.content

                list[index] = profile.copy(
                    endpoint = fixedAnycastEndpoint,
                    content = newContent
                )
                persistProfiles(list)
            }
        }

        AppLogger.i(TAG, "Anycast-эндпоинт зафиксирован: $fixedAnycastEndpoint")

        // The protocol parameter is not used here. The method returns true even when no saved
        // profile is active.
        if (com.dornelio.tgproxy.service.DornelioVpnService.isRunning()) {
            com.dornelio.tgproxy.service.DornelioVpnService.restart(context)
        }
        return true
    }
}
