/*
 * Keeps a local journal of catches and waypoints in a Room database and reconciles it with a
 * server. A local edit writes the entity (a LocalCatch row or a "waypoint:<id>" cache entry)
 * together with a PendingOperation keyed by the entity id, in one transaction. sync pulls pages
 * into applyPull, pushes queued operations in batches, and applies each result. While an operation
 * is outstanding, server state is held as a shadow (serverPayload, or a "waypoint-server:<id>"
 * entry), and resolve later settles the entity from that shadow. Export, deletion, cache refresh,
 * sync and withNavigationSync run under one mutex, while save, delete, resolve and applyPull rely
 * on database transactions alone.
 */
package com.dorvevex.app

import androidx.room.withTransaction
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the database and a DAO obtained once at construction, and every method below goes through
 * these two.
 */
class JournalRepository(val db: JournalDatabase) {
    val dao: JournalDao = db.journal()
    /**
     * Held by withNavigationSync, exportAccount, deleteAccount, refreshCaches and sync, so these
     * never overlap. A kotlinx Mutex is not reentrant, so work passed to withNavigationSync must
     * not call another of these methods, or it suspends forever.
     */
    private val syncLock = Mutex()
    /**
     * Set to true only inside the callback that deleteAccount hands to removeRemote. After that,
     * withNavigationSync, exportAccount and deleteAccount fail their check with
     * IllegalStateException, while refreshCaches and sync return without doing any work.
     */
    private var erased = false

    /**
     * Runs the caller's work under the mutex, so it cannot interleave with sync or export, and
     * returns its result unchanged. The erased check runs before the work starts.
     */
    suspend fun <T> withNavigationSync(work: suspend () -> T): T = syncLock.withLock {
        check(!erased)
        work()
    }

    /**
     * The server export is fetched and parsed first, under the mutex but outside the database
     * transaction, so a network or parse failure aborts before any local read. The local part is
     * then read inside a single transaction and assigned to local, which is used only after the
     * transaction returns.
     */
    suspend fun exportAccount(serverExport: suspend () -> String): String = syncLock.withLock {
        check(!erased)
        val server = JSONObject(serverExport())
        lateinit var local: JSONObject
        db.withTransaction {
            // Only the "bytes" field of this entry is exported, as bytes_base64 below. getString
            // throws JSONException when that field is missing, and this fails the whole export.
            val pendingImport = dao.cache("import-upload")?.let(::JSONObject)
            local = JSONObject().apply {
                put("catches", JSONArray(dao.allCatches().map {
                    // Each catch exports its payload as a parsed object, along with its version,
                    // the serverKnown flag, and the server shadow or JSON null.
                    JSONObject().put("value", JSONObject(it.payload)).put("version", it.version)
                        .put("server_known", it.serverKnown)
                        .put("server_value", it.serverPayload?.let(::JSONObject) ?: JSONObject.NULL)
                }))
                put("waypoints", JSONArray(dao.allWaypoints().map { JSONObject(it.value) }))
                put("waypoint_server_shadows", JSONArray(dao.allWaypointServers().map {
                    JSONObject().put("key", it.key).put(
                        "value",
                        if (it.value == "null") {
                            JSONObject.NULL
                        } else {
                            JSONObject(it.value)
                        },
                    )
                }))
                put("navigation_library", JSONArray(dao.waterLibrary().map { JSONObject(it.value) }))
                // Entries under the WATER_RECOVERY prefix are exported as raw key and string pairs
                // and are not parsed.
                put("navigation_recovery", JSONArray(
                    dao.cachePrefix(WATER_RECOVERY).map {
                        JSONObject().put("key", it.key).put("value", it.value)
                    },
                ))
                val waterStore = db.water()
                // Each trip payload is overwritten with its id and status columns, so those values
                // win over same-named keys in the payload. The samples are nested per trip.
                put("navigation_trips", JSONArray(waterStore.allTrips().map { trip ->
                    JSONObject(trip.payload).put("id", trip.id).put("status", trip.status).apply {
                        put("samples", JSONArray(waterStore.samples(trip.id).map { sample ->
                            JSONObject().put("lat", sample.lat).put("lon", sample.lon)
                                .put("at", sample.at).put("accuracy", sample.accuracy)
                                .put("segment", sample.segment).put("sequence", sample.sequence)
                        }))
                    }
                }))
                // An absent plan exports as JSON null, while absent notifications export as an
                // empty array at the next put.
                put(
                    "advisor_v2_plan",
                    dao.cache("advisor-v2-plan")?.let(::JSONArray) ?: JSONObject.NULL,
                )
                put(
                    "notifications",
                    dao.cache("notification-inbox")?.let(::JSONArray) ?: JSONArray(),
                )
                put(
                    "advisor_v2_active_session",
                    dao.cache("advisor-v2-active")?.let(::JSONObject) ?: JSONObject.NULL,
                )
                put("advisor_v2_sessions", JSONArray(dao.advisorSessions().map { JSONObject(it.value) }))
                // Each queued operation is exported in full, with its state and its code, or null
                // when it has no code.
                put("pending_operations", JSONArray(dao.allOperations().map { op ->
                    JSONObject()
                        .put("operation", JSONObject(op.operation))
                        .put("state", op.state)
                        .put("code", op.code ?: JSONObject.NULL)
                }))
                put("pending_import_file", pendingImport?.let {
                    JSONObject().put("bytes_base64", it.getString("bytes"))
                } ?: JSONObject.NULL)
            }
        }
        // The envelope carries a format marker, version 1, the export time, and both halves.
        // toString(2) pretty-prints the result with two-space indentation.
        JSONObject()
            .put("format", "vodocode-account")
            .put("format_version", 1)
            .put("exported_at", Instant.now().toString())
            .put("server", server)
            .put("local", local)
            .toString(2)
    }

