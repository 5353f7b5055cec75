/*
 * Shows the current notice as one small line that ends in an ellipsis when it is too long. Because
 * notice.value is read during composition, the label recomposes whenever the notice changes.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private class NoticeText(private val notice: MutableState<String>) {
    @Composable
    operator fun invoke() = Text(
        text = notice.value,
        modifier = Modifier.padding(8.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelSmall
    )
}
