/*
 * Builds a statistics screen from locally stored catches by parsing each catch payload as JSON
 * and, without paid access, keeping only catches from the last 30 days. StatisticsScreen computes
 * every aggregate up front (total and average weight, species counts, six monthly counts, depth,
 * lures and time of day), then lays them out as cards. The paid flag decides both the record
 * filter and which cards appear. Most cards render through CountRows, which draws one bar per row
 * scaled to the largest count. Species and lure names come from optional JSON arrays passed in as
 * strings.
 */
package com.dorvevex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.ZoneId
import java.time.Instant
import java.util.Locale

@Composable
fun StatisticsScreen(catches: List<LocalCatch>, fishJson: String?, lureTypesJson: String? = null, accessToken: String? = null) {
    val paid = paidAccess(accessToken)
    val allRecords = catches.map { JSONObject(it.payload) }
    // Without paid access only catches from the last 30 days are counted
    val records = allRecords.filter { paid || runCatching { OffsetDateTime.parse(it.getString("caught_at")).toInstant().isAfter(Instant.now().minusSeconds(60 * 60 * 24 * 30)) }.getOrDefault(false) }
    // With no species JSON the array is empty, so every species falls back to the numbered label
    // in speciesName.
    val species = fishJson?.let { JSONArray(it) } ?: JSONArray()
    // Weights are stored in grams and a missing weight counts as 0, so 1500 g and 700 g give 2.2
    // kg.
    val total = records.sumOf { it.optInt("weight_g") } / 1000.0
    // Null only when there are no records; on equal weights the first record wins.
    val biggest = records.maxByOrNull { it.optInt("weight_g") }
    // Pairs of (species id, count), most frequent first; records without a species id are grouped
    // under id 0. The list size is the distinct-species figure.
    val topSpecies = records.groupingBy { it.optInt("fish_species_id") }.eachCount().toList().sortedByDescending { it.second }
    // The current month and the five before it, oldest first, so the chart reads left to right in
    // time.
    val recentMonths = (5 downTo 0).map { YearMonth.now().minusMonths(it.toLong()) }
    // The month comes from the offset written in the timestamp, not the device zone; unparseable
    // timestamps fall into no month.
    val monthCounts = recentMonths.map { month -> month to records.count { runCatching { YearMonth.from(OffsetDateTime.parse(it.optString("caught_at"))) == month }.getOrDefault(false) } }
    // Kept at least 1 so CountRows never divides by zero when all six months are empty.
    val maxMonth = monthCounts.maxOfOrNull { it.second }?.coerceAtLeast(1) ?: 1
    val depthCount = records.count { it.has("catch_depth_cm") && !it.isNull("catch_depth_cm") }
    // Only non-null depths count, converted from centimetres, so 250 becomes 2.5 m; null when no
    // record has a depth, shown as a dash.
    val avgDepthMeters = records.filter { it.has("catch_depth_cm") && !it.isNull("catch_depth_cm") }.map { it.optDouble("catch_depth_cm") / 100.0 }.takeIf { it.isNotEmpty() }?.average()
    val lures = JSONArray(lureTypesJson ?: "[]")
    // Maps lure type id to its Russian name for records without a free-text lure name.
    val names = (0 until lures.length()).map { lures.getJSONObject(it) }.associate { it.optInt("id") to it.optString("name_ru") }
    // Free-text lure_name wins unless it is blank or the text "null"; otherwise the type id is
    // looked up. Records with neither are dropped. The sort is stable, so ties keep first-seen
    // order before the top five are taken.
    val topLures = records.mapNotNull { it.optString("lure_name").takeUnless { name -> name.isBlank() || name == "null" } ?: names[it.optInt("lure_type_id")] }.groupingBy { it }.eachCount().toList().sortedByDescending { it.second }.take(5)
    // Hour in the device zone divided by 6 selects the bucket: 14 gives 2, the day slot.
    // Unparseable timestamps count in no bucket.
    val dayParts = listOf("Ночь · 00–06", "Утро · 06–12", "День · 12–18", "Вечер · 18–24").mapIndexed { index, label -> label to records.count { runCatching { val hour = OffsetDateTime.parse(it.optString("caught_at")).atZoneSameInstant(ZoneId.systemDefault()).hour; hour / 6 == index }.getOrDefault(false) } }
    Page {
        if (!paid) Text("Бесплатная статистика за 30 дней. Весь журнал доступен; подробная аналитика — по подписке.")
        ExperienceHeading("Ваш опыт", "Статистика", "Ваша рыбалка в цифрах. По записям, которые вы сохранили.")
        // With paid access an empty list means the journal is empty. Without it, the message
        // reports the full journal size instead. The early return skips every card below.
        if (records.isEmpty()) {
            ExperienceEmpty(
                if (paid) "Здесь сложится ваша картина." else "За последние 30 дней уловов нет",
                if (paid) "Добавьте первую рыбу в журнал. Виды, вес и время ловли появятся здесь автоматически." else "В журнале сохранено записей: ${catches.size}. Они доступны для просмотра и экспорта."
            )
            return@Page
        }
        VodoCard(Modifier.fillMaxWidth(), false) { summaryCard(records, paid) }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            StatCard("Видов рыб", topSpecies.size.toString(), Modifier.weight(1f))
            // The Russian locale uses a decimal comma, so 2.2 renders as "2,20 кг".
            StatCard("Общий вес", String.format(Locale.forLanguageTag("ru"), "%.2f кг", total), Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Average is total kilograms over record count, so 2.2 kg over 2 records gives 1,10
            // кг.
            StatCard("Средний вес", if (records.isEmpty()) "—" else String.format(Locale.forLanguageTag("ru"), "%.2f кг", total / records.size), Modifier.weight(1f))
            StatCard("Самая крупная", biggest?.let { String.format(Locale.forLanguageTag("ru"), "%.2f кг", it.optInt("weight_g") / 1000.0) } ?: "—", Modifier.weight(1f))
        }
        if (paid) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                StatCard("Записей с глубиной", depthCount.toString(), Modifier.weight(1f))
                StatCard("Средняя глубина", avgDepthMeters?.let { String.format(Locale.forLanguageTag("ru"), "%.1f м", it) } ?: "—", Modifier.weight(1f))
            }
        }
        // The most frequent lure label; a dash when no record names a lure.
        if (paid) StatCard("Чаще записывали с", topLures.firstOrNull()?.first ?: "—", Modifier.fillMaxWidth())
        VodoCard(Modifier.fillMaxWidth(), false) {
            monthsCard(paid, monthCounts, maxMonth)
        }
        if (paid) {
            VodoCard(Modifier.fillMaxWidth(), false) { luresCard(topLures) }
        }
        if (paid) {
            VodoCard(Modifier.fillMaxWidth(), false) { periodsCard(dayParts) }
        }
        VodoCard(Modifier.fillMaxWidth(), false) {
            speciesCard(topSpecies, species)
        }
    }
}

