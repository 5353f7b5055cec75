/*
 * Keeps a device's water routes and recorded trips in step with a server library by pulling pages
 * of remote documents, pushing local changes, and storing a version and fingerprint for each
 * document in the journal cache. Payloads are reduced to a canonical JSON form and hashed, so an
 * unchanged document is not sent again. syncWaterLibrary runs one pass per owner at a time: an
 * initial pull (possibly entering recovery), then pushes of deletions, routes and finished trips,
 * then the remaining pulls. Incoming documents pass through applyDocument and are written by
 * writeWaterDocument inside a Room transaction. A push conflict keeps the local data as a renamed
 * copy before the server's version is applied.
 */
package com.dorvevex.app

import androidx.room.withTransaction
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * One Mutex per owner, created on first use and kept for the life of the process, so syncs for the
 * same owner run one after another while different owners don't block each other.
 */
private val waterSyncLocks = ConcurrentHashMap<String, Mutex>()

/**
 * Builds deterministic text for hashing: object keys are sorted, arrays keep their order, and
 * strings are quoted with JSON escaping. For example {"b":1,"a":"x"} becomes {"a":"x","b":1}, so
 * the same content in a different key order gives the same fingerprint.
 */
private fun waterCanonical(value: Any?): String =
    when (value) {
        // A Kotlin null and the JSON null sentinel produce the same text.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}") { key ->
            JSONObject.quote(key) + ":" + waterCanonical(value.get(key))
        }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { index ->
            waterCanonical(value.get(index))
        }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

/**
 * Hex SHA-256 of the canonical UTF-8 text; masking with 0xff keeps negative bytes from being
 * sign-extended, so each byte gives two hex digits, 64 characters in all.
 */
fun waterFingerprint(payload: JSONObject): String = MessageDigest.getInstance("SHA-256")
    .digest(waterCanonical(payload).toByteArray(Charsets.UTF_8))
    .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

/**
 * Uses the field names that writeWaterDocument reads back for samples; a null speed or course is
 * written as JSON null so the reader's isNull checks restore it as null.
 */
fun waterSampleJson(point: WaterSample): JSONObject = JSONObject()
    .put("trip_id", point.tripId)
    .put("sequence", point.sequence)
    .put("segment", point.segment)
    .put("lat", point.lat)
    .put("lon", point.lon)
    .put("at", point.at)
    .put("accuracy", point.accuracy)
    .put("speed", point.speed ?: JSONObject.NULL)
    .put("course", point.course ?: JSONObject.NULL)

/**
 * Copies only the synced route fields, so extra keys in the cached route don't change its
 * fingerprint; getString and getJSONArray throw if a required field is missing.
 */
fun waterRoutePayload(raw: JSONObject, id: String = raw.optString("client_id")): JSONObject = JSONObject()
    .put("client_id", id)
    .put("name", raw.getString("name"))
    .put("device_id", raw.getString("device_id"))
    .put("client_created_at", raw.getString("client_created_at"))
    .put("points", raw.getJSONArray("points"))

/**
 * Rebuilds the wire form that writeWaterDocument parses: stored epoch millis become an ISO instant
 * for ended_at, record becomes recording, and the start_* keys become a nested start object.
 */
fun waterTripPayload(row: WaterTrip, samples: List<WaterSample>): JSONObject {
    val raw = JSONObject(row.payload)
    // A start point exists only when start_lat was stored; its time falls back to
    // client_created_at when started_at is absent, and its accuracy comes from the first sample,
    // or 0 when there are no samples.
    val start = if (raw.has("start_lat")) JSONObject()
        .put("lat", raw.getDouble("start_lat"))
        .put("lon", raw.getDouble("start_lon"))
        .put("at", raw.optLong("started_at", Instant.parse(raw.getString("client_created_at")).toEpochMilli()))
        .put("accuracy", samples.firstOrNull()?.accuracy ?: 0f)
        .put("speed", JSONObject.NULL)
        .put("course", JSONObject.NULL)
    else null
    // sample_count is part of the fingerprint, so adding or removing a sample changes the trip's
    // fingerprint.
    return JSONObject()
        .put("client_id", row.id)
        .put("device_id", raw.getString("device_id"))
        .put("client_created_at", raw.getString("client_created_at"))
        .put("name", raw.getString("name"))
        .put("start", start ?: JSONObject.NULL)
        .put("distance", raw.optDouble("distance", 0.0))
        .put("ended_at", Instant.ofEpochMilli(raw.getLong("ended_at")).toString())
        .put("recording", raw.optBoolean("record", true))
        .put("sample_count", samples.size)
}

