/*
 * Labels a notification row's action by whether isNotificationRead reports it read, offering
 * deletion for read rows.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
private fun RowScope.NotificationActionLabel(row: JSONObject) = Text(if (isNotificationRead(row)) "Удалить" else "Прочитано")
