/*
 * Renders a weather overlay from the first forecast entry in a JSON object, plus sun and moon data
 * computed for the selected map point. The public composable reads the current values of the map
 * screen's states and passes them to the private one, so reading them there makes the card
 * recompose when any of them changes. The private composable formats each field, using a dash when
 * a value is missing. It then decides day or night and lays out a header row, eight facts in rows
 * of four, and a one-line notice.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import org.json.JSONObject

// The weather card's content, read from the map screen's states.
@Composable
internal fun BoxScope.WeatherCardContent(
    weather: MutableState<JSONObject?>,
    mapPoint: MutableState<Pair<Double, Double>?>,
    waterTrip: State<WaterTrip?>,
    placeName: MutableState<String>,
    weatherNotice: MutableState<String>,
) = LandscapeWeatherOverlayInternal(
    waterTrip.value, weather.value, mapPoint.value, placeName.value, weatherNotice.value,
)

@Composable
private fun BoxScope.LandscapeWeatherOverlayInternal(
    waterTrip: WaterTrip?,
    weather: JSONObject?,
    mapPoint: Pair<Double, Double>?,
    placeLabel: String,
    weatherNotice: String,
) {
    // Only the first element of "items" is used. A missing or empty array leaves period null, and
    // every field below then falls back to a dash.
    val period = weather?.optJSONArray("items")?.optJSONObject(0)
    // isNull is checked first because optDouble gives NaN for a JSON null. toInt truncates toward
    // zero, so -3.7 shows as -3°.
    val temp = if (period == null || period.isNull("air_temp_c")) "—" else "${period.optDouble("air_temp_c").toInt()}°"
    val wind = if (period == null || period.isNull("wind_speed_mps")) "—" else "${period.optDouble("wind_speed_mps").toInt()} м/с"
    val directions = listOf("С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ")
    // Each compass sector is 45 degrees. For 350°, 350/45 = 7.78 rounds to 8, and mod 8 gives 0,
    // which is "С". The +8 and second mod keep negative input in range: -50° gives -1.11, which
    // rounds to -1, and (-1 % 8 + 8) % 8 = 7, which is "СЗ".
    val direction = if (period == null || period.isNull("wind_direction_deg")) "" else directions[
        ((period.optDouble("wind_direction_deg") / 45).roundToInt() % 8 + 8) % 8
    ]
    // hPa to mmHg
    val pressure = if (period == null || period.isNull("pressure_hpa")) "—" else "${(period.optDouble("pressure_hpa") * 0.750061683).roundToInt()} мм"
    // Sky data needs a map point. Without one, sunrise, sunset and moon all show dashes.
    val sky = mapPoint?.let { skyAt(it.first, it.second) }
    // Times are formatted in the device's default zone.
    val timeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    val now = Instant.now()
    val sunrise = sky?.sunrise
    val sunset = sky?.sunset
    // It is night before sunrise or at and after sunset. If either time is unknown, the weather
    // code's "_night" suffix decides instead, and a missing code counts as day.
    val isNight = if (sunrise != null && sunset != null) {
        now.isBefore(sunrise) || !now.isBefore(sunset)
    } else {
        (period?.optString("weather_code") ?: "").endsWith("_night")
    }
    val palette = LocalWeatherPalette.current
    Column(
        Modifier
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // During a water trip the title is fixed text rather than the place label. weight(1f)
            // lets the title shrink and ellipsize, so the icon and temperature keep their full
            // size.
            Text(
                if (waterTrip != null) "У лодки" else placeLabel,
                modifier = Modifier.weight(1f),
                fontSize = 22.sp,
                lineHeight = 28.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            WeatherRasterIcon("condition", period, isNight, 36.dp)
            Text(temp, fontSize = 36.sp, lineHeight = 40.sp, fontWeight = FontWeight.Normal, color = palette.text)
        }
        // Waxing phase names collapse to "Растёт" and waning ones to "Убывает". Other names pass
        // through unchanged.
        val moon = sky?.moon?.replace(Regex("Растущий серп|Растущая Луна|Первая четверть"), "Растёт")
            ?.replace(Regex("Убывающий серп|Убывающая Луна|Последняя четверть"), "Убывает") ?: "—"
        // Each triple holds a label, a formatted value and a type key for VodoWeatherFact. The
        // order sets the layout, because the first four facts form the top row. Precipitation is
        // printed unrounded, as the raw double.
        val facts = listOf(
            Triple("Ветер", wind, "wind"),
            Triple("Давление", pressure, "pressure"),
            Triple("Влажность", if (period == null || period.isNull("humidity_pct")) "—" else "${period.optDouble("humidity_pct").roundToInt()}%", "humidity"),
            Triple("Облачность", if (period == null || period.isNull("cloud_pct")) "—" else "${period.optDouble("cloud_pct").roundToInt()}%", "cloud"),
            Triple("Осадки за час", if (period == null || period.isNull("precipitation_mm")) "—" else "${period.optDouble("precipitation_mm")} мм", "rain"),
            Triple("Луна", moon, "moon"),
            Triple("Восход", sky?.sunrise?.let(timeFormatter::format) ?: "—", "sunrise"),
            Triple("Закат", sky?.sunset?.let(timeFormatter::format) ?: "—", "sunset"),
        )
        HorizontalDivider(color = palette.panel)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // chunked(4) turns the eight facts into two rows. A divider goes only between rows,
            // since one is already drawn above the first row.
            facts.chunked(4).forEachIndexed { rowIndex, rowFacts ->
                if (rowIndex > 0) HorizontalDivider(color = LocalWeatherPalette.current.panel)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Only the wind fact receives the compass direction, shown as a dash when
                    // unknown. Every other fact gets null.
                    rowFacts.forEach { (label, value, type) ->
                        VodoWeatherFact(
                            label,
                            value,
                            type,
                            Modifier.weight(1f),
                            period,
                            isNight,
                            if (type == "wind") direction.ifBlank { "—" } else null,
                            true,
                        )
                    }
                }
            }
        }
        // An empty notice renders as a single space, so the line keeps its height when no notice
        // is set.
        Text(weatherNotice.ifEmpty { " " }, color = palette.muted, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}
