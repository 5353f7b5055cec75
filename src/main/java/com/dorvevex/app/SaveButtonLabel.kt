/*
 * Both labels read the flag during composition, so changing it recomposes them and swaps the idle
 * text for the progress text.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SaveButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Сохраняем…" else "Сохранить улов")
}

class SaveButtonLabel(private val saving: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The class uses a different idle text from the function; the busy text is the same.
        Text(if (saving.value) "Сохраняем…" else "Сохранить точку")
    }
}
