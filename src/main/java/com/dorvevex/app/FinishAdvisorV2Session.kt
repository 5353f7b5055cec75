/*
 * Archives a finished advisor session as a pending cache entry keyed by its id, bundling any
 * cached active feedback, then removes both active keys.
 */
package com.dorvevex.app

import org.json.JSONObject

internal suspend fun finishAdvisorV2Session(finished: JSONObject, repo: JournalRepository) {
    repo.dao.put(
        CacheEntry(
            "advisor-v2-session:${finished.getString("id")}",
            JSONObject()
                .put("state", "pending")
                .put("value", finished)
                .apply { repo.dao.cache("advisor-v2-active-feedback")?.let { put("feedback", JSONObject(it)) } }
                .toString(),
        )
    )
    // Deleting only after the put keeps the feedback readable for the bundle.
    repo.dao.deleteCache("advisor-v2-active")
    repo.dao.deleteCache("advisor-v2-active-feedback")
}
