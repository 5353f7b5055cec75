/*
 * Loads the bundled third-party notices, checks each one against the SHA-256 id in its catalog,
 * and shows them in a full-screen dialog opened from a text button. While the dialog is open, a
 * LaunchedEffect keyed on attempt reads the list on the IO dispatcher, and
 * ThirdPartyLicensesContent gets the state holders it writes back into. To save a source,
 * pendingSourceId has to be set before the document-creation launcher starts. The launcher's
 * callback then clears it and calls saveLicenseDocument, which checks the whole catalog again
 * through saveLicenseSource before writing any bytes.
 */
package com.dorvevex.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

// Reads the bundled catalog and checks every notice against its SHA-256 id before use.
internal fun loadLicenseDocuments(read: (String) -> ByteArray): List<LicenseDocument> {
    // A missing key or malformed JSON throws here or at a later get call, so one bad entry fails
    // the whole load instead of being skipped.
    val catalog = JSONObject(String(read("third-party-notices/catalog.json"), Charsets.UTF_8))
    require(catalog.getInt("format") == 1)
    val entries = catalog.getJSONArray("documents")
    // An empty catalog is rejected, as is one with more than 200 entries.
    require(entries.length() in 1..200)
    val ids = mutableSetOf<String>()
    return (0 until entries.length()).map { index ->
        val entry = entries.getJSONObject(index)
        val id = entry.getString("id")
        // ids.add returns false for an id it already holds, so a duplicate entry fails this check.
        require(id.matches(Regex("[0-9a-f]{64}")) && ids.add(id))
        // Both the file name and the sha256 field must be derived from the id, so an entry can't
        // point at a different asset.
        require(entry.getString("file") == "$id.txt" && entry.getString("sha256") == id)
        val bytes = read("third-party-notices/$id.txt")
        // The notice must be 1 to 524288 bytes long.
        require(bytes.size in 1..512 * 1024)
        // Each digest byte becomes two lowercase hex digits, so byte 0x0a gives "0a", and the 32
        // bytes give 64 characters that are compared with the id.
        require(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } == id)
        val title = entry.getString("title")
        require(title.isNotBlank())
        val kind = entry.optString("kind", "notice")
        require(kind in setOf("notice", "source"))
        val downloadName = if (kind == "source") entry.getString("downloadName") else null
        // The name must start with a letter or digit and end in ".dat".
        if (downloadName != null) require(downloadName.matches(Regex("[A-Za-z0-9][A-Za-z0-9_.-]*[.]dat")) && ".." !in downloadName)
        // The raw bytes are kept for saving and the decoded text is kept for display.
        LicenseDocument(id, title, String(bytes, Charsets.UTF_8), bytes, downloadName)
    }
}

internal fun saveLicenseSource(
    id: String,
    read: (String) -> ByteArray,
    output: () -> OutputStream?
) {
    // This reloads and re-hashes the catalog, so only freshly checked bytes get written. An
    // unknown id makes single throw.
    val document = loadLicenseDocuments(read).single { it.id == id }
    // Only entries of kind "source" have a downloadName, so notices can't be saved.
    require(document.downloadName != null)
    // A null stream becomes an IOException, which saveLicenseDocument reports as a failure.
    val destination = output() ?: throw IOException("Destination unavailable")
    destination.use { it.write(document.bytes) }
}

internal fun readLicenseDocuments(context: Context): List<LicenseDocument> =
    loadLicenseDocuments { path -> context.assets.open(path).use { it.readBytes() } }

// Saves a source through saveLicenseSource, which checks the hashes again before writing.
internal suspend fun saveLicenseDocument(
    id: String?,
    setSaving: (Boolean) -> Unit,
    context: Context,
    target: Uri,
    onNotice: (String) -> Unit,
) {
    // The saving flag is set before the work starts, and the finally block clears it on success,
    // failure or cancellation.
    setSaving(true)
    try {
        withContext(Dispatchers.IO) {
            // The "wt" mode truncates the file, so replacing a longer file leaves no old bytes.
            saveLicenseSource(requireNotNull(id), { path -> context.assets.open(path).use { it.readBytes() } }) {
                context.contentResolver.openOutputStream(target, "wt")
            }
        }
        // A null id makes requireNotNull throw, and that ends up in the failure notice below.
        onNotice("Файл сохранён.")
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still cancels and no failure notice is shown.
        if (error is CancellationException) throw error
        onNotice("Не удалось сохранить файл. Попробуйте снова.")
    } finally {
        setSaving(false)
    }
}

@Composable
private fun RowScope.ThirdPartyLicensesLabel() = Text("Лицензии компонентов")

@Composable
fun ThirdPartyLicenses() {
    // The content below writes these states itself, so each is kept as a state and read here
    // through a delegate.
    val openState = rememberSaveable { mutableStateOf(false) }
    var open by openState
    val selectedState = rememberSaveable { mutableStateOf<String?>(null) }
    var selected by selectedState
    // The effect below is keyed on this counter, so raising it reruns the load.
    val attemptState = remember { mutableIntStateOf(0) }
    val attempt by attemptState
    // This is not saveable, so the list is loaded again after recreation.
    val documentsState = remember { mutableStateOf<List<LicenseDocument>?>(null) }
    var documents by documentsState
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState
    // This is saveable, so the chosen source survives recreation while the file picker is open.
    val pendingSourceIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingSourceId by pendingSourceIdState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val exportNoticeState = remember { mutableStateOf("") }
    var exportNotice by exportNoticeState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saveSource = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { target ->
        val sourceId = pendingSourceId
        // The id is cleared before saving, so a later picker result can't reuse it.
        pendingSourceId = null
        // A null target means the user closed the picker without choosing a file.
        if (target == null) exportNotice = "Сохранение отменено."
        else scope.launch { saveLicenseDocument(sourceId, { saving = it }, context, target) { exportNotice = it } }
    }
    // Clearing the selection makes the dialog open on the list.
    TextButton(onClick = { selected = null; open = true }) { ThirdPartyLicensesLabel() }
    // When closed, the effect and dialog leave composition, which cancels any load still running.
    if (!open) return
    LaunchedEffect(attempt) {
        failed = false
        try {
            documents = withContext(Dispatchers.IO) { readLicenseDocuments(context) }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            documents = null
            failed = true
        }
    }
    // The first dismiss goes back from an open document to the list, and the next one closes the
    // dialog.
    Dialog(onDismissRequest = { if (selected != null) selected = null else open = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            ThirdPartyLicensesContent(selectedState, openState, failedState, attemptState, documentsState, pendingSourceIdState, saveSource, savingState, exportNoticeState)()
        }
    }
}
