package com.dorvevex.app

suspend fun deleteWaterLibraryRecordRows(kind: String, repo: JournalRepository, id: String) {
    // only a finished trip may be deleted, together with its samples
    if (kind == "trip") { check(repo.db.water().trip(id)?.status == "finished"); repo.db.water().deleteSamples(id); repo.db.water().deleteTrip(id) }
    else repo.dao.deleteCache("water-route:$id")
    // Every kind clears its candidate and leaves a water-delete marker keyed by kind and id.
    clearWaterCandidate(repo, kind, id); repo.dao.put(CacheEntry("water-delete:$kind:$id", "1"))
}
