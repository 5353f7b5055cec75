/*
 * Keeps a per-owner notification inbox as one cached JSON array, merges server rows with local
 * read and delete marks the server has not confirmed, and shows the inbox in a dialog.
 * markNotifications records marks locally; syncNotifications pushes pending marks, pages through
 * the server list, retires old release notes and posts phone notifications for unseen unread rows.
 * Both take the same per-owner mutex, so only one of them rewrites the cached array at a time.
 * Phone notifications are identified by the tag "message-" plus owner and the row id's hash code,
 * which every cancel call reuses.
 */
package com.dorvevex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.room.withTransaction
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * markNotifications, syncNotifications and the dialog's raw text all use this single cache entry,
 * and every write replaces the whole array.
 */
private const val inboxKey = "notification-inbox"

// One lock per owner so that marking and syncing never interleave on the cached inbox.
private val notificationLocks = ConcurrentHashMap<String, Mutex>()

/**
 * Matches on the tag alone, so every notification posted for this owner is cancelled, whatever its
 * id.
 */
internal fun clearPhoneNotifications(context: Context, owner: String) {
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.activeNotifications
        .filter { it.tag == "message-$owner" }
        .forEach { manager.cancel(it.tag, it.id) }
}

/**
 * A null cache becomes an empty list; malformed JSON or any non-object element, such as "[1]",
 * makes the whole result empty instead of throwing.
 */
internal fun notificationRows(raw: String?): List<JSONObject> = runCatching {
    val array = JSONArray(raw ?: "[]")
    List(array.length()) { array.getJSONObject(it) }
}.getOrDefault(emptyList())

/**
 * A missing key also counts as null here, so a row without read_at is unread.
 */
internal fun isNotificationRead(row: JSONObject): Boolean = !row.isNull("read_at")
internal fun isNotificationDeleted(row: JSONObject): Boolean = !row.isNull("deleted_at")

// An automatic release note is obsolete once the app was updated after it was created.
internal fun releaseAlreadyInstalled(row: JSONObject, installedAt: Long): Boolean {
    // A missing created_at gives an empty string, so parsing fails, createdAt is null and the row
    // is never treated as installed.
    val createdAt = runCatching { Instant.parse(row.optString("created_at")).toEpochMilli() }.getOrNull()
    // Example: created_at at 10:00 and installedAt at 11:00 gives true, but only when
    // automatic_release is set.
    return row.optBoolean("automatic_release") && createdAt != null && createdAt <= installedAt
}

// Keeps local changes that the server has not confirmed yet.
internal fun mergeNotification(local: JSONObject?, remote: JSONObject): JSONObject =
    JSONObject(remote.toString()).apply {
        if (local != null) {
            if (local.optBoolean("pending_read") && !isNotificationRead(remote)) {
                put("read_at", local.opt("read_at")); put("pending_read", true)
            }
            if (local.optBoolean("pending_delete") && !isNotificationDeleted(remote)) {
                put("deleted_at", local.opt("deleted_at")); put("pending_delete", true)
            }
            if (local.optBoolean("shown")) put("shown", true)
        }
    }

internal suspend fun markNotifications(
    repo: JournalRepository,
    owner: String,
    ids: List<String>,
    deleted: Boolean,
) {
    // getOrPut on a concurrent map hands every caller for this owner the same mutex that
    // syncNotifications uses.
    val lock = notificationLocks.getOrPut(owner) { Mutex() }
    lock.withLock {
        // The transaction covers the whole read, modify and write of the cache row.
        repo.db.withTransaction {
            val current = notificationRows(repo.dao.cache(inboxKey))
            // With deleted set, only rows that are already read are hidden, and unread ids are
            // skipped. pending_read is set even on read rows, so the sync step later sends
            // read=true for them.
            current.filter { it.optString("id") in ids && (!deleted || isNotificationRead(it)) }.forEach { row ->
                if (!isNotificationRead(row)) row.put("read_at", Instant.now().toString())
                row.put("pending_read", true)
                if (deleted) row.put("deleted_at", Instant.now().toString()).put("pending_delete", true)
            }
            // Rows not named in ids are written back unchanged.
            repo.dao.put(CacheEntry(inboxKey, JSONArray(current).toString()))
        }
    }
}

