/*
 * Shows two decimal input fields bound to the weight and length string states, and each edit
 * writes the raw text straight back.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CatchScreenWeightAndLengthSection(
    private val weight: MutableState<String>,
    private val length: MutableState<String>,
) {
    @Composable
    fun ColumnScope.invoke() {
        Field(
            label = "Вес, кг",
            value = weight.value,
            onChange = { weight.value = it },
            decimal = true,
        )
        // Length is optional only by its label: it is wired exactly like weight, and neither value
        // is parsed or checked here.
        Field(
            label = "Длина рыбы, см (необязательно)",
            value = length.value,
            onChange = { length.value = it },
            decimal = true,
        )
    }
}
