/*
 * Builds the journal's header: a heading, then a card showing the current season mode, how many
 * catches belong to that mode, and two fixed captions. Both the mode flag and the catch list are
 * captured at construction. The count is recomputed on each composition by parsing every catch's
 * payload as JSON.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The journal's header as a lazy-list item body; the item scope is passed in and unused.
 */
internal class JournalHeaderItem(
    private val iceMode: Boolean,
    private val catches: List<LocalCatch>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ExperienceHeading("Ваша история", "Журнал", "Места, рыбы и детали, к которым хочется вернуться.")
        VodoCard(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The same iceMode flag picks this label and the filter below, so the label always
                // names the mode being counted.
                Text(
                    if (iceMode) "Подлёдная рыбалка" else "Открытая вода",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Only catches whose fishing method matches the current season mode are counted.
                val count = catches.count { ((JSONObject(it.payload).optString("fishing_method") == "Подлёдная ловля") == iceMode) }

                // The count is the card's main figure, shown in the large display style and
                // primary color.
                Text(
                    count.toString(),
                    style = MaterialTheme.typography.displayMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    "Уловы в журнале",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "Ваша личная история. Точные места видны только вам.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
