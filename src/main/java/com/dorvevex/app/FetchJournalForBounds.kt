package com.dorvevex.app

import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The journal feed (sync/pull) has no area filter, so the visible area is brought up to date by
 * one incremental sync of the account through the app's API, as SyncWorker runs it. A failure
 * stays quiet: the map keeps the local journal and the background sync retries.
 */
internal suspend fun JournalRepository.fetchJournalForBounds(app: FishingApplication, session: Session) {
    if (session.access.isEmpty()) return
    try {
        sync(
            session.device,
            object : SyncTransport {
                override suspend fun request(path: String, body: JSONObject): JSONObject =
                    JSONObject(app.api.request(session.owner, path, body))
            },
        )
    } catch (error: Exception) {
        if (error is CancellationException) throw error
    }
}