/**
 * Writes the data and the version-plus-fingerprint state in one transaction, so a failure leaves
 * neither half-written. Any non-deleted kind other than route or samples is stored as a trip.
 */
suspend fun writeWaterDocument(repo: JournalRepository, doc: JSONObject) {
    val dao = repo.db.journal()
    val water = repo.db.water()
    val kind = doc.getString("kind")
    val id = doc.getString("id")
    // part defaults to 0 and selects which 500-sample chunk a samples document covers.
    val part = doc.optInt("part")
    repo.db.withTransaction {
        val payload = doc.getJSONObject("payload")
        // A deleted samples document removes no rows here; only its state is recorded below.
        if (doc.optBoolean("deleted")) {
            if (kind == "route") dao.deleteCache("water-route:$id")
            if (kind == "trip") {
                water.deleteSamples(id)
                water.deleteTrip(id)
            }
        } else if (kind == "route") {
            dao.put(CacheEntry("water-route:$id", payload.toString()))
        } else if (kind == "samples") {
            val items = payload.getJSONArray("samples")
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                water.putSample(
                    WaterSample(
                        id,
                        item.getLong("sequence"),
                        item.getInt("segment"),
                        item.getDouble("lat"),
                        item.getDouble("lon"),
                        item.getLong("at"),
                        item.getDouble("accuracy").toFloat(),
                        if (item.isNull("speed")) null else item.getDouble("speed").toFloat(),
                        if (item.isNull("course")) null else item.getDouble("course").toFloat(),
                    ),
                )
            }
        } else {
            // Converts back to storage form: ended_at is parsed to epoch millis, recording is
            // stored as record, and the row is always marked finished.
            val start = payload.optJSONObject("start")
            water.put(
                WaterTrip(
                    id,
                    "finished",
                    JSONObject()
                        .put("client_id", id)
                        .put("name", payload.getString("name"))
                        .put("device_id", payload.getString("device_id"))
                        .put("client_created_at", payload.getString("client_created_at"))
                        .put("ended_at", Instant.parse(payload.getString("ended_at")).toEpochMilli())
                        .put("record", payload.getBoolean("recording"))
                        .put("distance", payload.getDouble("distance"))
                        .apply {
                            // A missing or JSON-null start leaves the start_* keys out, matching
                            // the has("start_lat") check in waterTripPayload.
                            if (start != null) {
                                put("start_lat", start.getDouble("lat"))
                                    .put("start_lon", start.getDouble("lon"))
                                    .put("started_at", start.getLong("at"))
                            }
                        }.toString(),
                ),
            )
        }
        // The fingerprint is taken from the stored rows, rebuilt by the same functions the push
        // side uses, so a later push with no local change matches it and sends no request. A
        // deletion stores the fingerprint of an empty object.
        val canonical = if (doc.optBoolean("deleted")) JSONObject()
        else when (kind) {
            "route" -> waterRoutePayload(payload)
            "trip" -> {
                // The trip row was written earlier in this transaction, so the assertion holds for
                // a non-deleted trip.
                val trip = water.trip(id)!!
                waterTripPayload(trip, water.samples(id))
            }
            else -> {
                // The offset is part * 500; part 2, for example, reads from offset 1000.
                val samples = water.sampleChunk(id, part * 500)
                JSONObject().put("samples", JSONArray(samples.map(::waterSampleJson)))
            }
        }
        dao.put(
            CacheEntry(
                waterStateKey(kind, id, part),
                JSONObject()
                    .put("version", doc.getInt("version"))
                    .put("fingerprint", waterFingerprint(canonical))
                    .toString(),
            ),
        )
    }
}

