/*
 * Lets the signed-in owner save the visible map area for offline use and manage the saved areas. A
 * download reads the chosen bounds from the journal cache and asks the server to create a job. It
 * stores the job JSON under a "water-offline:" key with status paused, then queues one unique
 * WorkManager job per owner and id. A ready entry is checked file by file against stored SHA-256
 * hashes before its style path becomes the active map. Files live in a per-owner directory, and
 * deletion waits for that work to cancel before removing them.
 */
package com.dorvevex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Caps the zoom range of vector and raster sources so the map never asks for tiles beyond maxZoom.
fun waterOfflineDisplayStyle(raw: String, maxZoom: Int = 12): String { val style = JSONObject(raw); val sources = style.getJSONObject("sources"); val names = sources.keys(); while (names.hasNext()) { val source = sources.getJSONObject(names.next()); if (source.optString("type") in setOf("vector", "raster")) { val clamped = min(source.optInt("maxzoom", 22), maxZoom); source.put("maxzoom", clamped).put("minzoom", min(source.optInt("minzoom", 0), clamped)) } }; return style.toString() }
/**
 * UUID.fromString throws unless owner parses as a UUID, so only such a string can become part of
 * the directory name.
 */
fun waterOfflineRoot(context: Context, owner: String): File { UUID.fromString(owner); return File(context.filesDir, "water-offline-$owner") }
// Maps a tile URL to its file under root; other hosts and paths leaving root are rejected.
internal fun localResource(root: File, url: String): File { val uri = URI(url); require(uri.scheme == "https" && uri.host == "tiles.openfreemap.org"); val file = File(root, uri.path.removePrefix("/")).canonicalFile; require(file.path.startsWith(root.canonicalPath + File.separator)); return file }
/**
 * Reads the file in 64 KiB chunks into SHA-256 and returns the 32-byte digest as 64 lowercase hex
 * characters. The mask with 255 keeps negative bytes at two digits, so byte -1 becomes "ff" rather
 * than a sign-extended value.
 */
internal fun mapChecksum(file: File): String { val digest = MessageDigest.getInstance("SHA-256"); file.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val size = input.read(buffer); if (size < 0) break; digest.update(buffer, 0, size) } }; return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) } }
/**
 * KEEP leaves existing work with the same name untouched, so a repeated tap does not restart a
 * queued or running download. The "water-map-owner-id" name is reused by the cancel and delete
 * actions, and the work runs only with a connected network.
 */
private fun queueWaterMap(app: FishingApplication, owner: String, id: String) { val data = workDataOf("owner" to owner, "id" to id); WorkManager.getInstance(app).enqueueUniqueWork("water-map-$owner-$id", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<WaterOfflineWorker>().setInputData(data).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).addTag("account-$owner").build()) }

