// Part of the stand-in for the app's backend (stubs/server): the journal change feed (sync/pull, sync/push).
package com.dorvevex.server

import java.time.OffsetDateTime
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round
import org.json.JSONObject

private val identity = mapOf(
    "catch" to setOf("id", "client_id", "device_id", "client_created_at", "created_offline"),
    "waypoint" to setOf("id", "client_id", "device_id", "client_created_at"),
)

// Only these fields may change after creation; an update payload is a patch of them.
private val editable = mapOf(
    "catch" to setOf(
        "caught_at", "caught_timezone", "longitude", "latitude", "fish_species_id", "weight_g",
        "quantity", "privacy", "note", "lure_type_id", "lure_name", "sonar_point_name",
        "lure_size_mm", "catch_depth_cm", "water_depth_cm", "water_temp_c", "length_mm",
        "gps_accuracy_m", "lure_color", "fishing_method",
    ),
    "waypoint" to setOf("name", "latitude", "longitude", "privacy"),
)

private const val FREE_WAYPOINTS = 20

private fun JSONObject.pick(fields: Set<String>) = JSONObject().also { copy ->
    fields.filter(::has).forEach { copy.put(it, get(it)) }
}

private fun JSONObject.copy() = JSONObject(toString())

private fun isNull(value: Any?) = value == null || value == JSONObject.NULL

/** The same rules the app applies before it queues a record. */
private fun valid(entity: String, p: JSONObject): Boolean = runCatching {
    fun number(field: String): Double? = p.opt(field).takeUnless(::isNull)?.let { (it as Number).toDouble() }
    fun integer(field: String, min: Long, required: Boolean = false): Long? {
        val value = number(field) ?: return null.also { require(!required) }
        require(value == floor(value) && value >= min && value <= Int.MAX_VALUE)
        return value.toLong()
    }
    fun text(field: String, max: Int) = require(isNull(p.opt(field)) || (p.get(field) as String).length <= max)
    listOf("id", "client_id", "device_id").forEach { require(isUuid(p.opt(it))) }
    OffsetDateTime.parse(p.get("client_created_at") as String)
    require(number("latitude")!! in -90.0..90.0 && number("longitude")!! in -180.0..180.0)
    require((p.opt("privacy") ?: "private") in setOf("private", "public"))
    if (entity == "waypoint") {
        require((p.get("name") as String).isNotBlank())
        text("name", 200)
        return@runCatching
    }
    OffsetDateTime.parse(p.get("caught_at") as String)
    ZoneId.of(p.get("caught_timezone") as String)
    integer("weight_g", 1, true)
    integer("quantity", 1, true)
    require(integer("fish_species_id", 1, true)!! <= fishSpecies.size)
    integer("lure_type_id", 1)?.let { require(it <= lureTypes.size) }
    integer("lure_size_mm", 1)
    integer("length_mm", 1)
    val catchDepth = integer("catch_depth_cm", 0)
    val waterDepth = integer("water_depth_cm", 0)
    if (catchDepth != null && waterDepth != null) require(catchDepth <= waterDepth)
    number("gps_accuracy_m")?.let { require(it in 0.0..99_999_999.99) }
    number("water_temp_c")?.let { require(it in -2.0..40.0 && abs(it * 10 - round(it * 10)) < 1e-8) }
    require(isNull(p.opt("created_offline")) || p.get("created_offline") is Boolean)
    mapOf("note" to 10_000, "lure_name" to 200, "sonar_point_name" to 120, "lure_color" to 100, "fishing_method" to 100)
        .forEach { (field, max) -> text(field, max) }
}.isSuccess

private fun change(record: Record) = JSONObject().put("entity", record.entity).put("entity_id", record.id)
    .put("deleted", record.payload == null).put("version", record.version)
    .put("payload", record.payload?.copy() ?: JSONObject.NULL)