    /**
     * Local data is erased only if removeRemote invokes the callback it receives. If removeRemote
     * throws before that, nothing local changes and erased stays false. erased is set before
     * eraseLocal runs, so a failing eraseLocal still leaves the repository erased.
     */
    suspend fun deleteAccount(
        removeRemote: suspend (suspend () -> Unit) -> Unit,
        eraseLocal: suspend () -> Unit,
    ) = syncLock.withLock {
        check(!erased)
        removeRemote {
            erased = true
            eraseLocal()
        }
    }

    /**
     * Fetches three resources in order and stores each one as soon as it arrives, not in one
     * transaction. A failure on the second request leaves the first already updated. The
     * "entitlements" entry is the one saveWaypoint reads. When erased, the method returns
     * silently.
     */
    suspend fun refreshCaches(transport: suspend (String) -> String) = syncLock.withLock {
        if (erased) return@withLock
        listOf(
            "fish" to "reference/fish-species",
            "lures" to "reference/lure-types",
            "entitlements" to "me/entitlements",
        ).forEach { (key, path) -> dao.put(CacheEntry(key, transport(path))) }
    }

    /**
     * The fixed prefix becomes part of the name, so it counts toward the 200-character limit in
     * saveWaypoint.
     */
    suspend fun saveIceHole(device: String, name: String, lat: Double, lon: Double) =
        saveWaypoint(device, "Лунка: $name", lat, lon)

    suspend fun saveWaypoint(device: String, name: String, lat: Double, lon: Double) {
        // Without paid access, the existing waypoint count must stay below 20. With 19 stored, a
        // 20th is accepted, and with 20 stored, this throws IllegalArgumentException carrying the
        // message.
        if (!paidAccess(dao.cache("entitlements"))) {
            require(dao.allWaypoints().size < 20) {
                "В бесплатном тарифе доступно 20 точек. Освободите место или подключите подписку."
            }
        }
        require(name.isNotBlank() && name.length <= 200)
        // isFinite rejects NaN and infinities. For example, 90.0 passes, while 90.1 and -90.5
        // fail.
        require(lat.isFinite() && lat in -90.0..90.0)
        require(lon.isFinite() && lon in -180.0..180.0)
        // One UUID serves as both id and client_id. The operation gets its own UUID, and
        // base_version 0 marks a new entity.
        val id = UUID.randomUUID().toString()
        val value = JSONObject()
            .put("id", id).put("client_id", id).put("device_id", device)
            .put("client_created_at", Instant.now().toString())
            .put("latitude", lat).put("longitude", lon)
            .put("name", name).put("privacy", "private")
        val operation = JSONObject()
            .put("operation_id", UUID.randomUUID().toString())
            .put("entity", "waypoint").put("entity_id", id)
            .put("op", "upsert").put("base_version", 0).put("payload", value)
        // The waypoint and its operation are written together. The operation is keyed by the
        // waypoint id, which is how dao.operation(id) finds it during sync and resolve.
        db.withTransaction {
            dao.put(CacheEntry("waypoint:$id", value.toString()))
            dao.put(
                PendingOperation(id, operation.getString("operation_id"), operation.toString()),
            )
        }
    }

