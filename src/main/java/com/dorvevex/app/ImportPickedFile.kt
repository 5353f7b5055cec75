/*
 * Reads a picked file off the main thread, keeps a local copy, uploads it, then fetches and stores
 * the server's preview. The id returned by the upload selects which preview is requested.
 */
package com.dorvevex.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun previewPickedFile(repo: JournalRepository, app: FishingApplication, session: Session, context: Context, uri: Uri, setPreview: (JSONObject) -> Unit, setSkip: (Boolean) -> Unit, setNotice: (String) -> Unit) {
    val bytes = withContext(Dispatchers.IO) { readPickedBytes(context, uri) }
    // The same random key goes into the cached entry and the upload_key query parameter, linking
    // the local copy to this upload.
    val key = UUID.randomUUID().toString()
    // The picked file stays cached until its preview has been stored
    repo.dao.put(CacheEntry("import-upload", JSONObject().put("key", key).put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP)).toString()))
    val uploaded = JSONObject(app.api.upload(session.owner, "imports?device_id=${session.device}&upload_key=$key&filename=points", bytes))
    val preview = JSONObject(app.api.request(session.owner, "imports/${uploaded.getString("id")}/preview"))
    savePreview(repo, setPreview, setSkip, preview)
    repo.dao.deleteCache("import-upload")
    // The notice tells the user to check the points, which are imported only after confirmation.
    setNotice("Проверьте точки. Они будут импортированы только после подтверждения.")
}