/**
 * Linear search by id. A missing entry, or a blank or "null" Russian name, falls back to a
 * numbered label.
 */
private fun speciesName(species: JSONArray, id: Int): String {
    for (i in 0 until species.length()) {
        val item = species.getJSONObject(i)
        if (item.optInt("id") == id) return item.optString("localized_name_ru").takeUnless { it.isBlank() || it == "null" } ?: "Вид №$id"
    }
    return "Вид №$id"
}

@Composable
private fun StatCard(label: String, value: String, modifier: Modifier, accent: Boolean = false) {
    VodoCard(modifier, accent) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, color = if (accent) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall)
        }
    }
}

@Composable
private fun summaryCard(records: List<JSONObject>, paid: Boolean) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Without paid access the records are already cut to the last 30 days.
        Text(if (paid) "Весь журнал" else "Последние 30 дней", style = MaterialTheme.typography.labelMedium)
        Text(records.size.toString(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.displayMedium)
        Text("Уловов в статистике", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun monthsCard(paid: Boolean, monthCounts: List<Pair<YearMonth, Int>>, maxMonth: Int) {
    // LLLL is the standalone month name, so Russian months appear in nominative form.
    val format = DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("ru"))
    CountRows(
        "По месяцам",
        monthCounts.map { (month, count) -> month.format(format) to count },
        maxMonth,
        if (paid) null else "Без подписки учитываются только последние 30 дней.",
    )
}

@Composable
private fun luresCard(topLures: List<Pair<String, Int>>) =
    CountRows("Приманки", topLures, topLures.maxOfOrNull { it.second } ?: 1)

@Composable
private fun periodsCard(dayParts: List<Pair<String, Int>>) =
    CountRows("Время суток", dayParts, dayParts.maxOfOrNull { it.second }?.coerceAtLeast(1) ?: 1)

@Composable
private fun speciesCard(topSpecies: List<Pair<Int, Int>>, species: JSONArray) =
    CountRows("Виды", topSpecies.map { (id, count) -> speciesName(species, id) to count }, topSpecies.maxOfOrNull { it.second } ?: 1)

/** One titled list of counts, each with a bar scaled to max (1 or more). */
@Composable
private fun CountRows(title: String, rows: List<Pair<String, Int>>, max: Int, note: String? = null) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        if (note != null) Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        rows.forEach { (label, count) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Fixed label width keeps bars aligned across rows; long names are cut with an
                // ellipsis.
                Text(label, Modifier.width(120.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                Box(Modifier.weight(1f).height(8.dp)) {
                    // Fraction of the row width is count over max, so 3 with max 6 fills half the
                    // track.
                    Box(Modifier.fillMaxWidth(count.toFloat() / max).fillMaxHeight().background(MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp)))
                }
                Text(count.toString(), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