/** Applies one push operation against the account's records and returns its result. */
internal fun StubServer.applyOperation(account: Account, op: JSONObject): JSONObject {
    val result = JSONObject().put("operation_id", op.opt("operation_id") ?: JSONObject.NULL)
    fun rejected(code: String) = result.put("status", "rejected").put("code", code)
    val entity = op.optString("entity")
    val id = op.optString("entity_id")
    val kind = op.optString("op")
    val base = (op.opt("base_version") as? Number)?.toInt()
    val payload = op.optJSONObject("payload")
    if (entity !in editable || !isUuid(id) || kind !in setOf("upsert", "delete") || base == null || base < 0 || payload == null) {
        return rejected("validation_failed")
    }
    val record = account.records["$entity:$id"]
    val current = record?.payload
    fun conflict(code: String) = result.put("status", "conflict").put("code", code)
        .put("server_version", record?.version ?: 0).put("current_payload", current?.copy() ?: JSONObject.NULL)
    val next = if (kind == "upsert" && base == 0) {
        if (current != null) return conflict("already_exists")
        payload.pick(identity.getValue(entity) + editable.getValue(entity)).takeIf { it.opt("id") == id }
            ?: return rejected("validation_failed")
    } else {
        if (current == null) return conflict(if (record == null) "not_found" else "deleted")
        if (record.version != base) return conflict("version_conflict")
        if (kind == "delete") null else current.copy().also { merged ->
            payload.pick(editable.getValue(entity)).let { patch -> patch.keys().forEach { merged.put(it, patch.get(it)) } }
        }
    }
    if (next != null && !valid(entity, next)) return rejected("validation_failed")
    if (entity == "waypoint" && current == null && !account.paid(now()) &&
        account.records.values.count { it.entity == "waypoint" && it.payload != null } >= FREE_WAYPOINTS
    ) return rejected("free_limit_exceeded")
    val stored = record ?: Record(entity, id).also { account.records["$entity:$id"] = it }
    stored.version += 1
    stored.seq = account.nextSeq()
    stored.payload = next?.put("version", stored.version)
    result.put("status", "applied").put("server_version", stored.version)
    next?.let { result.put("server_payload", it.copy()) }
    return result
}

internal fun StubServer.syncRoutes() {
    route("POST", "sync/pull") { call ->
        val account = call.account
        // An unknown cursor (none, foreign or ahead of the feed) starts from the beginning.
        val cursor = when (val value = call.body.opt("cursor")) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }?.takeIf { it in 0..account.seq } ?: 0L
        val limit = call.body.optInt("limit", 100).coerceIn(1, 500)
        // Each record appears once, at the sequence number of its latest change.
        val rest = account.records.values.filter { it.seq > cursor }.sortedBy { it.seq }
        val page = rest.take(limit)
        ok(JSONObject().put("changes", jsonArray(page.map(::change)))
            .put("next_cursor", (page.lastOrNull()?.seq ?: cursor).toString())
            .put("has_more", rest.size > page.size).put("epoch", account.epoch))
    }
    route("POST", "sync/push") { call ->
        val account = call.account
        val operations = call.body.optJSONArray("operations") ?: throw ApiError(400, "validation_failed")
        var conflicts = 0
        val results = (0 until operations.length()).map { index ->
            val op = operations.optJSONObject(index) ?: throw ApiError(400, "validation_failed")
            val operationId = op.optString("operation_id")
            // A repeated operation answers its original result; a success is marked duplicate.
            account.pushResults[operationId]?.copy()?.apply {
                if (getString("status") == "applied") put("status", "duplicate")
            } ?: applyOperation(account, op).also {
                if (isUuid(operationId)) account.pushResults[operationId] = it.copy()
                if (it.getString("status") == "conflict") conflicts++
            }
        }
        if (conflicts > 0) {
            account.notify("Конфликт синхронизации", "Записей с конфликтом: $conflicts. Откройте журнал и выберите версию.", now())
        }
        ok(JSONObject().put("results", jsonArray(results)))
    }
}
