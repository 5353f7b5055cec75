// Part of the stand-in for the app's backend (stubs/server): the water library feed (navigation/library/pull, navigation/library/push).
package com.dorvevex.server

import java.time.Instant
import org.json.JSONObject

/** A route, a trip or one chunk of a trip's samples; a deleted one stays as a tombstone for pull. */
class LibraryDoc(val kind: String, val id: String, val part: Int) {
    var version = 0
    var deleted = false
    var payload = JSONObject()
    var seq = 0L

    fun json() = JSONObject().put("kind", kind).put("id", id).put("part", part).put("version", version)
        .put("deleted", deleted).put("payload", JSONObject(payload.toString()))
}

// The free plan's limits, as the app states them: one route of at most 20 points, no new trips.
private const val FREE_ROUTES = 1
private const val FREE_ROUTE_POINTS = 20
private const val PAGE = 100

private fun number(value: Any?) = (value as? Number)?.toDouble()?.takeIf { it.isFinite() }

/** The same shapes the app writes (waterRoutePayload, waterTripPayload, waterSampleJson). */
private fun valid(kind: String, id: String, p: JSONObject): Boolean = runCatching {
    when (kind) {
        "route" -> {
            require(p.getString("name").length in 1..120)
            val points = p.getJSONArray("points")
            require(points.length() in 1..200)
            for (i in 0 until points.length()) {
                val point = points.getJSONObject(i)
                require(number(point.opt("lat"))!! in -90.0..90.0 && number(point.opt("lon"))!! in -180.0..180.0)
            }
        }
        "trip" -> {
            require(p.getString("name").isNotBlank() && p.opt("recording") is Boolean && number(p.opt("distance")) != null)
            Instant.parse(p.getString("ended_at"))
            require(p.getInt("sample_count") >= 0)
        }
        else -> {
            val samples = p.getJSONArray("samples")
            require(samples.length() in 1..500)
            for (i in 0 until samples.length()) {
                val sample = samples.getJSONObject(i)
                require(sample.getString("trip_id") == id && sample.getLong("sequence") >= 1 && sample.opt("segment") is Number)
                require(number(sample.opt("lat"))!! in -90.0..90.0 && number(sample.opt("lon"))!! in -180.0..180.0)
                require(sample.opt("at") is Number && number(sample.opt("accuracy")) != null)
            }
        }
    }
}.isSuccess

private fun Account.live(kind: String, id: String, part: Int = 0) = library["$kind:$id:$part"]?.takeIf { !it.deleted }

private fun Account.write(doc: LibraryDoc, deleted: Boolean, payload: JSONObject) {
    doc.version += 1
    doc.seq = ++librarySeq
    doc.deleted = deleted
    doc.payload = if (deleted) JSONObject() else JSONObject(payload.toString())
}

internal fun StubServer.libraryRoutes() {
    route("GET", "navigation/library/pull") { call ->
        val account = call.account
        // The client compares the epoch itself (a change starts its recovery); an unknown cursor starts from 0.
        val cursor = call.query("cursor")?.toLongOrNull()?.takeIf { it in 0..account.librarySeq } ?: 0L
        val rest = account.library.values.filter { it.seq > cursor }.sortedBy { it.seq }
        val page = rest.take(PAGE)
        ok(JSONObject().put("items", jsonArray(page.map { it.json() })).put("cursor", page.lastOrNull()?.seq ?: cursor)
            .put("has_more", rest.size > page.size).put("epoch", account.libraryEpoch))
    }
    route("POST", "navigation/library/push") { call ->
        val account = call.account
        val body = call.body
        val kind = body.optString("kind")
        val id = body.optString("id")
        val part = (body.opt("part") ?: 0) as? Int
        val base = body.opt("base_version") as? Int
        val deleted = body.opt("deleted") as? Boolean ?: false
        val payload = body.optJSONObject("payload")
        if (kind !in setOf("route", "trip", "samples") || !isUuid(id) || part == null || part < 0 || (kind != "samples" && part != 0) ||
            base == null || base < 0 || payload == null || (!deleted && !valid(kind, id, payload))
        ) throw ApiError(400, "validation_failed")
        val key = "$kind:$id:$part"
        val doc = account.library[key]
        // A record the server does not hold (or no longer holds) is created whatever version the device last knew.
        if (doc != null && !doc.deleted && doc.version != base) {
            // A retried push that already landed answers the stored result.
            val repeat = doc.version == base + 1 && doc.deleted == deleted && doc.payload.toString() == payload.toString()
            return@route ok(JSONObject().put("status", if (repeat) "duplicate" else "conflict").put("document", doc.json()))
        }
        if (doc != null && doc.deleted && deleted) return@route ok(JSONObject().put("status", "duplicate").put("document", doc.json()))
        if (!deleted && !account.paid(now())) {
            val known = doc != null && !doc.deleted
            when (kind) {
                "trip" -> if (!known) throw ApiError(403, "entitlement_required")
                "samples" -> if (account.live("trip", id) == null) throw ApiError(403, "entitlement_required")
                else -> {
                    val points = payload.getJSONArray("points").length()
                    val routes = account.library.values.count { it.kind == "route" && !it.deleted }
                    // An existing route over the limit may shrink but not grow.
                    if ((!known && routes >= FREE_ROUTES) ||
                        (points > FREE_ROUTE_POINTS && points > (if (known) doc!!.payload.getJSONArray("points").length() else 0))
                    ) throw ApiError(403, "free_limit_exceeded")
                }
            }
        }
        val stored = doc ?: LibraryDoc(kind, id, part).also { account.library[key] = it }
        account.write(stored, deleted, payload)
        // A deleted trip takes its sample chunks with it.
        if (kind == "trip" && deleted) {
            account.library.values.filter { it.kind == "samples" && it.id == id && !it.deleted }.forEach { account.write(it, true, JSONObject()) }
        }
        ok(JSONObject().put("status", "applied").put("document", stored.json()))
    }
}
