/*
 * Renders the waypoint exchange screen, which exports device points to a GPX file and imports
 * GPX/CSV/KML files in stages: preview, optional column mapping, upload and cancel. Every action
 * goes through runImport, which sets busy before its coroutine starts and clears it when the
 * coroutine ends, so the buttons gated on busy stay disabled while one action runs. Preview state
 * is kept in Compose and also in the DAO cache under "import-preview", which lets the screen
 * restore it after recreation. Separate "import-upload" and "import-commit" cache entries lock the
 * buttons that would start or change an import until those entries are removed.
 */
package com.dorvevex.app

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The app, session and repository are passed into each import helper and are not used directly by
 * the layout.
 */
@Composable
fun ImportScreen(app: FishingApplication, session: Session, repo: JournalRepository) {
    val entitlements by repo.dao.observeCache("entitlements").collectAsStateWithLifecycle(null)
    // Every import control requires paid, but export does not, which matches the subscription text
    // shown when paid is false.
    val paid = paidAccess(entitlements)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val points by repo.dao.observeWaypoints().collectAsStateWithLifecycle(emptyList())
    // exportData holds the GPX text between the export step and the file-creation callback,
    // because the launcher can only pass back a Uri.
    // notice, preview and skip are also held as states, which exportGpx and commitImport write.
    val noticeState = remember { mutableStateOf("") }; var notice by noticeState; var exportData by remember { mutableStateOf<String?>(null) }
    val previewState = remember { mutableStateOf<JSONObject?>(null) }; var preview by previewState; val skipState = remember { mutableStateOf(false) }; var skip by skipState
    var busy by remember { mutableStateOf(false) }; var latitude by remember { mutableStateOf("") }
    var longitude by remember { mutableStateOf("") }; var name by remember { mutableStateOf("") }; var delimiter by remember { mutableStateOf(",") }
    // Each of these observed cache entries is non-null while its step is still pending. The
    // buttons below treat that as a lock.
    val pendingUpload by repo.dao.observeCache("import-upload").collectAsStateWithLifecycle(null)
    val pendingCommit by repo.dao.observeCache("import-commit").collectAsStateWithLifecycle(null)
    // The callback takes exportData and clears it before writing. A cancelled picker (null uri)
    // therefore drops the text, and it cannot be reused by a later export.
    val exportPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        val data = exportData; exportData = null; if (uri != null && data != null) scope.launch { exportGpx(context, uri, data, noticeState) }
    }
    // Runs once when the screen enters composition. It restores the last preview that savePreview
    // cached, so a half-finished import is still shown.
    LaunchedEffect(Unit) { repo.dao.cache("import-preview")?.let { preview = JSONObject(it) } }
    // A null uri means the user dismissed the picker, and nothing runs in that case.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) runImport(scope, { busy = it }, { notice = it }) { previewPickedFile(repo, app, session, context, uri, { preview = it }, { skip = it }) { notice = it } } }
    Page {
        if (!paid) Text("Массовый импорт точек доступен по подписке. Сохранённые точки и собственный экспорт остаются доступны. Выберите тариф в профиле.")
        Text("Точки и эхолоты", style = MaterialTheme.typography.headlineLarge)
        Text("Garmin / Lowrance — обмен через GPX", style = MaterialTheme.typography.titleMedium)
        Text("Garmin: в передаче пользовательских данных выберите GPX и сохраните точки на карту памяти. Lowrance: экспорт пользовательских данных → GPX (GPS Exchange). Названия меню зависят от модели и прошивки.")
        Text("Импортируйте полученный файл здесь. Для обратного переноса экспортируйте GPX, скопируйте на карту памяти и импортируйте точки на приборе. Переносятся названия и координаты; тип сохраняется в названии. Фирменные значки, глубина, маршруты и треки не переносятся. ADM/USR пока не поддерживаются. Нужен прибор с поддержкой GPX.")
        OutlinedButton(onClick = { runImport(scope, { busy = it }, { notice = it }) { exportPoints(exportPicker, points) { exportData = it } } }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text(exportLabel(points)) }
        Text("Экспорт содержит все точки устройства, включая очередь. Для точек с других устройств сначала синхронизируйте.")
        Text("GPX / CSV / KML · до 1 MiB и 1000 строк. Только ваши данные; все точки останутся приватными. Нужна сеть.")
        // Picking a new file is blocked while an upload or commit is pending, so a new import
        // cannot start before that pending step is cleared.
        Button(onClick = { picker.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth(), enabled = paid && !busy && pendingUpload == null && pendingCommit == null) { Text(importLabel()) }
        OutlinedButton(onClick = { runImport(scope, { busy = it }, { notice = it }) { previewFile(repo, app, session, { notice = it }, { preview = it }, { skip = it }) } }, modifier = Modifier.fillMaxWidth(), enabled = paid && !busy) { Text(previewLabel()) }
        if (pendingUpload != null) TextButton(onClick = { runImport(scope, { busy = it }, { notice = it }) { cancelUpload(repo) { notice = it } } }, modifier = Modifier.fillMaxWidth(), enabled = paid && !busy) { Text(cancelUploadLabel()) }
        if (notice.isNotBlank()) Text(notice)
        preview?.let { value ->
            val importId = value.getString("import_id")
            Text("Готово: ${value.optInt("ready")} · ошибок: ${value.optInt("invalid")} · дубликатов: ${value.optInt("duplicates")}")
            // When the file's columns could not be read automatically, the user types the
            // latitude, longitude, optional name column and the CSV delimiter. These are passed to
            // applyColumnMapping.
            if (value.optBoolean("needs_mapping")) {
                val headers = value.optJSONArray("headers"); Text("Столбцы файла: ${headers?.join(", ")}")
                Field("Столбец широты", latitude, { latitude = it }); Field("Столбец долготы", longitude, { longitude = it }); Field("Столбец имени (необязательно)", name, { name = it }); Field("Разделитель CSV", delimiter, { delimiter = it })
                Button(onClick = { runImport(scope, { busy = it }, { notice = it }) { applyColumnMapping(app, session, importId, latitude, longitude, name, delimiter, repo, { preview = it }) { skip = it } } }, modifier = Modifier.fillMaxWidth(), enabled = paid && !busy && pendingCommit == null) { Text(columnMappingLabel()) }
            }
            val rows = value.optJSONArray("rows")
            // At most 30 rows are listed. For example, with 45 rows, rows 0 to 29 are shown and
            // the next line reports "30 of 45". A row with no point shows a dash for its name.
            if (rows != null) repeat(minOf(rows.length(), 30)) { val item = rows.getJSONObject(it); val point = item.optJSONObject("point"); Text("${item.optInt("row")}. ${point?.optString("name") ?: "—"} · ${item.optString("status")} ${item.optString("code", "")}") }
            if ((rows?.length() ?: 0) > 30) Text("Показаны первые 30 строк из ${rows!!.length()}.")
            // While a commit is pending, the label shows the skip_invalid value stored in that
            // commit's body instead of the local toggle. The toggle is disabled in that state, so
            // the two cannot disagree.
            val skipInvalid = pendingCommit?.let { JSONObject(it).getJSONObject("body").getBoolean("skip_invalid") } ?: skip
            TextButton(onClick = { skip = !skip }, enabled = paid && !busy && pendingCommit == null) { SkipInvalidLabel(skipInvalid) }
            // Upload is enabled when a pending commit can be resumed. Otherwise it needs a preview
            // that needs no mapping, has a preview_token, and either has no invalid rows or has
            // skip set. With 3 invalid rows and skip false, the button stays disabled. skip is
            // passed as its state, so its value is read when the upload runs.
            Button(onClick = { runImport(scope, { busy = it }, { notice = it }) { commitImport(repo, importId, value, app, session, skipState, noticeState, previewState) } }, modifier = Modifier.fillMaxWidth(), enabled = paid && !busy && (pendingCommit != null || (!value.optBoolean("needs_mapping") && !value.isNull("preview_token") && (value.optInt("invalid") == 0 || skip)))) { CommitButtonLabel(pendingCommit) }
            // Cancel is locked during a pending commit, like the skip toggle, so the commit in
            // progress is not discarded.
            TextButton(onClick = { runImport(scope, { busy = it }, { notice = it }) { cancelImport(app, session, importId, repo, { preview = it }) { skip = it } } }, modifier = Modifier.fillMaxWidth(), enabled = paid && !busy && pendingCommit == null) { Text(cancelImportLabel()) }
        }
    }
}
// Marks the screen busy right away, then runs the block and reports any failure as a notice.
private fun runImport(scope: CoroutineScope, setBusy: (Boolean) -> Unit, setNotice: (String) -> Unit, block: suspend () -> Unit) { setBusy(true); scope.launch { try { block() } catch (error: CancellationException) { throw error } catch (error: Exception) { setNotice(errorText(error)) } finally { setBusy(false) } } }
/**
 * The preview is written to the cache before state is updated, so a restore after recreation sees
 * the same value. skip is reset to false, which means each new preview starts without skipping
 * invalid rows.
 */
