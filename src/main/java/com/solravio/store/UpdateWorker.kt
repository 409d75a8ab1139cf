/*
 * Runs as periodic background work. When the device is enrolled, it clears downloads, refreshes
 * store state and syncs inventory. It then gathers the store's own update plus every row marked
 * UPDATE_AVAILABLE. Each item gets at most one automatic install per version code, and items left
 * uninstalled are counted into one notification. An ApiError ends the run successfully, signing
 * out on 401, while an IOException asks for a retry.
 */
package com.solravio.store

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background checker. Periodically refreshes the catalog, records the installed inventory,
 * and installs available updates when installing is possible; the rest are announced
 * in a notification.
 */
class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val engine = StoreEngine(applicationContext)
        if (!engine.isEnrolled) return@withContext Result.success()
        try {
            engine.cleanDownloads()
            val state = engine.refresh()
            engine.syncInventory(state)

            val items = mutableListOf<Pair<String, ReleaseInfo>>()
            state.storeUpdate?.let { items += applicationContext.packageName to it }
            state.rows.forEach { if (it.state == AppState.UPDATE_AVAILABLE) items += it.app.packageName to it.app.release }
            if (items.isEmpty()) return@withContext Result.success()

            var pending = 0
            for ((pkg, rel) in items) {
                // The attempt is recorded before installing, so a failed version isn't retried
                // automatically. For example, with last attempt 41 and release 42, one install is
                // tried; on later runs 42 is not below 42, so it only counts toward the
                // notification.
                if (engine.canInstall() && engine.store.lastAutoAttempt(pkg) < rel.versionCode) {
                    engine.store.setLastAutoAttempt(pkg, rel.versionCode)
                    try {
                        engine.installRelease(pkg, rel) { _, _ -> }
                        continue
                    } catch (_: IOException) { /* fall through to a manual notification */ }
                }
                pending++
            }
            if (pending > 0) Notifier.updatesAvailable(applicationContext, pending)
            Result.success()
        } catch (e: ApiError) {
            if (e.status == HttpURLConnection.HTTP_UNAUTHORIZED) engine.signOut()
            Result.success()
        } catch (_: IOException) {
            // Covers IOExceptions from cleanup, refresh, sync or notifying; IOExceptions from
            // installs are handled inside the loop instead.
            Result.retry()
        }
    }

    companion object {
        private const val NAME = "jdstore-updates"

        fun schedule(context: Context) {
            val req = PeriodicWorkRequest.Builder(UpdateWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already queued request in place, so repeated calls don't restart the
            // six-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}
