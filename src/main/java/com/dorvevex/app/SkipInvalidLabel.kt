/*
 * Renders the skip-invalid-rows label, with a checked or unchecked box glyph following
 * effectiveSkip.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SkipInvalidLabel(effectiveSkip: Boolean) {
    Text(if (effectiveSkip) "☑ Пропустить ошибочные строки" else "☐ Пропустить ошибочные строки")
}
