/*
 * Holds app-wide services: a lazy session store and API client, one Room journal repository per
 * owner, and sync scheduling. Deleting an account hands a remote delete and a local cleanup to the
 * owner's repository; the mutex-serialized cleanup cancels work and clears preferences,
 * notifications, database and offline folder.
 */
package com.dorvevex.app

import android.app.Application
import androidx.room.Room
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FishingApplication : Application() {
    val sessions by lazy { SessionStore(this) }
    // The system property points a run or a test at another server.
    val api by lazy { ApiClient(sessions, apiBaseUrl()) }
    private val repositories = mutableMapOf<String, JournalRepository>()
    private val cleanupLock = Mutex()
    val openNotifications = MutableStateFlow(false)

    @Synchronized
    fun repository(owner: String): JournalRepository = repositories.getOrPut(owner) {
        // Throws IllegalArgumentException for a non-UUID owner before it becomes part of a
        // database file name.
        UUID.fromString(owner)
        JournalRepository(Room.databaseBuilder(this, JournalDatabase::class.java, "journal-$owner.db").addMigrations(WATER_MIGRATION).build())
    }

    fun schedule(owner: String) {
        val work = WorkManager.getInstance(this)
        val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val data = Data.Builder().putString("owner", owner).build()
        // KEEP leaves an already scheduled 15-minute job untouched, so repeated calls do not reset
        // its timing.
        work.enqueueUniquePeriodicWork("periodic-$owner", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).setInputData(data).setConstraints(network).addTag("account-$owner").build())
        // Queues an immediate sync after any pending one; retries back off exponentially from 30
        // seconds.
        work.enqueueUniqueWork("sync-$owner", ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<SyncWorker>().setInputData(data).setConstraints(network)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).addTag("account-$owner").build())
    }

    suspend fun deleteAccount(owner: String, password: String) {
        check(repository(owner).db.water().active() == null) { "Finish the active water trip first" }
        repository(owner).deleteAccount(
            { api.deleteAccount(owner, password, it) },
            {
                sessions.markDeleted(owner)
                cleanupDeletedAccount(owner)
            },
        )
    }

    suspend fun cleanupDeletedAccount(owner: String) {
        cleanupLock.withLock {
            withContext(Dispatchers.IO) {
                UUID.fromString(owner)
                // Blocks on the IO thread until cancellation of every job tagged for this owner
                // completes.
                WorkManager.getInstance(this@FishingApplication).cancelAllWorkByTag("account-$owner").result.get()
                val previous = getSharedPreferences("billing-intents", MODE_PRIVATE)
                getSharedPreferences("notification-settings", MODE_PRIVATE).edit().remove(owner).commit()
                clearPhoneNotifications(this@FishingApplication, owner)
                // Removes each billing-intent key ending in a dash plus this owner; commit writes
                // synchronously.
                previous.edit().apply { previous.all.keys.filter { it.endsWith("-$owner") }.forEach(this::remove) }.commit()
                // Removal runs under the same monitor as repository(), so the two never touch the
                // map at once.
                val active = synchronized(this@FishingApplication) { repositories.remove(owner) }
                active?.db?.clearAllTables()
                active?.db?.close()
                val database = "journal-$owner.db"
                // A database file that exists but cannot be deleted stops cleanup here with an
                // IllegalStateException.
                if (getDatabasePath(database).exists()) check(deleteDatabase(database)) { "Local cleanup failed" }
                // Only delete the offline folder if it sits directly inside the app's files directory
                val offline = waterOfflineRoot(this@FishingApplication, owner).canonicalFile
                // Throws unless the canonical folder sits directly in filesDir, keeping the
                // recursive delete inside it.
                check(offline.parentFile == filesDir.canonicalFile)
                offline.deleteRecursively()
                // Reached only when every earlier step succeeded.
                sessions.finishDeletion(owner)
            }
        }
    }
}
