/*
 * Shows the shared name only when it starts with the "Лунка: " prefix. Any other value, including
 * one that is still unset, shows the "Выбрать лунку" prompt instead.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CatchScreenSonarPointLabel(
    private val sonarPointName: MutableState<String>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (sonarPointName.value.startsWith("Лунка: "))
                sonarPointName.value
            else
                "Выбрать лунку",
        )
    }
}
