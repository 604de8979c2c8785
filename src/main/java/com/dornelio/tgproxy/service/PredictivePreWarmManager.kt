package com.dornelio.tgproxy.service

<<<<<<< HEAD
/** Keeps the routes the last successful preflight validated, as a hot reserve for the next start. */
object PredictivePreWarmManager {
    @Volatile
    private var hotReserve = HotReserveRoutes()
=======
/**
 * Keeps the routes the last successful pre-flight validated (the hot reserve), so a quick restart
 * can reuse them while they are fresh.
 */
object PredictivePreWarmManager {
    @Volatile
    var hotReserve: HotReserveRoutes = HotReserveRoutes()
        private set
>>>>>>> main

    fun updateHotReserve(routes: HotReserveRoutes) {
        hotReserve = routes
    }
}
