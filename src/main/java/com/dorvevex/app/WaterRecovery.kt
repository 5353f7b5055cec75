/*
 * Reconciles the local water-navigation library with a server restored from a backup.
 * beginWaterRecovery sets a "collecting" flag and clears the sync cursor, epoch and any staged
 * documents. In the same step it records every cached route and every finished trip as a
 * candidate, keyed by kind and id and holding its name. Server documents are staged under a
 * per-record prefix, with sample parts filed under their trip. Once the flag is gone,
 * resolveWaterRecovery either keeps the local record as a renamed copy or drops it, then writes
 * the staged server version and clears the candidate.
 */
package com.dorvevex.app

import androidx.room.withTransaction
import java.util.UUID
import org.json.JSONObject

const val WATER_RECOVERY = "water-recovery"
const val WATER_CANDIDATE = "water-recovery-candidate:"

fun waterStateKey(kind: String, id: String, part: Int) =
    "water-sync-version:" + kind + ":" + id + ":" + part

// Sample documents are keyed under their trip.
fun waterCandidateKey(kind: String, id: String) =
    WATER_CANDIDATE + (if (kind == "samples") "trip" else kind) + ":" + id

/**
 * Sample parts share their trip's prefix, so one prefix delete removes a trip together with all of
 * its staged sample parts.
 */
private fun stagePrefix(kind: String, id: String) =
    "water-recovery-document:" + (if (kind == "samples") "trip" else kind) + ":" + id + ":"

/**
 * The actual kind and part follow the prefix, so part 2 of trip X's samples gets
 * "water-recovery-document:trip:X:samples:2". A missing part becomes 0 through optInt.
 */
fun waterStageKey(doc: JSONObject) =
    stagePrefix(doc.getString("kind"), doc.getString("id")) +
        doc.getString("kind") + ":" + doc.optInt("part")

suspend fun clearWaterCandidate(repo: JournalRepository, kind: String, id: String) {
    repo.dao.deleteCache(waterCandidateKey(kind, id))
    repo.dao.deleteCachePrefix(stagePrefix(kind, id))
}

/**
 * One transaction commits the flag, the cleared sync state and the candidate set together or not
 * at all.
 */
suspend fun beginWaterRecovery(repo: JournalRepository) {
    repo.db.withTransaction {
        repo.dao.deleteCachePrefix("water-recovery-document:")
        repo.dao.put(CacheEntry(WATER_RECOVERY, "collecting"))
        repo.dao.deleteCache("water-sync-cursor")
        repo.dao.deleteCache("water-sync-epoch")
        // Each candidate's value is the route's name, or empty when the route JSON has no name,
        // because optString falls back to an empty string.
        repo.dao.waterLibrary()
            .filter { it.key.startsWith("water-route:") }
            .forEach {
                repo.dao.put(
                    CacheEntry(
                        waterCandidateKey("route", it.key.removePrefix("water-route:")),
                        JSONObject(it.value).optString("name"),
                    )
                )
            }
        // Unfinished trips get no candidate, so they can't be resolved later.
        repo.db.water().allTrips().filter { it.status == "finished" }.forEach {
            repo.dao.put(
                CacheEntry(
                    waterCandidateKey("trip", it.id),
                    JSONObject(it.payload).optString("name"),
                )
            )
        }
        repo.dao.put(
            CacheEntry(
                "water-sync-notice",
                "Сервер восстановлен из копии. Данные устройства сохранены; " +
                    "после сверки выберите версию каждого маршрута и трека."
            )
        )
    }
}

