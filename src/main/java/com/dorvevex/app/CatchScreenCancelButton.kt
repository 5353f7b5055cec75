/*
 * Renders a text button labelled "Отмена" that only calls the supplied onCancel callback when
 * tapped.
 */
package com.dorvevex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class CatchScreenCancelButton(
    private val onCancel: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = onCancel) {
            Text("Отмена")
        }
    }
}
