/*
 * Button label for a ranked place, which turns the zero-based index into a one-based number, so
 * index 0 reads "№1".
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.OpenPlaceOnMapLabel(index: Int) = Text("Открыть место №${index + 1} на карте")
