/*
 * Draws the body of one point-type card as a centred column. The column holds the art for the
 * given index, the type's label, and its description in a smaller style. The invoke operator lets
 * an instance be called like a composable inside a column slot.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A card body in a column slot; the passed ColumnScope is never read.
 */
class PointCardContent(private val index: Int, private val type: PointType) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The minimum height gives cards a common floor of 104 dp, so a short description does not
        // make one card shorter than its neighbours.
        Column(
            modifier = Modifier.fillMaxWidth().padding(8.dp).heightIn(min = 104.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The art is picked by the index, separately from the label and description, which
            // come from the type.
            PointArt(index, modifier = Modifier.size(44.dp))
            Text(
                type.label, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                type.description, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
