package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class JournalFilterButtonContent(
    private val filtersOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading filtersOpen.value here makes this label recompose whenever the flag flips.
        Text(if (filtersOpen.value) "Скрыть фильтры" else "Фильтры и порядок")
    }
}
