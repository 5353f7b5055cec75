/*
 * Fills the notification actions menu with a refresh item and, only when their lists are
 * non-empty, items that pass every unread or read notification's id to onMark.
 */
package com.dorvevex.app

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
private fun ColumnScope.NotificationMenuContent(
    refresh: () -> Unit,
    unread: List<JSONObject>,
    onMark: (List<String>, Boolean) -> Unit,
    read: List<JSONObject>,
    actionsOpen: MutableState<Boolean>
) {
    // Each item closes the menu before running its action; unread ids go with false, read ids with
    // true, and a row without "id" makes getString throw.
    DropdownMenuItem(text = { Text("Обновить центр") }, onClick = { actionsOpen.value = false; refresh() })
    if (unread.isNotEmpty()) DropdownMenuItem(text = { Text("Отметить все прочитанным") }, onClick = { actionsOpen.value = false; onMark(unread.map { it.getString("id") }, false) })
    if (read.isNotEmpty()) DropdownMenuItem(text = { Text("Очистить прочитанное") }, onClick = { actionsOpen.value = false; onMark(read.map { it.getString("id") }, true) })
}