suspend fun resolveWaterRecovery(
    repo: JournalRepository,
    kind: String,
    id: String,
    keepLocal: Boolean,
    device: String,
) {
    repo.withNavigationSync {
        // These checks run before the transaction. A malformed id or device makes UUID.fromString
        // throw IllegalArgumentException.
        require(kind in setOf("route", "trip"))
        UUID.fromString(id)
        UUID.fromString(device)
        repo.db.withTransaction {
            if (repo.dao.cache(WATER_RECOVERY) != null) {
                throw IllegalStateException("Дождитесь завершения сверки библиотеки.")
            }
            // With no candidate, the call does nothing, so a second call after a successful
            // resolve has no effect.
            if (repo.dao.cache(waterCandidateKey(kind, id)) == null) return@withTransaction
            if (repo.dao.cache("water-delete:$kind:$id") != null) {
                throw IllegalStateException("Запись уже удалена на устройстве.")
            }
            val liveTrip = if (kind == "trip") repo.db.water().trip(id) else null
            if (liveTrip != null && liveTrip.status != "finished") {
                throw IllegalStateException("Сначала завершите навигацию.")
            }
            val staged = repo.dao.cachePrefix(stagePrefix(kind, id)).map { JSONObject(it.value) }
            // The server version is the first staged document of the requested kind. When it is
            // null, the local record is removed and nothing replaces it.
            val server = staged.firstOrNull { it.getString("kind") == kind }
            if (kind == "trip" && server != null && !server.optBoolean("deleted")) {
                val samples = staged
                    .filter { it.getString("kind") == "samples" && !it.optBoolean("deleted") }
                    .sortedBy { it.optInt("part") }
                    .flatMap { document ->
                        document.getJSONObject("payload").getJSONArray("samples").let { values ->
                            List(values.length()) { values.getJSONObject(it) }
                        }
                    }
                // The sample parts, joined in part order, must match sample_count and carry this
                // trip's id with sequences 1..n. For example, with a count of 3, a missing part
                // leaves two samples, the check throws and the transaction rolls back.
                check(
                    samples.size == server.getJSONObject("payload").getInt("sample_count") &&
                        samples.withIndex().all { (index, value) ->
                            value.getString("trip_id") == id && value.getInt("sequence") == index + 1
                        }
                ) {
                    "Серверный трек получен не полностью. Повторите синхронизацию; локальные данные сохранены."
                }
            }
            // The kept copy gets a fresh UUID and a name cut to 106 characters plus " (копия)".
            // That lets it outlive the deletion of the original id below.
            if (keepLocal) {
                val copyId = UUID.randomUUID().toString()
                if (kind == "route") {
                    repo.dao.cache("water-route:" + id)?.let { route ->
                        repo.dao.put(
                            CacheEntry(
                                "water-route:" + copyId,
                                JSONObject(route)
                                    .put("client_id", copyId)
                                    .put("device_id", device)
                                    .also { it.put("name", it.getString("name").take(106) + " (копия)") }
                                    .toString()
                            )
                        )
                    }
                } else liveTrip?.let { trip ->
                    repo.db.water().put(
                        trip.copy(
                            id = copyId,
                            payload = JSONObject(trip.payload)
                                .put("client_id", copyId)
                                .put("device_id", device)
                                .also { it.put("name", it.getString("name").take(106) + " (копия)") }
                                .toString()
                        )
                    )
                    repo.db.water().samples(id).forEach { repo.db.water().putSample(it.copy(copyId)) }
                }
            }
            // The local record is deleted whether or not a copy was kept.
            if (kind == "route") repo.dao.deleteCache("water-route:" + id)
            else {
                repo.db.water().deleteSamples(id)
                repo.db.water().deleteTrip(id)
            }
            repo.dao.deleteCachePrefix("water-sync-version:$kind:$id:")
            if (kind == "trip") repo.dao.deleteCachePrefix("water-sync-version:samples:$id:")
            // A server trip marked deleted has its trip document written, but none of its sample
            // parts.
            if (server != null) {
                if (kind == "trip" && !server.optBoolean("deleted")) {
                    // Sample parts are written first, in part order.
                    staged.filter { it.getString("kind") == "samples" }
                        .sortedBy { it.optInt("part") }
                        .forEach { writeWaterDocument(repo, it) }
                }
                writeWaterDocument(repo, server)
            }
            // The candidate is cleared last, so a throw earlier leaves it in place and the record
            // can be resolved again.
            clearWaterCandidate(repo, kind, id)
        }
    }
}
