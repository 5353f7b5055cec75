package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.SaveButtonLabel(busy: MutableState<Boolean>) {
    // The label switches while busy, which saveCatch clears on every exit.
    Text(if (busy.value) "Сохраняем…" else "Сохранить улов")
}
