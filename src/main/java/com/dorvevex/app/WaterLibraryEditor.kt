/*
 * Saves a water route as a JSON cache entry keyed "water-route:" plus an id, running the limit
 * checks, the stale-edit check and the write in one transaction.
 */
package com.dorvevex.app

import androidx.room.withTransaction
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

suspend fun saveWaterRoute(repo: JournalRepository, session: Session, name: String, points: JSONArray, prior: CacheEntry?) {
    // Name length counts after trimming.
    require(name.trim().length in 1..120 && points.length() in 1..200)
    // Edits keep the prior id; new routes get a random UUID.
    val id = prior?.key?.removePrefix("water-route:") ?: UUID.randomUUID().toString()
    repo.db.withTransaction {
        // Free access: one route, up to 20 points unless the existing route already has more
        if (!paidAccess(repo.dao.cache("entitlements"))) {
            if (prior == null && repo.dao.waterLibrary().count { it.key.startsWith("water-route:") } >= 1)
                throw IllegalArgumentException("Бесплатно доступен один маршрут.")
            val oldPoints = prior?.value?.let { JSONObject(it).optJSONArray("points")?.length() } ?: 0
            // Example: a stored 25-point free route may be resaved with up to 25 points, but a new
            // 21-point route fails.
            if (points.length() > 20 && points.length() > oldPoints)
                throw IllegalArgumentException("Бесплатный маршрут содержит до 20 целей.")
        }
        // Reject the save if the stored route was modified since the editor opened it
        if (prior != null && repo.dao.cache(prior.key) != prior.value) throw IllegalStateException("Route changed; reopen editor")
        // Only a new object gets device_id and client_created_at; edits keep the stored ones.
        val value = prior?.value?.let { JSONObject(it) } ?: JSONObject()
            .put("device_id", session.device).put("client_created_at", Instant.now().toString())
        value.put("client_id", id).put("name", name.trim()).put("points", points)
        repo.dao.put(CacheEntry("water-route:" + id, value.toString()))
    }
}
