/*
 * Applies a server sync response to the local store by matching each result to its pending
 * operation in the batch through the operation id. An applied waypoint result updates or drops the
 * cached waypoint and clears its operation. An applied catch result either deletes the row, keeps
 * the newer server copy, or stamps the new version onto the local row. Conflict and rejected
 * results are written back onto the operation along with their code.
 */
package com.dorvevex.app

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun JournalRepository.applyResults(
    results: JSONArray, batch: List<PendingOperation>,
) {
    val seen = mutableSetOf<String>()
    for (i in 0 until results.length()) {
        val result = results.getJSONObject(i)
        val operationId = result.getString("operation_id")
        // A repeated operation id makes require throw and stops the loop, but results handled
        // before it have already been written.
        require(seen.add(operationId))
        // single throws unless exactly one batch entry carries this operation id.
        val pending = batch.single { it.operationId == operationId }
        if (result.getString("status") == "applied") {
            val body = JSONObject(pending.operation)
            if (body.getString("entity") == "waypoint") {
                val key = "waypoint:${pending.entityId}"
                if (body.getString("op") == "delete") dao.deleteCache(key)
                else dao.cache(key)?.let { json ->
                    val value = JSONObject(json).put("version", result.getInt("server_version"))
                    dao.put(CacheEntry("waypoint:${pending.entityId}", value.toString()))
                }
                dao.deleteOperation(pending.entityId)
                dao.deleteCache("waypoint-server:${pending.entityId}")
                continue
            }
            val existing = dao.findCatch(pending.entityId)
            val deleted = body.getString("op") == "delete" ||
                (existing != null && existing.serverKnown && existing.serverPayload == null)
            if (deleted) dao.deleteCatch(pending.entityId)
            else existing?.let {
                val version = result.getInt("server_version")
                val serverValue = it.serverPayload?.let(::JSONObject)
                // Example: a server payload at version 7 with server_version 5 keeps that payload
                // as the row at version 7, while server_version 8 keeps the local input at version
                // 8 and clears the server copy.
                if (serverValue != null && serverValue.getInt("version") >= version) {
                    dao.put(LocalCatch(it.id, serverValue.toString(), serverValue.getInt("version")))
                } else {
                    dao.put(it.copy(version = version, serverPayload = null, serverKnown = false))
                }
            }
            dao.deleteOperation(pending.entityId)
        } else {
            val status = result.getString("status")
            // Any status other than these two fails require.
            require(status in setOf("conflict", "rejected"))
            dao.put(pending.copy(state = status, code = result.getString("code")))
        }
    }
}
