package com.dornelio.tgproxy.service

/** Keeps the routes the last successful preflight validated, as a hot reserve for the next start. */
object PredictivePreWarmManager {
    @Volatile
    private var hotReserve = HotReserveRoutes()

    fun updateHotReserve(routes: HotReserveRoutes) {
        hotReserve = routes
    }
}