    /**
     * Builds a catch operation but does not store it; callers put the result. A delete sends an
     * empty payload. An upsert sends CatchRules.input, with the flag true when baseVersion is
     * above 0. Throws JSONException when value lacks "id".
     */
    @Throws(JSONException::class)
    internal fun operation(value: JSONObject, baseVersion: Int, deleted: Boolean = false): PendingOperation {
        val id = value.getString("id")
        val operationId = UUID.randomUUID().toString()
        val operation = JSONObject()
            .put("operation_id", operationId)
            .put("entity", "catch")
            .put("entity_id", id)
            .put("op", if (deleted) "delete" else "upsert")
            .put("base_version", baseVersion)
            .put("payload", if (deleted) JSONObject() else CatchRules.input(value, baseVersion > 0))
        return PendingOperation(id, operationId, operation.toString())
    }

    /**
     * Uses optimistic versioning. A new catch needs expectedVersion 0, and an existing one needs
     * expectedVersion equal to its stored version. For example, stored 3 with expected 2 throws,
     * and the transaction rolls back.
     */
    suspend fun save(value: JSONObject, expectedVersion: Int = 0) {
        CatchRules.validate(value)
        db.withTransaction {
            val current = dao.findCatch(value.getString("id"))
            if (current == null) {
                require(expectedVersion == 0)
            } else {
                require(expectedVersion == current.version)
                // For a catch never confirmed by the server (version 0) whose upsert is still
                // pending, only the row is rewritten. The queued operation is left as it is.
                if (
                    current.version == 0 &&
                    dao.operation(value.getString("id"))?.state == "pending"
                ) {
                    val id = value.getString("id")
                    dao.put(
                        LocalCatch(
                            id,
                            value.put("id", id).put("client_id", id).toString(),
                            0,
                        ),
                    )
                    return@withTransaction
                }
            }
            // The local row is written with its operation, so the catch shows before any sync.
            dao.put(LocalCatch(value.getString("id"), value.toString(), expectedVersion, current?.serverPayload, current?.serverKnown ?: false))
            // expectedVersion goes into the operation as base_version, and it also decides whether
            // CatchRules.input receives true.
            dao.put(operation(value, expectedVersion))
        }
    }

    /**
     * Returns silently when the catch is missing. An unsynced catch with a pending upsert is
     * dropped together with its operation, and the server never hears of it. Otherwise, no
     * operation of any state may exist, and a delete is queued at the current version. The row
     * stays until the push confirms the delete.
     */
    suspend fun delete(id: String) = db.withTransaction {
        val current = dao.findCatch(id) ?: return@withTransaction
        val existing = dao.operation(id)
        if (current.version == 0 && existing?.state == "pending") {
            dao.deleteCatch(id)
            dao.deleteOperation(id)
        } else {
            require(existing == null) { "Сначала завершите синхронизацию" }
            dao.put(operation(JSONObject(current.payload), current.version, true))
        }
    }

