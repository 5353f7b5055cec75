/*
 * Renders one catch card from a JSON payload plus its LocalCatch row: fish art, name, weight,
 * time, place and a sync-status label, then Details, Edit and Delete buttons. The expand flag
 * lives in the caller's expandedState, so toggling it recomposes the card and shows the note,
 * water temperature and depth. For conflict or rejected status it adds the server's copy and two
 * resolve buttons. All permission checks and actions come from the caller as lambdas keyed by
 * row.id.
 */
package com.dorvevex.app

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.util.Locale

/**
 * value is the local payload and names maps fish ids to titles. pendingCode returns a per-row
 * code; "sync_recovery" changes the conflict wording and can disable resolution.
 */
@Composable
internal fun JournalEntryContent(
    value: JSONObject,
    status: String?,
    pendingCode: (String) -> String?,
    row: LocalCatch,
    recoveryPending: Boolean,
    resolve: (String, Boolean) -> Unit,
    names: Map<Int, String>,
    fishId: Int,
    expandedState: MutableState<Boolean>,
    canEdit: (LocalCatch) -> Boolean,
    edit: (String) -> Unit,
    canDelete: (LocalCatch) -> Boolean,
    delete: (String) -> Unit,
) {
    // The no-bounce spring animates the height change when the details or the conflict block
    // appear, so the card grows smoothly instead of jumping.
    Column(
        modifier = Modifier
            .animateContentSize(
                spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness = Spring.StiffnessMedium
                )
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Surface(color = MaterialTheme.colorScheme.background, shape = MaterialTheme.shapes.medium) {
                FishArt(fishId)
            }
            Spacer(Modifier.width(12.dp))
            // An id missing from names falls back to a generic title. weight(1f) takes the
            // leftover width, which keeps the weight text pinned to the right edge.
            Text(
                names[fishId] ?: "Улов",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // weight_g is in grams and is shown as kilograms with two decimals and a Russian
            // decimal comma, so 1250 shows as "1,25 кг". A missing weight_g reads as 0 and shows
            // "0,00 кг".
            Text(
                "%.2f кг".format(Locale.forLanguageTag("ru"), value.optInt("weight_g") / 1000.0),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge
            )
        }
        Text(
            localTime(value.optString("caught_at")),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // A JSON null reads as the text "null" through optString, so it is checked first.
        Text(
            (if (value.isNull("sonar_point_name")) "" else value.optString("sonar_point_name")).ifBlank { "Личная GPS-точка" },
            style = MaterialTheme.typography.bodyMedium
        )
        // Any other status, including null, is labelled as already in the account.
        Text(
            when (status) {
                "pending" -> "На устройстве"
                "conflict" -> "Нужен ваш выбор"
                "rejected" -> "Проверьте запись"
                "sending" -> "Отправляем"
                else -> "В вашем аккаунте"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 1.3 weight gives Details about 39% of the row (1.3 of 3.3), against about 30%
            // each for the other two buttons.
            TextButton(
                onClick = { expandedState.value = !expandedState.value },
                modifier = Modifier.weight(1.3f),
                contentPadding = PaddingValues(4.dp)
            ) {
                Text(
                    "Детали",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Edit and Delete are enabled per row by the caller's predicates, and both receive
            // only row.id.
            TextButton(
                onClick = { edit(row.id) },
                modifier = Modifier.weight(1f),
                enabled = canEdit(row),
                contentPadding = PaddingValues(4.dp)
            ) { Text("Изменить", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            TextButton(
                onClick = { delete(row.id) },
                modifier = Modifier.weight(1f),
                enabled = canDelete(row),
                contentPadding = PaddingValues(4.dp)
            ) { Text("Удалить", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        if (expandedState.value) {
            Text(value.optString("note").ifBlank { "Без заметки" })
            // Both has and isNull are checked, so a missing or JSON-null reading hides the line
            // instead of showing NaN.
            if (value.has("water_temp_c") && !value.isNull("water_temp_c")) {
                Text("Вода ${value.optDouble("water_temp_c")} °C · ваш замер")
            }
            if (value.has("catch_depth_cm") && !value.isNull("catch_depth_cm")) {
                // Depth is stored in centimetres and divided by 100, so 250 shows as 2.5 м.
                Text("Глубина ${value.optDouble("catch_depth_cm") / 100} м")
            }
        }
        // The server comparison and resolve actions appear only for these two statuses.
        if (status == "conflict" || status == "rejected") {
            Text(
                if (pendingCode(row.id) == "sync_recovery") {
                    "После восстановления сервера обнаружено расхождение. " +
                        "Локальные данные сохранены."
                } else {
                    "Сервер не принял запись. Локальные данные сохранены."
                }
            )
            // serverKnown with no payload means the server's state was learned and holds no such
            // record.
            if (row.serverKnown && row.serverPayload == null) Text(
                "Этой записи нет на сервере."
            )
            row.serverPayload?.let {
                // The server copy is shown in raw grams, unlike the kilogram header.
                val remote = JSONObject(it)
                Text(
                    "На сервере: ${remote.optInt("weight_g")} г · ${remote.optString("note")}"
                )
            }
            val recoveryConflict = pendingCode(row.id) == "sync_recovery"
            // Only sync_recovery conflicts can be blocked. They stay disabled while
            // recoveryPending is true or the server state is not yet known. For example,
            // serverKnown false gives recoveryBlocked true, and both buttons grey out.
            val recoveryBlocked = recoveryConflict && (recoveryPending || !row.serverKnown)
            // false resends the local data, matching the button label.
            TextButton(
                onClick = { resolve(row.id, false) },
                enabled = !recoveryBlocked
            ) {
                Text("Повторить с этими данными")
            }
            // true asks the caller to take the server version instead.
            TextButton(
                onClick = { resolve(row.id, true) },
                enabled = !recoveryBlocked
            ) { Text("Принять версию сервера") }
        }
    }
}