suspend fun syncWaterLibrary(repo: JournalRepository, api: ApiClient, owner: String) {
    val mutex = waterSyncLocks.getOrPut(owner) { Mutex() }
    mutex.withLock {
        repo.withNavigationSync { syncLibraryBody(repo, api, owner) }
    }
}

/**
 * cursor and remoteEpoch start from the cache and are shared with the nested pull, which may reset
 * them during recovery.
 */
private suspend fun syncLibraryBody(repo: JournalRepository, api: ApiClient, owner: String) {
    val dao = repo.db.journal()
    val water = repo.db.water()
    // Samples and trips share one "trip:" key, so a conflict produces at most one copy per trip
    // per pass.
    val copiedSources = linkedSetOf<String>()
    var cursor = dao.cache("water-sync-cursor")?.toLongOrNull() ?: 0L
    var remoteEpoch = dao.cache("water-sync-epoch")
    // Recovery can start only once per pass; a second reset or epoch change fails instead of
    // looping.
    var restarted = false

    // Reads one page; a server reset or epoch change starts recovery once and reads again from cursor 0.
    suspend fun pull(): JSONObject {
        val response = try {
            val epochQuery = remoteEpoch?.let { "&epoch=$it" }.orEmpty()
            JSONObject(api.request(owner, "navigation/library/pull?cursor=$cursor$epochQuery"))
        } catch (error: ApiFailure) {
            // Only the first 409 with code sync_reset_required starts recovery; every other
            // failure propagates.
            if (restarted || error.status != 409 || error.code != "sync_reset_required") throw error
            restarted = true
            cursor = 0L
            remoteEpoch = null
            beginWaterRecovery(repo)
            dao.deleteCache("water-sync-cursor")
            dao.deleteCache("water-sync-epoch")
            return pull()
        }
        // An empty epoch counts as none. For example, a known epoch A and a response epoch B
        // restart recovery from cursor 0 without sending an epoch.
        val epoch = response.optString("epoch").takeIf(String::isNotEmpty)
        if (epoch != null && remoteEpoch != null && epoch != remoteEpoch) {
            if (restarted) error("Сервер повторно сменил версию восстановления. Повторите синхронизацию.")
            restarted = true
            cursor = 0L
            remoteEpoch = null
            beginWaterRecovery(repo)
            return pull()
        }
        if (epoch != null) {
            remoteEpoch = epoch
            dao.put(CacheEntry("water-sync-epoch", epoch))
        }
        return response
    }

    try {
        var page = pull()
        // Recovery runs only while the marker is set, applying each page in its own transaction,
        // for at most 1000 pages; the pass then stops if the marker remains.
        if (dao.cache(WATER_RECOVERY) != null) {
            var current = page
            for (round in 0 until 1000) {
                repo.db.withTransaction {
                    cursor = syncWaterItems(current, dao, water, repo)
                }
                if (!current.getBoolean("has_more")) break
                current = pull()
            }
            if (dao.cache(WATER_RECOVERY) != null) return
        }

        // A tombstone key is split into prefix, kind and id, and it is removed only when
        // pushDocument reports the deletion as settled.
        dao.waterDeletions().forEach { entry ->
            val (_, kind, id) = entry.key.split(":")
            if (pushDocument(api, owner, dao, copiedSources, repo, water, kind, id, JSONObject(), deleted = true)) dao.deleteCache(entry.key)
        }
        dao.waterLibrary().filter { it.key.startsWith("water-route:") }.forEach { entry ->
            val id = entry.key.removePrefix("water-route:")
            if (dao.cache(waterCandidateKey("route", id)) == null) pushDocument(api, owner, dao, copiedSources, repo, water, "route", id, waterRoutePayload(JSONObject(entry.value), id))
        }
        // Only finished trips are pushed, and a missing record flag counts as true.
        water.allTrips().filter { it.status == "finished" && JSONObject(it.payload).optBoolean("record", true) }.forEach { trip ->
            if (dao.cache(waterCandidateKey("trip", trip.id)) != null) return@forEach
            // Without paid access, a trip never synced (version 0) stays local and a notice is
            // stored; trips already on the server keep syncing.
            if (!paidAccess(dao.cache("entitlements"))) {
                if (loadState(dao, "trip", trip.id, 0).optInt("version") == 0) {
                    dao.put(CacheEntry("water-sync-notice", "Новый трек сохранён на устройстве. Сохранение в аккаунт доступно по подписке; экспорт GPX доступен."))
                    return@forEach
                }
            }
            val samples = water.samples(trip.id)
            // Samples are sent first, at 500 per document: 1234 samples become parts 0, 1 and 2
            // holding 500, 500 and 234.
            samples.chunked(500).forEachIndexed { part, chunk ->
                pushDocument(api, owner, dao, copiedSources, repo, water, "samples", trip.id, JSONObject().put("samples", JSONArray(chunk.map(::waterSampleJson))), part)
            }
            pushDocument(api, owner, dao, copiedSources, repo, water, "trip", trip.id, waterTripPayload(trip, samples))
        }
        // The cursor is saved after each page, so an interrupted pass resumes after the last
        // completed page.
        for (round in 0 until 1000) {
            page = pull()
            val items = page.getJSONArray("items")
            for (index in 0 until items.length()) applyDocument(dao, water, repo, items.getJSONObject(index))
            cursor = page.getLong("cursor")
            dao.put(CacheEntry("water-sync-cursor", cursor.toString()))
            if (!page.getBoolean("has_more")) break
        }
    } catch (error: ApiFailure) {
        // A 404 from any request ends the pass quietly.
        if (error.status != 404) throw error
    }
}

