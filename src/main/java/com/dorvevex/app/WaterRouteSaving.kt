/*
 * Saves the route from the current name, goals and prior cache entry, then schedules work for the
 * session owner.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

suspend fun saveWaterRouteAndClose(repository: JournalRepository, session: Session, app: FishingApplication, name: MutableState<String>, goals: MutableState<List<JSONObject>>, priorRoute: MutableState<CacheEntry?>, editing: MutableState<Boolean>) {
    saveWaterRoute(repository, session, name.value, JSONArray(goals.value), priorRoute.value)
    app.schedule(session.owner)
    // Editing closes only after both awaited steps return without throwing.
    editing.value = false
}
