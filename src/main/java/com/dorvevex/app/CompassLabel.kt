/*
 * Shows a compass label in a row and adds a bullet mark whenever the shared compassEnabled state
 * is true.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CompassLabel(private val compassEnabled: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() =
        Text(if (compassEnabled.value) "Компас •" else "Компас")
}
