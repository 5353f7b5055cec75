/*
 * Rebuilds sync state from the server. beginRecovery clears seen markers, sets the SYNC_RECOVERY
 * flag, drops the cursor and strips server knowledge. finishRecovery then treats each catch or
 * waypoint lacking a recoverySeen entry as unknown to the server, queues a conflict upsert for it,
 * and clears the markers and flag.
 */
package com.dorvevex.app

import androidx.room.withTransaction
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cache key holding "collecting" from beginRecovery until finishRecovery.
 */
const val SYNC_RECOVERY = "sync-recovery"
/**
 * Catch fields compared by recoveryDiff; other entities use the shorter list.
 */
private val catchFields = listOf(
    "id",
    "client_id",
    "device_id",
    "client_created_at",
    "caught_at",
    "caught_timezone",
    "longitude",
    "latitude",
    "fish_species_id",
    "weight_g",
    "quantity",
    "privacy",
    "created_offline",
    "note",
    "lure_type_id",
    "lure_name",
    "sonar_point_name",
    "lure_size_mm",
    "catch_depth_cm",
    "water_depth_cm",
    "water_temp_c",
    "lure_color",
    "length_mm",
    "gps_accuracy_m",
    "fishing_method"
)

/**
 * Cache key marking a record as seen; finishRecovery reads these, then clears them.
 */
fun recoverySeen(entity: String, id: String) = "sync-recovery-seen:$entity:$id"

// The local copy differs when it is newer, or has the same version but different field values.
fun recoveryDiff(entity: String, local: JSONObject, version: Int, remote: JSONObject): Boolean {
    val fields = if (entity == "catch") catchFields
    else listOf("id", "client_id", "device_id", "client_created_at", "name", "latitude", "longitude", "privacy")
    // A higher local version counts as different at once; a lower one never does, even when fields
    // differ.
    return version > remote.getInt("version") || (version == remote.getInt("version") &&
        recoveryDiffSignature(fields, local) != recoveryDiffSignature(fields, remote))
}

// Normalizes timestamps to instants and numbers to doubles so equal values compare equal.
private fun recoveryDiffSignature(fields: List<String>, value: JSONObject): String =
    JSONArray(fields.map {
        val field = value.opt(it)
        when {
            // Missing keys and explicit JSON null both become NULL, so they compare equal.
            field == null || field == JSONObject.NULL -> JSONObject.NULL
            // Converting to an instant drops the offset, so 10:00+02:00 and 08:00Z match; text not
            // in ISO offset form makes parse throw.
            it == "caught_at" || it == "client_created_at" ->
                OffsetDateTime.parse(field.toString()).toInstant().toString()
            // Int 1200 and double 1200.0 both become "1200.0".
            field is Number -> field.toDouble().toString()
            else -> field
        }
    }).toString()

fun recoveryConflict(entity: String, value: JSONObject, version: Int): PendingOperation {
    val id = value.getString("id"); val operationId = UUID.randomUUID().toString()
    // Waypoints send only those of the four fields that are present.
    val payload = if (entity == "catch") CatchRules.input(value, true) else JSONObject().also { body ->
        listOf("name", "latitude", "longitude", "privacy").forEach { if (value.has(it)) body.put(it, value.get(it)) }
    }
    val request = JSONObject().put("operation_id", operationId).put("entity", entity).put("entity_id", id)
        .put("op", "upsert").put("base_version", version).put("payload", payload)
    return PendingOperation(id, operationId, request.toString(), "conflict", "sync_recovery")
}

// Marks every local record as unsynced and resets the cursor so a full pull can rebuild server state.
suspend fun JournalRepository.beginRecovery() {
    // One transaction, so a failure leaves no half-reset mix of operations and cache.
    db.withTransaction {
        dao.clearRecoverySeen(); dao.put(CacheEntry(SYNC_RECOVERY, "collecting"))
        dao.deleteCache("cursor")
        // Every queued operation, whatever its state, is forced to conflict.
        dao.allOperations().forEach { dao.put(it.copy(state = "conflict", code = "sync_recovery")) }
        dao.allCatches().forEach { dao.put(it.copy(serverPayload = null, serverKnown = false)) }
        // The waypoint id comes from stripping the "waypoint:" prefix; only its server copy is
        // deleted.
        dao.allWaypoints().forEach { dao.deleteCache("waypoint-server:${it.key.removePrefix("waypoint:")}") }
    }
}

// Records not seen on the server during recovery are queued again as conflicts.
suspend fun JournalRepository.finishRecovery() {
    dao.allCatches().forEach { local ->
        val seen = dao.cache(recoverySeen("catch", local.id))
        if (seen == null) {
            val operation = dao.operation(local.id)
            // Only a record with no operation gets a new upsert; an existing one is kept.
            if (operation == null) dao.put(recoveryConflict("catch", JSONObject(local.payload), local.version))
            // serverKnown true with a null server payload means the server has no copy; an
            // operation in another state leaves the catch untouched.
            if (operation == null || operation.state in setOf("conflict", "rejected")) {
                dao.put(local.copy(serverPayload = null, serverKnown = true))
            }
        }
    }
    dao.allWaypoints().forEach { entry ->
        val id = entry.key.removePrefix("waypoint:"); val value = JSONObject(entry.value)
        val seen = dao.cache(recoverySeen("waypoint", id))
        if (seen == null) {
            val operation = dao.operation(id)
            // optInt gives 0 when the waypoint has no version.
            if (operation == null) dao.put(recoveryConflict("waypoint", value, value.optInt("version")))
            if (operation == null || operation.state in setOf("conflict", "rejected")) {
                dao.put(CacheEntry("waypoint-server:$id", "null"))
            }
        }
    }
    dao.clearRecoverySeen(); dao.deleteCache(SYNC_RECOVERY)
}
