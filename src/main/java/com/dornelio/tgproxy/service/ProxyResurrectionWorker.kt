package com.dornelio.tgproxy.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dornelio.tgproxy.core.AppLogger

/**
 * WorkManager fallback worker that resurrects the proxy foreground service
 * if the alarm-based resurrection did not run.
 */
class ProxyResurrectionWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * This always returns success, so WorkManager never retries it. resurrectIfNeeded alone
     * decides whether anything is started.
     */
    override suspend fun doWork(): Result {
        AppLogger.i("ProxyResurrectionWorker", "Executing WorkManager resurrection check")
        ProxyResurrectionManager.resurrectIfNeeded(applicationContext, reason = "WorkManager")
        return Result.success()
    }
}
