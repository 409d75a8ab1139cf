/*
 * Stand-in for androidx.work (its AAR cannot be used here): workers, their periodic requests and
 * constraints, and a WorkManager that keeps each enqueued unique periodic request by name. It runs
 * nothing by itself; the host (or a test) runs a worker's doWork.
 */
package androidx.work

import android.content.Context
import java.util.concurrent.TimeUnit

class WorkerParameters

abstract class ListenableWorker(context: Context, @Suppress("UNUSED_PARAMETER") params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext ?: context

    sealed class Result {
        object Success : Result()
        object Retry : Result()

        companion object {
            fun success(): Result = Success
            fun retry(): Result = Retry
        }
    }
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
}

enum class NetworkType { CONNECTED }

class Constraints(val requiredNetworkType: NetworkType?) {
    class Builder {
        private var network: NetworkType? = null
        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }
        fun build() = Constraints(network)
    }
}

class PeriodicWorkRequest(
    val workerClass: Class<out ListenableWorker>,
    val repeatInterval: Long,
    val repeatIntervalUnit: TimeUnit,
    val constraints: Constraints?,
) {
    /**
     * Keeps the interval as given, whereas WorkManager raises any periodic interval below 15
     * minutes to 15 minutes.
     */
    class Builder(private val workerClass: Class<out ListenableWorker>, private val interval: Long, private val unit: TimeUnit) {
        private var constraints: Constraints? = null
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun build() = PeriodicWorkRequest(workerClass, interval, unit, constraints)
    }
}

enum class ExistingPeriodicWorkPolicy { KEEP }

class WorkManager private constructor(private val context: Context) {
    private val unique = LinkedHashMap<String, PeriodicWorkRequest>()

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        synchronized(unique) {
            if (policy == ExistingPeriodicWorkPolicy.KEEP && name in unique) return
            unique[name] = request
        }
    }

    /** The request kept under [name], if any. */
    fun uniquePeriodicWork(name: String): PeriodicWorkRequest? = synchronized(unique) { unique[name] }

    companion object {
        private var instance: WorkManager? = null

        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
