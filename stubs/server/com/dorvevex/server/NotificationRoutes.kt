// Part of the stand-in for the app's backend (stubs/server): the notification inbox.
package com.dorvevex.server

import org.json.JSONObject

private const val PAGE = 20

internal fun StubServer.notificationRoutes() {
    route("GET", "notifications") { call ->
        // Oldest first; the cursor is the sequence number of the last item handed out.
        val after = call.query("cursor")?.toLongOrNull() ?: 0L
        val rest = call.account.notices.filter { it.seq > after }
        val page = rest.take(PAGE)
        ok(JSONObject().put("items", jsonArray(page.map { it.json() })).put("has_more", rest.size > page.size)
            .put("cursor", (page.lastOrNull()?.seq ?: after).toString()))
    }
    route("PUT", "notifications/([^/]+)") { call ->
        val notice = call.account.notices.firstOrNull { it.id == call.path(1) } ?: throw ApiError(404, "not_found")
        val read = call.body.opt("read") as? Boolean
        val deleted = call.body.opt("deleted") as? Boolean
        if (read == null && deleted == null) throw ApiError(400, "validation_failed")
        when (read) {
            true -> if (notice.readAt == null) notice.readAt = now()
            false -> if (notice.deletedAt == null) notice.readAt = null
            null -> Unit
        }
        if (deleted == true && notice.deletedAt == null) {
            notice.deletedAt = now()
            if (notice.readAt == null) notice.readAt = now()
        }
        ok(notice.json())
    }
}
