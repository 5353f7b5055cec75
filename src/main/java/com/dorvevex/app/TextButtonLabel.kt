/*
 * Two overloads of a text button label: one takes a title, and the other shows only the first part
 * of a pair.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TextButtonLabel(title: String) = Text(title)

@Composable
fun RowScope.TextButtonLabel(item: Pair<String, Long>) {
    // The Long in the pair is ignored here.
    Text(item.first)
}
