/*
 * Validates a catch entry, then in one Room transaction checks the caller's expected version and
 * refuses if the existing operation is in any other state. If both checks pass, it writes the
 * catch row together with its queued operation.
 */
package com.dorvevex.app

import androidx.room.withTransaction
import org.json.JSONObject

internal suspend fun JournalRepository.saveEntry(value: JSONObject, expectedVersion: Int) {
    CatchRules.validate(value)
    db.withTransaction { saveEntryRow(value, expectedVersion) }
}

// The check and both writes run in one transaction, so a row never lands without its operation.
private suspend fun JournalRepository.saveEntryRow(value: JSONObject, expectedVersion: Int) {
    val catchId = value.getString("id")
    val current = dao.findCatch(catchId)
    // A missing row counts as version 0, so a new entry must pass expectedVersion 0.
    if ((current?.version ?: 0) != expectedVersion) throw LocalVersionConflict()
    val pending = dao.operation(catchId)
    require(pending == null || pending.state == "pending" || pending.state == "rejected") {
        "Дождитесь синхронизации или разрешите конфликт"
    }
    val version = current?.version ?: 0
    val input = CatchRules.input(value).toString()
    // The server payload and known flag carry over, and the version stays unchanged here.
    dao.put(LocalCatch(catchId, input, version, current?.serverPayload, current?.serverKnown ?: false))
    dao.put(operation(value, version))
}