internal suspend fun FishingApplication.syncNotifications(owner: String) {
    val lock = notificationLocks.getOrPut(owner) { Mutex() }
    lock.withLock {
        val repository = repository(owner)
        // Rows are keyed by id; a cached row without id makes getString throw, and for duplicate
        // ids the last one wins.
        val notifications = notificationRows(repository.dao.cache(inboxKey)).associateBy { it.getString("id") }.toMutableMap()
        suspend fun persist() = repository.dao.put(CacheEntry(inboxKey, JSONArray(notifications.values.toList()).toString()))
        // Iterates over a snapshot because the map is updated inside the loop. Each confirmed row
        // is persisted at once; if api.update throws, the lock is released and the remaining rows
        // stay pending for the next sync.
        notifications.toMap().filterValues { it.optBoolean("pending_read") || it.optBoolean("pending_delete") }.forEach { (id, local) ->
            val body = JSONObject().put("read", true).put("deleted", local.optBoolean("pending_delete"))
            notifications[id] = mergeNotification(local, JSONObject(api.update(owner, "notifications/$id", body)))
            persist()
        }
        var cursor: String? = null
        do {
            // The first request has no cursor; later cursors are URL-encoded into the query.
            val query = cursor?.let { "?cursor=${java.net.URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            val result = JSONObject(api.request(owner, "notifications$query"))
            val items = result.getJSONArray("items")
            for (index in 0 until items.length()) {
                val remote = items.getJSONObject(index)
                val id = remote.getString("id")
                notifications[id] = mergeNotification(notifications[id], remote)
                // Uses the same tag and hash as posting, so a message read or hidden elsewhere
                // disappears from the phone.
                if (isNotificationRead(remote) || isNotificationDeleted(remote)) {
                    getSystemService(NotificationManager::class.java)
                        .cancel("message-$owner", id.hashCode())
                }
            }
            // Each page is saved before the next request, so an error on a later page keeps
            // earlier pages.
            persist()
            if (result.getBoolean("has_more")) {
                // Rejects a repeated or empty cursor, which would otherwise loop forever; the
                // thrown exception ends the sync after the pages already saved.
                val next = result.getString("cursor"); check(next != cursor && next.isNotEmpty()); cursor = next
            } else cursor = null
        } while (cursor != null)
        val installedAt = packageManager.getPackageInfo(packageName, 0).lastUpdateTime
        // These local marks carry pending flags but are pushed only on the next sync, because the
        // push step has already run.
        notifications.values.forEach { row ->
            if (releaseAlreadyInstalled(row, installedAt) && !isNotificationDeleted(row)) {
                row.put("read_at", Instant.now().toString()).put("pending_read", true)
                    .put("deleted_at", Instant.now().toString()).put("pending_delete", true)
                getSystemService(NotificationManager::class.java).cancel("message-$owner", row.optString("id").hashCode())
            }
        }
        // This is the same per-owner switch the dialog writes, and it defaults to off.
        val enabled = getSharedPreferences("notification-settings", Context.MODE_PRIVATE).getBoolean(owner, false)
        val manager = NotificationManagerCompat.from(this)
        // Posts only when the user switch, the system-wide setting and, on API 33 and above, the
        // runtime permission all allow it.
        if (enabled && manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("messages", "Сообщения Код Водоёма", NotificationManager.IMPORTANCE_DEFAULT),
            )
            // filterValues builds a new map over the same row objects, so putting shown on a row
            // also updates notifications.
            for ((id, row) in notifications.filterValues { !isNotificationRead(it) && !isNotificationDeleted(it) && !it.optBoolean("shown") }) {
                // Stop posting once another account is signed in.
                if (sessions.read()?.owner != owner) break
                val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("open_notifications", true)
                // The request code is fixed, so all posted notifications share one PendingIntent
                // that opens the inbox.
                val pending = PendingIntent.getActivity(this, 71, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val notification = NotificationCompat.Builder(this, "messages").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Новое сообщение").setContentText("Откройте уведомления, чтобы прочитать.").setContentIntent(pending).setAutoCancel(true).build()
                // shown is set right after notify, so the next sync does not post the row again.
                manager.notify("message-$owner", id.hashCode(), notification); row.put("shown", true)
            }
        }
        // Saves the retired release notes and the shown flags; rows skipped after an account
        // switch stay unshown and are retried later.
        persist()
    }
}

@Composable
internal fun NotificationCenter(
    app: FishingApplication,
    owner: String,
    raw: String?,
    error: String,
    onMark: (List<String>, Boolean) -> Unit,
    refresh: () -> Unit,
    close: () -> Unit,
) {
    val prefs = remember { app.getSharedPreferences("notification-settings", Context.MODE_PRIVATE) }
    // Keyed by owner, so the switch is read again when the account changes.
    var enabled by remember(owner) { mutableStateOf(prefs.getBoolean(owner, false)) }
    var actionsOpen by remember { mutableStateOf(false) }
    var phoneOpen by remember { mutableStateOf(false) }
    // Stores the permission result as the switch, and on grant runs refresh so a sync can post at
    // once.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        enabled = it
        prefs.edit().putBoolean(owner, it).apply()
        if (it) refresh()
    }
    // Deleted rows are hidden. The sort compares created_at as strings, which is chronological
    // when all values share one ISO-8601 format.
    val rows = notificationRows(raw).filterNot { isNotificationDeleted(it) }.sortedByDescending { it.optString("created_at") }
    val unread = rows.filterNot { isNotificationRead(it) }
    val read = rows.filter { isNotificationRead(it) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Закрыть") } },
        title = { Text("Уведомления") },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (error.isNotEmpty()) Text(error)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(if (unread.isEmpty()) "Все прочитано" else "Новых: ${unread.size}", style = MaterialTheme.typography.labelMedium)
                    Box {
                        TextButton(onClick = { actionsOpen = true }) { Text("Действия") }
                        DropdownMenu(expanded = actionsOpen, onDismissRequest = { actionsOpen = false }) {
                            DropdownMenuItem(text = { Text("Обновить") }, onClick = { actionsOpen = false; refresh() })
                            // Sends deleted=false, so markNotifications only sets read_at on these
                            // rows.
                            DropdownMenuItem(text = { Text("Прочитать все") }, enabled = unread.isNotEmpty(), onClick = { actionsOpen = false; onMark(unread.map { it.getString("id") }, false) })
                            // Sends only read rows with deleted=true, matching markNotifications,
                            // which skips unread rows when deleting.
                            DropdownMenuItem(text = { Text("Скрыть прочитанные") }, enabled = read.isNotEmpty(), onClick = { actionsOpen = false; onMark(read.map { it.getString("id") }, true) })
                        }
                    }
                }
                if (rows.isEmpty()) Text("Сообщений пока нет")
                rows.forEach { row ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        val unreadMark = if (isNotificationRead(row)) "" else "• "
                        Text(unreadMark + row.getString("title"), style = MaterialTheme.typography.titleSmall)
                        Text(row.getString("body"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(localTime(row.optString("created_at")), Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                            // An unread row is marked read; a read row is hidden.
                            TextButton(onClick = { onMark(listOf(row.getString("id")), isNotificationRead(row)) }) { Text(if (isNotificationRead(row)) "Скрыть" else "Прочитано") }
                        }
                    }
                    HorizontalDivider()
                }
                TextButton(onClick = { phoneOpen = !phoneOpen }, Modifier.fillMaxWidth()) { Text("Уведомления на телефоне: ${if (enabled) "включены" else "отключены"}") }
                if (phoneOpen) {
                    Text("Android проверяет новые сообщения в фоне. Система может задержать проверку, особенно при экономии батареи.")
                    // Turning the switch off only clears the preference. Turning it on asks for
                    // the permission when it is missing, and the permission callback then finishes
                    // the change; otherwise the switch is turned on and refresh runs.
                    OutlinedButton(onClick = {
                        if (enabled) {
                            enabled = false; prefs.edit().putBoolean(owner, false).apply()
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            enabled = true; prefs.edit().putBoolean(owner, true).apply(); refresh()
                        }
                    }) { Text(if (enabled) "Отключить на телефоне" else "Включить на телефоне") }
                }
            }
        },
    )
}