    /**
     * Применяет страницу изменений с сервера в одной транзакции.
     */
    suspend fun applyPull(page: JSONObject) = db.withTransaction {
        // Recovery mode is on while a SYNC_RECOVERY cache entry exists. Every change in the page
        // is then recorded under its recoverySeen key with the value "1".
        val recovery = dao.cache(SYNC_RECOVERY) != null
        val changes = page.getJSONArray("changes")
        for (i in 0 until changes.length()) {
            val item = changes.getJSONObject(i)
            if (recovery) {
                dao.put(
                    CacheEntry(
                        recoverySeen(item.getString("entity"), item.getString("entity_id")),
                        "1",
                    ),
                )
            }
            if (item.getString("entity") == "waypoint") {
                val waypointId = item.getString("entity_id")
                val waypoint = dao.cache("waypoint:$waypointId")?.let(::JSONObject)
                // During recovery, a local waypoint with no queued operation is compared against
                // the incoming non-deleted payload by recoveryDiff. When that returns true,
                // recoveryConflict's result is stored. optInt yields 0 when the waypoint lacks
                // "version".
                if (recovery && waypoint != null && !item.getBoolean("deleted")) {
                    if (dao.operation(waypointId) == null) {
                        if (recoveryDiff(
                                "waypoint",
                                waypoint,
                                waypoint.optInt("version"),
                                item.getJSONObject("payload"),
                            )
                        ) {
                            dao.put(
                                recoveryConflict(
                                    "waypoint",
                                    waypoint,
                                    waypoint.optInt("version"),
                                ),
                            )
                        }
                    }
                }
                // The operation is looked up again after the recovery step. When one is
                // outstanding, the local waypoint is kept and only the shadow changes, with "null"
                // marking a delete. Otherwise the server state replaces or removes the local copy.
                if (dao.operation(waypointId) != null) {
                    dao.put(CacheEntry(
                        "waypoint-server:$waypointId",
                        if (item.getBoolean("deleted")) "null"
                        else item.getJSONObject("payload").toString(),
                    ))
                } else if (item.getBoolean("deleted")) {
                    dao.deleteCache("waypoint:$waypointId")
                } else {
                    dao.put(CacheEntry(
                        "waypoint:$waypointId",
                        item.getJSONObject("payload").toString(),
                    ))
                }
                continue
            }
            // Other entity types are skipped, but during recovery they were already marked seen,
            // and the cursor still advances past them.
            if (item.getString("entity") != "catch") continue
            val id = item.getString("entity_id")
            val current = dao.findCatch(id)
            val deleted = item.getBoolean("deleted")
            // This value is null only for deletes, and the later !! uses are reached only on
            // non-deleted paths.
            val serverPayload = if (deleted) null else item.getJSONObject("payload").toString()
            if (recovery && current != null && !deleted) {
                if (dao.operation(id) == null) {
                    if (
                        recoveryDiff(
                            "catch",
                            JSONObject(current.payload),
                            current.version,
                            JSONObject(serverPayload!!),
                        )
                    ) {
                        dao.put(recoveryConflict("catch", JSONObject(current.payload), current.version))
                    }
                }
            }
            // While an operation is outstanding, the local payload is kept. The server copy, or
            // null for a delete, is recorded with serverKnown true. If there is no local row,
            // nothing is stored.
            if (dao.operation(id) != null) {
                if (current != null) {
                    dao.put(current.copy(serverPayload = serverPayload, serverKnown = true))
                }
            } else if (deleted) {
                dao.deleteCatch(id)
            } else if (current == null || current.version <= item.getInt("version")) {
                dao.put(LocalCatch(id, serverPayload!!, item.getInt("version")))
            }
        }
        // The cursor advances in the same transaction as the changes. A failure partway through
        // keeps the old cursor, so the page is read again. The epoch is stored only when the page
        // carries a non-null value.
        dao.put(CacheEntry("cursor", page.getString("next_cursor")))
        if (page.has("epoch") && !page.isNull("epoch")) {
            dao.put(CacheEntry("sync-epoch", page.getString("epoch")))
        }
        // Recovery ends only after the last page, when has_more is false.
        if (recovery && !page.getBoolean("has_more")) finishRecovery()
    }

