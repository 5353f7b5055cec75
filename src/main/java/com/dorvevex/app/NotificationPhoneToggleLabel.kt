/*
 * Labels the phone toggle with the action opposite to enabled's current value, updating when that
 * state changes.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.NotificationPhoneToggleLabel(enabled: MutableState<Boolean>) = Text(
    if (enabled.value) "Отключить на телефоне" else "Включить на телефоне"
)
