package com.dorvevex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun commitImport(repo: JournalRepository, id: String, value: JSONObject, app: FishingApplication, session: Session, skip: MutableState<Boolean>, notice: MutableState<String>, preview: MutableState<JSONObject?>) {
    // Reuses the stored commit request if one is pending.
    val existing = repo.dao.cache("import-commit")?.let(::JSONObject)
    // A stored request keeps its original token and skip flag, so the current skip value is
    // ignored.
    val intent = existing ?: JSONObject().put("import_id", id).put("body", JSONObject().put("preview_token", value.getString("preview_token")).put("skip_invalid", skip.value))
    // Saved before sending so an interrupted commit is retried unchanged.
    repo.dao.put(CacheEntry("import-commit", intent.toString()))
    val result = try {
        JSONObject(app.api.request(session.owner, "imports/${intent.getString("import_id")}/commit", intent.getJSONObject("body")))
    } catch (error: ApiFailure) {
        // Only these codes drop the stored request; other failures keep it for retry.
        if (error.code in setOf("preview_changed", "preview_required", "import_has_errors", "import_not_pending")) repo.dao.deleteCache("import-commit")
        throw error
    }
    notice.value = "Импортировано: ${result.getInt("imported")}. Точки появятся на карте после синхронизации."
    repo.dao.deleteCache("import-commit")
    repo.dao.deleteCache("import-preview")
    preview.value = null
    app.schedule(session.owner)
}

// Commits the typed column mapping of a file whose columns could not be read; the server answers
// with the preview built from it, which replaces the current one.
suspend fun applyColumnMapping(app: FishingApplication, session: Session, id: String, latitude: String, longitude: String, name: String, delimiter: String, repo: JournalRepository, setPreview: (JSONObject) -> Unit, setSkip: (Boolean) -> Unit) {
    val mapping = JSONObject().put("latitude_column", latitude).put("longitude_column", longitude).put("name_column", name).put("delimiter", delimiter)
    savePreview(repo, setPreview, setSkip, JSONObject(app.api.request(session.owner, "imports/$id/mapping", mapping)))
}
