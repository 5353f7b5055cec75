/*
 * Runs one background sync pass for the owner named in the input data and maps its outcome and API
 * errors to WorkManager results. It first checks the stored session and ends quietly if that
 * session is missing, belongs to someone else or has no access value. It then syncs notifications,
 * the repository, advisor sessions and the water library, and refreshes caches, all through the
 * app's API client.
 */
package com.dorvevex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val application = applicationContext as FishingApplication
        val owner = inputData.getString("owner") ?: return Result.failure()
        val session = application.sessions.read()
        // Returning success rather than failure ends the work without scheduling a retry.
        if (session == null || session.owner != owner || session.access.isEmpty()) return Result.success()
        return try {
            val repository = application.repository(owner)
            // Notification sync is best-effort; only cancellation is propagated.
            try {
                application.syncNotifications(owner)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
            // Wraps each API reply in a JSONObject for repository.sync.
            val transport = object : SyncTransport {
                override suspend fun request(
                    path: String,
                    body: JSONObject,
                ): JSONObject = JSONObject(application.api.request(owner, path, body))
            }
            val completed = repository.sync(session.device, transport)
            syncAdvisorSessions(repository, application.api, owner)
            syncWaterLibrary(repository, application.api, owner)
            repository.refreshCaches { path -> application.api.request(owner, path) }
            // Only the repository sync's flag chooses between success and retry; the later steps
            // change the result only by throwing.
            if (completed) {
                Result.success()
            } else {
                Result.retry()
            }
        } catch (error: ApiFailure) {
            when {
                // Rejected credentials end the work without a retry, while 429 and 503 retry and
                // 404 fails.
                error.status in setOf(401, 403) -> Result.success()
                error.status == 429 || error.status >= 500 -> Result.retry()
                else -> Result.failure()
            }
        } catch (error: IOException) {
            // I/O errors are retried as transient failures.
            Result.retry()
        }
    }
}
