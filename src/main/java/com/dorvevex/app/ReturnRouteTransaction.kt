package com.dorvevex.app

import androidx.room.withTransaction
import org.json.JSONArray
import org.json.JSONObject

suspend fun returnRouteTransaction(repo: JournalRepository, active: WaterTrip, onMap: () -> Unit) {
    // Возвратный маршрут строится по последней точке трека текущего выезда.
    // Трек должен содержать не меньше двух точек и состоять из одного сегмента.
    val samples = repo.db.water().samples(active.id)
    // Throws IllegalArgumentException before any write, so an empty or multi-segment track leaves
    // the database unchanged.
    require(samples.size >= 2 && samples.map { it.segment }.distinct().size == 1)
    val sample = samples.last()
    val returnPoints = JSONArray().put(JSONObject().put("lat", sample.lat).put("lon", sample.lon).put("name", "Возврат по треку"))

    repo.db.withTransaction {
        startReturnRoute(repo, returnPoints, sample)
    }

    // Runs only after the transaction commits; a failed update skips it.
    onMap()
}