/**
 * A document with no stored state reads as version 0 with no fingerprint.
 */
private suspend fun loadState(dao: JournalDao, kind: String, id: String, part: Int) = dao.cache(waterStateKey(kind, id, part))?.let(::JSONObject) ?: JSONObject().put("version", 0)

/**
 * Keeps the device's version under a random UUID, with the name cut to 106 characters plus a copy
 * suffix; only the first call per source in a pass makes a copy.
 */
private suspend fun backupCopies(copiedSources: MutableSet<String>, repo: JournalRepository, dao: JournalDao, water: WaterDao, kind: String, id: String) {
    if (!copiedSources.add((if (kind == "samples") "trip" else kind) + ":" + id)) return
    repo.db.withTransaction {
        val copyId = UUID.randomUUID().toString()
        if (kind == "route") {
            dao.cache("water-route:$id")?.let { raw ->
                dao.put(CacheEntry("water-route:$copyId", JSONObject(raw).put("client_id", copyId).put("name", JSONObject(raw).getString("name").take(106) + " (копия)").toString()))
            }
        } else {
            val trip = water.trip(id)
            // Only a finished trip is copied, with every sample re-keyed to the copy's id; the
            // notice is stored even when nothing was copied.
            if (trip != null && trip.status == "finished") {
                water.put(trip.copy(id = copyId, payload = JSONObject(trip.payload).put("client_id", copyId).put("name", JSONObject(trip.payload).getString("name").take(106) + " (копия)").toString()))
                water.samples(id).forEach { point -> water.putSample(point.copy(tripId = copyId)) }
            }
        }
        dao.put(CacheEntry("water-sync-notice", "Конфликт: изменения устройства сохранены отдельной копией. Исходная запись обновлена с сервера."))
    }
}

