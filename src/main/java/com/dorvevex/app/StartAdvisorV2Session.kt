package com.dorvevex.app

import androidx.room.withTransaction
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Opens the fishing session for the chosen candidate. The page shows «Рыбалка идёт» while
 * advisor-v2-active exists; finishAdvisorV2Session files it with the "used" feedback kept here.
 */
internal suspend fun startAdvisorV2Session(run: JSONObject, candidate: JSONObject, repo: JournalRepository) {
    repo.db.withTransaction {
        repo.dao.put(CacheEntry("advisor-v2-active-feedback", JSONObject().put("id", UUID.randomUUID().toString()).put("candidate_id", candidate.getString("id")).toString()))
        repo.dao.put(
            CacheEntry(
                "advisor-v2-active",
                JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("started_at", Instant.now().toString())
                    .put("run_id", run.getString("id"))
                    .put("candidate_id", candidate.getString("id"))
                    .put("species_id", candidate.optInt("species_id"))
                    .put("zone_id", candidate.optString("zone_id"))
                    .toString(),
            )
        )
    }
}