@Composable
fun WaterOfflineSection(app: FishingApplication, session: Session, repo: JournalRepository, onMap: () -> Unit) {
    // entries starts empty until the journal flow emits. pendingRemove holds the cache key
    // awaiting confirmation, and null keeps the dialog hidden.
    val scope = rememberCoroutineScope(); val entries by repo.db.journal().observeWaterLibrary().collectAsStateWithLifecycle(initialValue = emptyList()); var name by remember { mutableStateOf("") }; var notice by remember { mutableStateOf("") }; var busy by remember { mutableStateOf(false) }; var pendingRemove by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Сохраняется видимая область карты. До 3000 тайлов и 50 МБ. Точки и уловы хранятся отдельно.")
        // Input longer than 120 characters is cut to its first 120.
        OutlinedTextField(name, { name = it.take(120) }, label = { Text("Название омута") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = onMap) { Text("Открыть карту") }
        // Fails early when no bounds are cached and requires more than 60 MiB free (62,914,560
        // bytes). It then posts the bbox with max zoom 12. The server id is copied to job_id,
        // while a fresh local UUID keys the entry and the work name. Any exception, including a
        // failed require, shows one generic notice, and finally always clears busy.
        Button(enabled = !busy, onClick = { busy = true; scope.launch { try { val bounds = repo.db.journal().cache("water-map-bounds") ?: error("Выберите область"); val root = waterOfflineRoot(app, session.owner); root.mkdirs(); require(root.usableSpace > 60 * 1024 * 1024); val job = JSONObject(app.api.request(session.owner, "navigation/offline/jobs", JSONObject().put("bbox", JSONArray(bounds)).put("max_zoom", 12))); val id = UUID.randomUUID().toString(); job.put("job_id", job.getString("id")); job.put("name", name.ifBlank { "Мой участок" }).put("status", "paused").put("done", 0).put("bytes", 0); repo.db.journal().put(CacheEntry("water-offline:$id", job.toString())); queueWaterMap(app, session.owner, id); notice = "Загрузка запланирована" } catch (e: Exception) { notice = "Не удалось подготовить участок. Уменьшите область и проверьте сеть/память." } finally { busy = false } } }) { Text("Скачать текущую область") }
        if (notice.isNotEmpty()) Text(notice)
        // Only keys with the "water-offline:" prefix become cards. The text after the prefix is
        // the local id.
        entries.filter { it.key.startsWith("water-offline:") }.forEach { entry ->
            val item = JSONObject(entry.value); val id = entry.key.removePrefix("water-offline:")
            VodoCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) {
                Text(item.optString("name"), style = MaterialTheme.typography.titleMedium)
                // An unknown or missing status shows "Проверка". getJSONArray throws if the entry
                // has no resources array.
                val status = mapOf("paused" to "На паузе", "downloading" to "Загрузка", "ready" to "Готово на устройстве", "error" to "Загрузка прервана")[item.optString("status")] ?: "Проверка"; Text("$status · ${item.optInt("done")} / ${item.getJSONArray("resources").length()} ресурсов")
                // Before use, it checks on the IO dispatcher that the style file exists. Each
                // resource must also resolve under root/id, exist, and match its stored hash. A
                // missing checksums object makes every comparison false. A failure marks the entry
                // as error, while success stores the style path as water-offline-active and then
                // calls onMap.
                if (item.optString("status") == "ready") TextButton(onClick = { scope.launch { val localStyle = item.optString("style_path"); val ok = withContext(Dispatchers.IO) { val resources = item.getJSONArray("resources"); val hashes = item.optJSONObject("checksums"); val root = File(waterOfflineRoot(app, session.owner), id); val style = File(localStyle); style.exists() && (0 until resources.length()).all { i -> val url = resources.getString(i); val file = localResource(root, url); file.exists() && hashes?.optString(url) == mapChecksum(file) } }; if (!ok) { notice = "Карта неполная — повторите загрузку"; repo.db.journal().put(CacheEntry(entry.key, item.put("status", "error").toString())) } else { repo.db.journal().put(CacheEntry("water-offline-active", localStyle)); onMap() } } }) { Text("Использовать") } else TextButton(onClick = { queueWaterMap(app, session.owner, id) }) { Text("Продолжить загрузку") }
                // Cancels only the work. The stored entry keeps its current status.
                TextButton(onClick = { WorkManager.getInstance(app).cancelUniqueWork("water-map-${session.owner}-$id") }) { Text("Отменить") }
                TextButton(onClick = { pendingRemove = entry.key }) { Text("Удалить данные карты") }
            } }
        }
        // Deletion is refused while an active water record exists. The code blocks on the cancel
        // result before deleting, so the worker is stopped first. The target must be a direct
        // child of the owner directory. It then removes this entry and the water-offline-active
        // key, whichever area that key pointed to.
        if (pendingRemove != null) { AlertDialog(onDismissRequest = { pendingRemove = null }, title = { Text("Удалить карту?") }, text = { Text("Будут удалены все загруженные тайлы и шрифты участка. Точки и уловы сохранятся.") }, confirmButton = { TextButton(onClick = { scope.launch { if (repo.db.water().active() != null) { notice = "Сначала завершите выход"; pendingRemove = null; return@launch }; val key = pendingRemove ?: return@launch; val id = key.removePrefix("water-offline:"); val workManager = WorkManager.getInstance(app); UUID.fromString(id); withContext(Dispatchers.IO) { workManager.cancelUniqueWork("water-map-${session.owner}-$id").result.get(); val base = waterOfflineRoot(app, session.owner).canonicalFile; val target = File(base, id).canonicalFile; require(target.parentFile == base); target.deleteRecursively() }; repo.db.journal().deleteCache(key); repo.db.journal().deleteCache("water-offline-active"); pendingRemove = null } }) { Text("Удалить", color = Red) } }, dismissButton = { TextButton(onClick = { pendingRemove = null }) { Text("Отмена") } }) }
    }
}