    @Throws(ApiFailure::class)
    suspend fun sync(device: String, transport: SyncTransport): Boolean = syncLock.withLock {
        if (erased) return@withLock true
        var reset = false

        @Throws(ApiFailure::class, JSONException::class)
        suspend fun readPage(): JSONObject {
            // Pulls up to 100 changes after the stored cursor. A null cursor is sent as JSON null.
            val cursor = dao.cache("cursor")
            val returned = try {
                transport.request(
                    "sync/pull",
                    JSONObject().put("device_id", device)
                        .put("cursor", cursor ?: JSONObject.NULL)
                        .put("limit", 100),
                )
            } catch (error: ApiFailure) {
                // Only a 409 with code sync_reset_required, on the first occurrence and with a
                // stored cursor, starts recovery. Every other failure propagates to the caller.
                if (
                    reset || cursor == null || error.status != 409 ||
                    error.code != "sync_reset_required"
                ) throw error
                // Сервер потребовал сброс: один раз начинаем восстановление и читаем заново.
                reset = true
                beginRecovery()
                return readPage()
            }
            // A change of epoch starts recovery unless recovery is already running. The new epoch
            // is stored later by applyPull. This page came from the old cursor, so recovery reads
            // again from the start, as after a reset, or it would miss the records before it.
            val epoch = dao.cache("sync-epoch")
            if (
                epoch != null && returned.has("epoch") && !returned.isNull("epoch") &&
                epoch != returned.getString("epoch") && dao.cache(SYNC_RECOVERY) == null
            ) {
                beginRecovery()
                return readPage()
            }
            return returned
        }

        // The pull happens before any push, so server changes are applied first.
        applyPull(readPage())
        for (round in 0 until 20) {
            // Picking the batch and marking it "sending" share one transaction. During recovery
            // the batch is empty, so rounds only pull.
            val operations = db.withTransaction {
                // Во время восстановления локальные операции не отправляются.
                if (dao.cache(SYNC_RECOVERY) != null) {
                    emptyList()
                } else {
                    dao.batch()
                }.also { batch ->
                    batch.forEach { dao.put(it.copy(state = "sending")) }
                }
            }
            if (operations.isNotEmpty()) {
                val response = transport.request(
                    "sync/push",
                    JSONObject().put("device_id", device)
                        .put("operations", JSONArray(operations.map { JSONObject(it.operation) })),
                )
                val results = response.getJSONArray("results")
                // Results are matched to operations by index. A count mismatch throws after the
                // operations were already marked "sending", and they keep that state.
                require(results.length() == operations.size) { "Incomplete sync response" }
                db.withTransaction {
                    for (index in operations.indices) {
                        val result = results.getJSONObject(index)
                        val item = operations[index]
                        val operation = JSONObject(item.operation)
                        val entity = operation.getString("entity")
                        val id = operation.getString("entity_id")
                        // All results are applied in one transaction. An unknown status throws and
                        // rolls back every result in the batch.
                        when (result.getString("status")) {
                            "applied", "duplicate" -> {
                                val server = result.optJSONObject("server_payload")
                                if (operation.getString("op") == "delete") {
                                    // A confirmed delete removes the local entity. The operation
                                    // itself is removed below for every applied or duplicate
                                    // result.
                                    if (entity == "waypoint") dao.deleteCache("waypoint:$id") else dao.deleteCatch(id)
                                } else if (entity == "waypoint") {
                                    dao.put(
                                        CacheEntry(
                                            "waypoint:$id",
                                            (server ?: operation.getJSONObject("payload")).toString(),
                                        ),
                                    )
                                } else if (server != null) {
                                    // A catch upsert without a server_payload keeps its local row
                                    // and version unchanged, while its operation is still removed.
                                    dao.put(LocalCatch(id, server.toString(), server.getInt("version")))
                                }
                                dao.deleteOperation(id)
                            }
                            "conflict" -> {
                                // On conflict, the server's current state becomes the shadow. The
                                // operation stays, marked "conflict" with its code, until resolve
                                // handles it.
                                val current = result.optJSONObject("current_payload")
                                if (current != null) {
                                    if (entity == "waypoint") {
                                        dao.put(CacheEntry("waypoint-server:$id", current.toString()))
                                    } else {
                                        dao.findCatch(id)?.let {
                                            dao.put(it.copy(serverPayload = current.toString(), serverKnown = true))
                                        }
                                    }
                                }
                                dao.put(
                                    item.copy(
                                        state = "conflict",
                                        code = result.optString("code").ifBlank { null },
                                    ),
                                )
                            }
                            "rejected" -> {
                                // On rejection, a waypoint is rewritten from the operation
                                // payload, and the operation stays as "rejected".
                                if (entity == "waypoint") {
                                    dao.put(
                                        CacheEntry(
                                            "waypoint:$id",
                                            operation.getJSONObject("payload").toString(),
                                        ),
                                    )
                                }
                                dao.put(
                                    item.copy(
                                        state = "rejected",
                                        code = result.optString("code").ifBlank { null },
                                    ),
                                )
                            }
                            else -> error("Unknown operation status")
                        }
                    }
                }
            }
            // Each round ends with a pull. For example, 250 pending server changes are drained
            // over three pages across the first pull and the following rounds.
            val returned = readPage()
            applyPull(returned)
            if (!returned.getBoolean("has_more") && dao.batch().isEmpty()) {
                dao.put(CacheEntry("last-sync", Instant.now().toString()))
                return@withLock true
            }
        }
        false
    }