internal suspend fun savePreview(repo: JournalRepository, setPreview: (JSONObject) -> Unit, setSkip: (Boolean) -> Unit, value: JSONObject) { repo.dao.put(CacheEntry("import-preview", value.toString())); setPreview(value); setSkip(false) }
// Builds a GPX of every device point and opens the file picker; its callback writes the text.
private fun exportPoints(launcher: ActivityResultLauncher<String>, points: List<CacheEntry>, setData: (String) -> Unit) {
    setData(buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?><gpx version="1.1" creator="VodoCode" xmlns="http://www.topografix.com/GPX/1/1">""")
        points.map { JSONObject(it.value) }.forEach { p ->
            val name = p.optString("name").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            append("""<wpt lat="${p.getDouble("latitude")}" lon="${p.getDouble("longitude")}"><name>$name</name></wpt>""")
        }
        append("</gpx>")
    })
    launcher.launch("vodocode-points-${LocalDate.now()}.gpx")
}
/**
 * Sends the cached file again under its own upload_key, so a retry does not start a second import.
 * With no file waiting, the current preview is fetched again, which gives a changed preview a new
 * token.
 */
private suspend fun previewFile(repo: JournalRepository, app: FishingApplication, session: Session, setNotice: (String) -> Unit, setPreview: (JSONObject) -> Unit, setSkip: (Boolean) -> Unit) {
    val upload = repo.dao.cache("import-upload")?.let(::JSONObject)
    val id = if (upload != null) JSONObject(app.api.upload(session.owner, "imports?device_id=${session.device}&upload_key=${upload.getString("key")}&filename=points", Base64.decode(upload.getString("bytes"), Base64.NO_WRAP))).getString("id")
    else repo.dao.cache("import-preview")?.let { JSONObject(it).getString("import_id") } ?: return setNotice("Сначала выберите файл.")
    savePreview(repo, setPreview, setSkip, JSONObject(app.api.request(session.owner, "imports/$id/preview")))
    repo.dao.deleteCache("import-upload")
    setNotice("Проверьте точки. Они будут импортированы только после подтверждения.")
}
// Drops the file kept for a retry; nothing was imported from it yet.
private suspend fun cancelUpload(repo: JournalRepository, setNotice: (String) -> Unit) { repo.dao.deleteCache("import-upload"); setNotice("Загрузка отменена.") }
// Discards the import on the server, then its preview here. An import the server no longer has is
// treated as discarded.
private suspend fun cancelImport(app: FishingApplication, session: Session, id: String, repo: JournalRepository, setPreview: (JSONObject?) -> Unit, setSkip: (Boolean) -> Unit) {
    try { app.api.deleteResource(session.owner, "imports/$id") } catch (error: ApiFailure) { if (error.status != 404) throw error }
    repo.dao.deleteCache("import-preview"); setPreview(null); setSkip(false)
}
private fun exportLabel(points: List<CacheEntry>) = "Экспорт GPX · точек: ${points.size}"
private fun importLabel() = "Выбрать файл GPX / CSV / KML"
private fun previewLabel() = "Обновить предпросмотр"
private fun cancelUploadLabel() = "Отменить загрузку файла"
private fun columnMappingLabel() = "Применить столбцы"
private fun cancelImportLabel() = "Отменить импорт"
