/*
 * Draws the fish species selector and a button for editing the catch time, and writes both choices
 * back into state objects the caller shares. The species list comes from FishSelector, which is
 * fed the fish JSON. While that JSON is null, a hint to go online is shown beneath the selector.
 * The time button chains a date dialog into a 24-hour time dialog. Only after both are confirmed
 * is the result stored in at, as an ISO offset string in the zone held by zone.
 */
package com.dorvevex.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal class CatchScreenFishAndTimeSection(
    private val species: MutableState<Int>,
    private val at: MutableState<String>,
    private val zone: MutableState<String>,
    private val context: Context,
    private val fishJson: State<String?>,
) {
    @Composable
    fun ColumnScope.invoke() {
        FishSelector(json = fishJson.value, selected = species.value) { selected ->
            species.value = selected
        }
        if (fishJson.value == null) {
            Text("Справочник ещё не загружен. Подключитесь к сети один раз, чтобы выбрать рыбу.")
        }
        // The dialog counts months from zero, so the initial month subtracts one and the callback
        // adds it back: a dialog month of 2 becomes month 3 in LocalDateTime.
        OutlinedButton(
            onClick = {
                // Start the pickers at the stored time, or at the current time if it can't be parsed
                val initial = runCatching { Instant.parse(at.value).atZone(ZoneId.of(zone.value)) }.getOrElse { ZonedDateTime.now() }
                DatePickerDialog(
                    context,
                    { _, year, monthZeroBased, dayOfMonth ->
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                at.value = LocalDateTime.of(year, monthZeroBased + 1, dayOfMonth, hour, minute).atZone(ZoneId.of(zone.value)).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                            },
                            initial.hour,
                            initial.minute,
                            true,
                        ).show()
                    },
                    initial.year,
                    initial.monthValue - 1,
                    initial.dayOfMonth,
                ).show()
            },
        ) {
            // The label formats the stored string through localTime and recomposes whenever at
            // changes.
            Text("Время улова: ${localTime(at.value)}")
        }
    }
}
