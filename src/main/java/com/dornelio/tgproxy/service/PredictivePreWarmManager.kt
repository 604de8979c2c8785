package com.dornelio.tgproxy.service

/**
 * Keeps the routes the last successful pre-flight validated (the hot reserve), so a quick restart
 * can reuse them while they are fresh.
 */
object PredictivePreWarmManager {
    @Volatile
    var hotReserve: HotReserveRoutes = HotReserveRoutes()
        private set

    fun updateHotReserve(routes: HotReserveRoutes) {
        hotReserve = routes
    }
}
