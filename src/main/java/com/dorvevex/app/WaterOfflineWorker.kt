/*
 * Downloads the files listed in a stored offline-map manifest into a directory for each owner and
 * id, then writes a local style file whose tile, sprite and glyph URLs point at those files.
 * doWork reads the manifest from the journal cache, checks for paid access, fetches each resource
 * in order, and saves progress after every one through persist, so a rerun can resume. The
 * manifest JSON is the shared state: its status moves to downloading, then to ready, paused or
 * error, and persist writes it only while the cache entry still exists.
 */
package com.dorvevex.app

import android.content.Context
import androidx.room.withTransaction
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

class WaterOfflineWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork() = withContext(Dispatchers.IO) {
        val app = applicationContext as FishingApplication
        val owner = inputData.getString("owner") ?: return@withContext Result.failure()
        val id = inputData.getString("id") ?: return@withContext Result.failure()
        // Throws for an id that is not a UUID, before the id is used as a directory name.
        UUID.fromString(id)
        val repository = app.repository(owner)
        val cacheKey = "water-offline:$id"
        val manifestRaw = repository.db.journal().cache(cacheKey)
            ?: return@withContext Result.failure()
        val manifest = JSONObject(manifestRaw)
        // When the manifest has no checksums, an empty object is attached to it, so hashes
        // recorded below are saved with the manifest.
        val checksums = manifest.optJSONObject("checksums") ?: JSONObject().also {
            manifest.put("checksums", it)
        }
        val entitlements = repository.dao.cache("entitlements")
        // Without paid access the job is marked paused with a user-facing message, and files
        // already on disk are left alone.
        if (!paidAccess(entitlements)) {
            manifest.put("status", "paused")
                .put(
                    "error",
                    "Новые загрузки доступны по подписке. Уже скачанные данные сохранены.",
                )
            persist(repository, cacheKey, manifest)
            return@withContext Result.failure()
        }
        val target = File(waterOfflineRoot(app, owner), id)
        var bytes = 0L
        try {
            manifest.put("status", "downloading")
            val resources = manifest.getJSONArray("resources")
            for (index in 0 until resources.length()) {
                ensureActive()
                val session = app.sessions.read()
                // Checked before every resource, so a sign-out or account switch during the
                // download stops the loop and ends in the error branch.
                if (session?.owner != owner) throw IllegalStateException("account changed")
                val resourcePath = resources.getString(index)
                val file = localResource(target, resourcePath)
                // On resume, a file whose hash differs from the recorded one is deleted and
                // fetched again; a file with no recorded hash is kept and hashed.
                if (file.exists() && checksums.has(resourcePath)) {
                    if (mapChecksum(file) != checksums.getString(resourcePath)) {
                        file.delete()
                    }
                }
                if (!file.exists()) {
                    val resourceBytes = app.api.offlineResource(
                        owner,
                        "navigation/offline/jobs/${manifest.getString("job_id")}/resources/$index",
                    )
                    // Offline maps are capped at 50 MiB in total.
                    val nextTotal = bytes + resourceBytes.size
                    // Checked before writing: for example, 45 MiB already done plus a 6 MiB
                    // response fails here, and nothing is written.
                    require(nextTotal <= 52428800L)
                    file.parentFile?.mkdirs()
                    // Writing to a .part file and then renaming it means the final name only ever
                    // holds a complete download, which the exists check above relies on.
                    val temporary = File("${file.path}.part")
                    temporary.writeBytes(resourceBytes)
                    check(temporary.renameTo(file))
                }
                bytes += file.length()
                require(bytes <= 52428800L)
                checksums.put(resourcePath, mapChecksum(file))
                manifest.put("bytes", bytes).put("done", index + 1)
                persist(repository, cacheKey, manifest)
            }

            // Copied through toString so the manifest keeps the remote URLs while the copy is
            // rewritten.
            val style = JSONObject(manifest.getJSONObject("style").toString())
            val sources = style.getJSONObject("sources")
            sources.keys().forEach { key ->
                val source = sources.getJSONObject(key)
                source.optJSONArray("tiles")?.let { tiles ->
                    for (tileIndex in 0 until tiles.length()) {
                        tiles.put(
                            tileIndex,
                            "file://${target.absolutePath}/${tiles.getString(tileIndex)
                                .substringAfter("https://tiles.openfreemap.org/")}",
                        )
                    }
                }
            }
            listOf("sprite", "glyphs").forEach { property ->
                if (style.has(property)) {
                    style.put(
                        property,
                        style.getString(property).replace(
                            "https://tiles.openfreemap.org/",
                            "file://${target.absolutePath}/",
                        ),
                    )
                }
            }
            val styleFile = File(target, "style.json")
            val temporaryStyle = File(target, "style.json.part")
            temporaryStyle.writeText(waterOfflineDisplayStyle(style.toString()))
            check(temporaryStyle.renameTo(styleFile))
            manifest.put("status", "ready").put("style_path", styleFile.absolutePath)
            persist(repository, cacheKey, manifest)
            Result.success()
        } catch (failure: CancellationException) {
            // persist suspends, so it runs NonCancellable to still record the paused status;
            // rethrowing keeps the cancellation visible to WorkManager.
            withContext(NonCancellable) {
                manifest.put("status", "paused")
                persist(repository, cacheKey, manifest)
            }
            throw failure
        } catch (_: Exception) {
            manifest.put("status", "error")
            persist(repository, cacheKey, manifest)
            Result.failure()
        }
    }

    private suspend fun persist(
        repository: JournalRepository,
        cacheKey: String,
        manifest: JSONObject,
    ) {
        repository.db.withTransaction {
            // Only update a manifest that still exists.
            if (repository.db.journal().cache(cacheKey) != null) {
                repository.db.journal().put(CacheEntry(cacheKey, manifest.toString()))
            }
        }
    }
}
