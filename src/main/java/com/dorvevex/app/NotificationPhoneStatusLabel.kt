/*
 * Shows the phone notification setting as a fixed prefix plus one word chosen by whether enabled
 * holds true.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.NotificationPhoneStatusLabel(enabled: MutableState<Boolean>) = Text(
    "На телефоне · " + if (enabled.value) "Включены" else "Настроить"
)