/**
 * A document whose id has a candidate entry is staged instead of applied. Non-deleted documents
 * are skipped while a tombstone exists, older versions are skipped, and trips not yet finished
 * locally are left as they are; an equal version is still written.
 */
internal suspend fun applyDocument(dao: JournalDao, water: WaterDao, repo: JournalRepository, document: JSONObject) {
    val kind = document.getString("kind")
    val id = document.getString("id")
    if (dao.cache(waterCandidateKey(kind, id)) != null) {
        dao.put(CacheEntry(waterStageKey(document), document.toString()))
        return
    }
    val part = document.optInt("part")
    // Samples documents are checked against the trip's tombstone.
    val deleteKey = when (kind) { "route" -> "route"; "trip" -> "trip"; else -> "trip" }
    if (!document.optBoolean("deleted") && dao.cache("water-delete:$deleteKey:$id") != null) return
    val state = loadState(dao, kind, id, part)
    if (document.getInt("version") < state.optInt("version")) return
    if (kind != "route") {
        val trip = water.trip(id)
        if (trip != null && trip.status != "finished") return
    }
    writeWaterDocument(repo, document)
}

/**
 * Returns false only when the change must stay local for now: an entitlement limit, or a
 * conflicting deletion whose server copy is not deleted.
 */
private suspend fun pushDocument(client: ApiClient, owner: String, dao: JournalDao, copiedSources: MutableSet<String>, repo: JournalRepository, water: WaterDao, kind: String, id: String, payload: JSONObject, part: Int = 0, deleted: Boolean = false): Boolean {
    val state = loadState(dao, kind, id, part)
    val fingerprint = waterFingerprint(payload)
    // A non-deleted payload with the same fingerprint as last synced needs no request.
    if (!deleted && state.optString("fingerprint") == fingerprint) return true
    val response = try {
        val body = JSONObject()
            .put("kind", kind)
            .put("id", id)
            .put("part", part)
            .put("base_version", state.optInt("version"))
            .put("deleted", deleted)
            .put("payload", payload)
        JSONObject(client.request(owner, "navigation/library/push", body))
    } catch (error: ApiFailure) {
        if (error.code !in setOf("entitlement_required", "free_limit_exceeded")) throw error
        dao.put(CacheEntry("water-sync-notice", "Новые данные остались на устройстве: достигнут лимит бесплатного тарифа или нужна подписка. Прежняя библиотека доступна."))
        return false
    }
    // The server's version is stored with an empty fingerprint so the next push starts from that
    // version; the tombstone is dropped only if the server copy is itself deleted.
    if (deleted && response.getString("status") == "conflict") {
        val document = response.optJSONObject("document")
        dao.put(CacheEntry(waterStateKey(kind, id, part), JSONObject().put("version", document?.optInt("version") ?: 0).put("fingerprint", "").toString()))
        return document?.optBoolean("deleted") == true
    }
    if (response.getString("status") == "conflict") {
        backupCopies(copiedSources, repo, dao, water, kind, id)
        response.optJSONObject("document")?.let { applyDocument(dao, water, repo, it) }
        return true
    }
    // On success the server's new version is stored with the fingerprint of what was sent; if the
    // response has no document, the state stays unchanged.
    response.optJSONObject("document")?.let { document -> dao.put(CacheEntry(waterStateKey(kind, id, part), JSONObject().put("version", document.getInt("version")).put("fingerprint", fingerprint).toString())) }
    return true
}

/**
 * require and UUID.fromString throw IllegalArgumentException for any other kind or a malformed id,
 * before any rows change.
 */
suspend fun deleteWaterLibraryRecord(repo: JournalRepository, kind: String, id: String) {
    repo.withNavigationSync {
        require(kind == "trip" || kind == "route")
        UUID.fromString(id)
        repo.db.withTransaction {
            deleteWaterLibraryRecordRows(kind, repo, id)
        }
    }
}
