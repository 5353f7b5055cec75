/*
 * Shows the journal's search box as a lazy-list item, bound both ways to a text state that the
 * caller owns and shares.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class JournalSearchItem(
    private val search: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each keystroke is written into search, and reading search.value redraws the field with
        // the new text.
        OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth(), label = { Text("Поиск по уловам") }, singleLine = true, shape = MaterialTheme.shapes.small, colors = fieldColors())
    }
}
