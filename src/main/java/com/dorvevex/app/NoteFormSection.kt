/*
 * Shows a free-form note field that spans the full width and is bound two-way to a caller-owned
 * MutableState, so each edit replaces note.value.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.NoteFormSection(note: MutableState<String>) {
    // minLines = 3 keeps the field at least three lines tall, even when empty.
    OutlinedTextField(
        value = note.value,
        onValueChange = { note.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Заметка") },
        minLines = 3,
        colors = fieldColors(),
    )
}