    /**
     * Settles an operation in the "conflict" or "rejected" state. The waypoint branch runs only
     * when a waypoint entry exists and the operation's entity is "waypoint". Otherwise the catch
     * branch runs.
     */
    suspend fun resolve(id: String, keepCopy: Boolean, device: String) = db.withTransaction {
        val waypoint = dao.cache("waypoint:$id")?.let(::JSONObject)
        val waypointOperation = dao.operation(id)
        if (
            waypoint != null && waypointOperation != null &&
            JSONObject(waypointOperation.operation).optString("entity") == "waypoint" &&
            waypointOperation.state in setOf("conflict", "rejected")
        ) {
            // An operation with code sync_recovery may be settled only after recovery has ended
            // and a shadow exists.
            val acknowledged = waypointOperation.code != "sync_recovery" ||
                (dao.cache(SYNC_RECOVERY) == null && dao.cache("waypoint-server:$id") != null)
            require(acknowledged) {
                "Сначала завершите сверку с сервером. Локальная точка сохранена."
            }
            if (keepCopy) {
                val newId = UUID.randomUUID().toString()
                val copy = JSONObject()
                    .put("id", newId).put("client_id", newId).put("device_id", device)
                    .put("client_created_at", Instant.now().toString())
                    .put("privacy", "private")
                // Only name and coordinates are copied. get throws JSONException when one of them
                // is missing, which rolls back the whole resolve.
                listOf("name", "latitude", "longitude").forEach { copy.put(it, waypoint.get(it)) }
                val operation = JSONObject()
                    .put("operation_id", UUID.randomUUID().toString()).put("entity", "waypoint")
                    .put("entity_id", newId).put("op", "upsert").put("base_version", 0)
                    .put("payload", copy)
                dao.put(CacheEntry("waypoint:$newId", copy.toString()))
                dao.put(
                    PendingOperation(
                        newId,
                        operation.getString("operation_id"),
                        operation.toString(),
                    ),
                )
            }
            // The shadow replaces the local waypoint. A missing shadow, or one holding "null",
            // deletes it instead.
            val shadow = dao.cache("waypoint-server:$id")
            if (shadow != null && shadow != "null") {
                dao.put(CacheEntry("waypoint:$id", shadow))
            } else {
                dao.deleteCache("waypoint:$id")
            }
            dao.deleteCache("waypoint-server:$id")
            dao.deleteOperation(id)
            // Clearing the cursor makes the next sync pull from the start.
            dao.deleteCache("cursor")
            return@withTransaction
        }
        // A missing catch or operation returns silently. The require below throws for any other
        // operation state.
        val current = dao.findCatch(id) ?: return@withTransaction
        val operation = dao.operation(id) ?: return@withTransaction
        require(operation.state in setOf("conflict", "rejected"))
        val acknowledged = operation.code != "sync_recovery" ||
            (dao.cache(SYNC_RECOVERY) == null && current.serverKnown)
        require(acknowledged) {
            "Сначала завершите сверку с сервером. Локальная запись сохранена."
        }
        // The copy is rebuilt through CatchRules.input under a fresh id and queued as a new upsert
        // with base version 0.
        if (keepCopy) {
            val newId = UUID.randomUUID().toString()
            val local = CatchRules.input(JSONObject(current.payload))
            local.put("id", newId).put("client_id", newId).put("device_id", device)
                .put("client_created_at", Instant.now().toString()).put("privacy", "private")
            dao.put(LocalCatch(newId, local.toString()))
            dao.put(operation(local, 0))
        }
        // The stored server copy is adopted with its version. Without one, the local catch is
        // deleted.
        current.serverPayload?.let { server ->
            val value = JSONObject(server)
            dao.put(LocalCatch(id, server, value.getInt("version")))
        } ?: dao.deleteCatch(id)
        dao.deleteOperation(id)
        dao.deleteCache("cursor")
    }
}
