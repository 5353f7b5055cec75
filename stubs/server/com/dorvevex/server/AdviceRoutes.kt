// Part of the stand-in for the app's backend (stubs/server): advice v1 and advisor v2, computed from the place, the date, the weather model and the account's own catches.
package com.dorvevex.server

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.round
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** A v1 query, kept so that assistant/advice can explain it. */
class Recommendation(val lat: Double, val lon: Double, val at: OffsetDateTime, val ice: Boolean, val json: JSONObject)

/** How a species bites: the water temperature it likes, its active local hours, its usual lures (lureTypes ids). */
private class Habit(val water: Double, val spread: Double, val peaks: List<Int>, val lures: List<Int>, val predator: Boolean)

// In fishSpecies order.
private val habits = listOf(
    Habit(14.0, 8.0, listOf(7, 18), listOf(1, 3), true),
    Habit(18.0, 8.0, listOf(10, 15), listOf(2, 5), true),
    Habit(14.0, 7.0, listOf(5, 21), listOf(10, 4), true),
    Habit(20.0, 6.0, listOf(2, 22), listOf(8, 12), false),
    Habit(16.0, 9.0, listOf(9, 17), listOf(7, 6), false),
    Habit(24.0, 5.0, listOf(1, 23), listOf(11, 12), true),
    Habit(20.0, 6.0, listOf(7, 11), listOf(1, 3), true),
    Habit(4.0, 4.0, listOf(0, 3), listOf(11, 3), true),
    Habit(23.0, 5.0, listOf(5, 20), listOf(8, 12), false),
    Habit(22.0, 6.0, listOf(9, 16), listOf(7, 12), false),
    Habit(16.0, 7.0, listOf(6, 19), listOf(1, 7), false),
    Habit(17.0, 7.0, listOf(10, 16), listOf(1, 2), true),
    Habit(12.0, 5.0, listOf(6, 19), listOf(2, 1), true),
    Habit(10.0, 5.0, listOf(9, 17), listOf(2, 6), true),
    Habit(21.0, 5.0, listOf(5, 20), listOf(7, 12), false),
    Habit(10.0, 10.0, listOf(10, 14), listOf(6, 12), false),
)

/** One of the account's synced catches, as the advice reads it. */
private class Catch(
    val lat: Double, val lon: Double, val species: Int, val at: OffsetDateTime, val lure: String?,
    val color: String?, val depthCm: Int?, val waterTemp: Double?, val ice: Boolean,
)

private fun Account.catches(): List<Catch> = records.values.filter { it.entity == "catch" }.mapNotNull { it.payload }.mapNotNull { p ->
    runCatching {
        fun text(field: String) = if (p.isNull(field)) null else p.optString(field).ifBlank { null }
        Catch(
            p.getDouble("latitude"), p.getDouble("longitude"), p.getInt("fish_species_id"),
            OffsetDateTime.parse(p.getString("caught_at")),
            text("lure_name") ?: lureTypes.getOrNull(p.optInt("lure_type_id") - 1), text("lure_color"),
            p.optInt("catch_depth_cm", -1).takeIf { it >= 0 }, p.optDouble("water_temp_c").takeIf { it.isFinite() },
            p.optString("fishing_method") == "Подлёдная ловля",
        )
    }.getOrNull()?.takeIf { it.species in 1..fishSpecies.size }
}

private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1) * cos(Math.toRadians((lat1 + lat2) / 2))
    return 6_371_000 * sqrt(dLat * dLat + dLon * dLon)
}

private fun hourGap(a: Int, b: Int) = abs(a - b).let { minOf(it, 24 - it) }

// A catch from the same month counts fully, one from a distant season hardly at all.
private fun seasonWeight(month: Int, target: Int) =
    when (abs(month - target).let { minOf(it, 12 - it) }) { 0 -> 1.0; 1 -> 0.6; 2 -> 0.3; else -> 0.1 }

private fun hundredth(value: Double) = round(value * 100) / 100

/** 0..1: how well the water suits the species, times how active it is at that local hour. */
private fun activity(species: Int, water: Double, hour: Int): Double {
    val habit = habits[species - 1]
    val warmth = exp(-((water - habit.water) / habit.spread).let { it * it })
    return warmth * (0.35 + 0.65 * habit.peaks.maxOf { exp(-hourGap(it, hour).let { gap -> gap * gap } / 8.0) })
}

private class Factor(val text: String, val good: Boolean)

/** 0..1 from the pressure trend over six hours, the wind (open water only) and heavy precipitation. */
private fun weatherFactors(now: Conditions, before: Conditions, ice: Boolean): Pair<Double, List<Factor>> {
    val factors = mutableListOf<Factor>()
    var value = 1.0
    val trend = now.pressure - before.pressure
    if (abs(trend) < 2) {
        factors += Factor("Стабильное давление", true)
    } else {
        value *= if (abs(trend) < 4) 0.8 else 0.6
        factors += Factor(if (trend < 0) "Падение давления" else "Рост давления", false)
    }
    if (!ice) when {
        now.windSpeed < 1 -> { value *= 0.85; factors += Factor("Штиль", false) }
        now.windSpeed <= 6 -> factors += Factor("Умеренный ветер", true)
        now.windSpeed <= 10 -> { value *= 0.75; factors += Factor("Сильный ветер", false) }
        else -> { value *= 0.5; factors += Factor("Штормовой ветер", false) }
    }
    if (now.cloud >= 60 && now.precipitation == 0.0) factors += Factor("Облачно без осадков", true)
    if (now.precipitation > 2) { value *= 0.8; factors += Factor("Сильные осадки", false) }
    return value to factors
}

// A measured water temperature from the account's catches of the season wins over the model's.
private fun waterTemp(near: List<Catch>, month: Int, model: Double): Double =
    near.filter { it.waterTemp != null && seasonWeight(it.at.monthValue, month) >= 0.6 }.map { it.waterTemp!! }
        .takeIf { it.isNotEmpty() }?.let { round(it.average() * 10) / 10 } ?: model

private fun mmHg(hpa: Double) = round(hpa * 0.750062).toInt()

private fun seasonal(water: Double, hour: Int) =
    (1..fishSpecies.size).sortedByDescending { activity(it, water, hour) }.take(3).joinToString(", ") { fishSpecies[it - 1] }

private fun partOfDay(hour: Int) = when (hour) { in 4..10 -> "утро"; in 11..16 -> "день"; in 17..21 -> "вечер"; else -> "ночь" }

private val hhmm = DateTimeFormatter.ofPattern("HH:mm")

internal fun StubServer.adviceRoutes() {
    route("POST", "recommendations/query") { call ->
        val account = call.paidAccount()
        if (recommendationsSuspended) throw ApiError(503, "recommendations_suspended")
        val body = call.body
        val lat = (body.opt("lat") as? Number)?.toDouble()?.takeIf { abs(it) <= 80 }
        val lon = (body.opt("lon") as? Number)?.toDouble()?.takeIf { abs(it) <= 180 }
        val at = runCatching { OffsetDateTime.parse(body.getString("at")) }.getOrNull()
        val mode = body.optString("fishing_mode", "open_water")
        if (lat == null || lon == null || at == null || mode !in setOf("ice", "open_water")) throw ApiError(400, "validation_failed")
        val ice = mode == "ice"
        val instant = at.toInstant()
        val conditions = conditionsAt(lat, lon, instant)
        val (weather, factors) = weatherFactors(conditions, conditionsAt(lat, lon, instant.minus(Duration.ofHours(6))), ice)
        val near = account.catches().filter { it.ice == ice && metres(lat, lon, it.lat, it.lon) <= 3000 }
        val water = waterTemp(near, at.monthValue, conditions.waterTemp)
        val species = near.map { it.species }.distinct().ifEmpty { (1..fishSpecies.size).toList() }
        val best = species.maxBy { activity(it, water, at.hour) }
        val active = activity(best, water, at.hour)
        val evidence = 1 - exp(-near.sumOf { seasonWeight(it.at.monthValue, at.monthValue) } / 3)
        val positive = factors.filter { it.good }.map { it.text } +
            listOfNotNull(
                "Ваши поимки в радиусе 3 км: ${near.size}".takeIf { near.isNotEmpty() },
                "Вода около $water °C подходит: ${fishSpecies[best - 1]}".takeIf { active >= 0.5 },
            )
        val negative = factors.filter { !it.good }.map { it.text } +
            listOfNotNull(
                "Нет ваших поимок в радиусе 3 км".takeIf { near.isEmpty() },
                "Вода около $water °C: рыба малоактивна".takeIf { active < 0.25 },
            )
        val from = instant.truncatedTo(ChronoUnit.HOURS)
        val json = JSONObject().put("id", UUID.randomUUID().toString())
            .put("score", round(100 * (0.4 * active + 0.35 * weather + 0.25 * evidence)).toInt())
            .put("confidence", hundredth(0.4 + 0.5 * (1 - exp(-near.size / 4.0))))
            .put("fishing_mode", mode).put("top_positive", jsonArray(positive)).put("top_negative", jsonArray(negative))
            .put("generated_at", iso(now())).put("valid_from", iso(from)).put("valid_to", iso(from.plus(Duration.ofHours(3))))
            .put("missing_features", jsonArray(listOfNotNull(
                "water_temp".takeIf { near.none { it.waterTemp != null } },
                "local_catches".takeIf { near.isEmpty() },
            )))
            .put("freshness", JSONObject().put("attribution", WEATHER_ATTRIBUTION).put("observed_at", iso(instant)))
            .put("engine_version", "stand-in-1")
        account.recommendations[json.getString("id")] = Recommendation(lat, lon, at, ice, json)
        ok(json)
    }
    route("POST", "assistant/advice") { call ->
        val account = call.paidAccount()
        val query = account.recommendations[call.body.optString("recommendation_id")] ?: throw ApiError(404, "not_found")
        val waypoint = call.body.optString("waypoint_id").ifEmpty { null }
            ?.let { account.records["waypoint:$it"]?.payload ?: throw ApiError(404, "not_found") }
        val json = query.json
        val instant = query.at.toInstant()
        val c = conditionsAt(query.lat, query.lon, instant)
        val catches = account.catches().filter { it.ice == query.ice }
        val water = waterTemp(catches.filter { metres(query.lat, query.lon, it.lat, it.lon) <= 3000 }, query.at.monthValue, c.waterTemp)
        val text = buildString {
            append("Оценка ${json.getInt("score")} из 100 на ${query.at.format(DateTimeFormatter.ofPattern("dd.MM HH:mm"))}")
            append(if (query.ice) " (со льда). " else " (открытая вода). ")
            append("Погода по модели: воздух ${c.airTemp} °C, вода около $water °C, ветер ${c.windSpeed} м/с, ")
            append("давление ${mmHg(c.pressure)} мм рт. ст., облачность ${c.cloud.toInt()}%. ")
            json.getJSONArray("top_positive").texts().takeIf { it.isNotEmpty() }?.let { append("В плюс: ${it.joinToString("; ")}. ") }
            json.getJSONArray("top_negative").texts().takeIf { it.isNotEmpty() }?.let { append("В минус: ${it.joinToString("; ")}. ") }
            append("По сезону активнее: ${seasonal(water, query.at.hour)}.")
            if (waypoint != null) {
                val lat = waypoint.getDouble("latitude")
                val lon = waypoint.getDouble("longitude")
                val there = catches.filter { metres(lat, lon, it.lat, it.lon) <= 500 }
                append(" У точки «${waypoint.optString("name")}» ")
                if (there.isEmpty()) {
                    append("ваших поимок в радиусе 500 м пока нет.")
                } else {
                    val top = there.groupBy { it.species }.maxBy { it.value.size }
                    append("ваших поимок в радиусе 500 м: ${there.size}, чаще всего — ${fishSpecies[top.key - 1]}")
                    there.mapNotNull { it.depthCm }.takeIf { it.isNotEmpty() }
                        ?.let { append(", глубина ${it.min() / 100.0}–${it.max() / 100.0} м") }
                    append(".")
                }
            }
        }
        ok(JSONObject().put("text", text).put("source", aiSource(call.body, account)))
    }
    route("GET", "advisor-v2/recommendations") { call -> ok(advisorRun(call)) }
    route("POST", "advisor-v2/chat") { call -> advisorAnswer(call, null) }
    route("POST", "advisor-v2/recommendations/([^/]+)/explain") { call -> advisorAnswer(call, call.path(1)) }
    // Feedback and sessions are records, not paid features: the sync uploads them whatever the plan.
    route("POST", "advisor-v2/recommendations/([^/]+)/feedback") { call ->
        val account = call.account
        val id = call.body.optString("id")
        val event = call.body.optString("event")
        if (!isUuid(id) || event.isBlank() || event.length > 64) throw ApiError(400, "validation_failed")
        // A repeated id keeps the first event.
        account.advisorFeedback.getOrPut(id) {
            JSONObject().put("candidate_id", call.path(1)).put("event", event)
                .put("session_id", call.body.opt("session_id") ?: JSONObject.NULL).put("created_at", iso(now()))
        }
        ok(JSONObject().put("id", id).put("accepted", true))
    }
    route("POST", "advisor-v2/sessions") { call ->
        val account = call.account
        val id = call.body.optString("id").takeIf { it.isNotBlank() && it.length <= 100 } ?: throw ApiError(400, "validation_failed")
        account.advisorSessions.getOrPut(id) { JSONObject(call.body.toString()).put("received_at", iso(now())) }
        ok(JSONObject().put("id", id).put("saved", true))
    }
}

private val levels = listOf("low", "medium", "high")
private val levelWords = listOf("низкий", "средний", "высокий")
private val confidenceWords = listOf("низкая", "средняя", "высокая")
private val sectors = listOf(
    listOf("юго-запад", "юг", "юго-восток"),
    listOf("запад", "центр", "восток"),
    listOf("северо-запад", "север", "северо-восток"),
)

/** One forecast run: the places of the account's catches inside the square, ranked per species for one day. */
private fun StubServer.advisorRun(call: Call): JSONObject {
    val account = call.paidAccount()
    if (recommendationsSuspended) throw ApiError(503, "recommendations_suspended")
    fun invalid(): Nothing = throw ApiError(400, "validation_failed")
    val bboxText = call.query("bbox") ?: invalid()
    val box = bboxText.split(',').mapNotNull { it.trim().toDoubleOrNull() }
    if (box.size != 4 || box.any { !it.isFinite() }) invalid()
    val (west, south, east, north) = box
    if (west >= east || south >= north || west < -180 || east > 180 || south < -90 || north > 90) invalid()
    if (east - west > 0.5 || north - south > 0.5) throw ApiError(422, "area_too_large")
    val zone = runCatching { ZoneId.of(call.query("timezone")) }.getOrNull() ?: invalid()
    val date = runCatching { LocalDate.parse(call.query("date")) }.getOrNull() ?: invalid()
    val today = now().atZone(zone).toLocalDate()
    if (date.isBefore(today.minusDays(1)) || date.isAfter(today.plusDays(10))) throw ApiError(422, "date_out_of_range")
    val mode = call.query("mode") ?: "all"
    val minEvidence = levels.indexOf(call.query("min_evidence") ?: "low")
    val startHour = call.query("start_hour")?.toIntOrNull() ?: 0
    val endHour = call.query("end_hour")?.toIntOrNull() ?: 24
    val limit = call.query("limit")?.toIntOrNull() ?: 5
    val species = call.query("species_id")?.let { it.toIntOrNull() ?: invalid() } ?: 0
    if (mode !in setOf("all", "open_water", "ice") || minEvidence < 0 || startHour !in 0..23 || endHour !in startHour + 1..24 ||
        limit !in 1..20 || species !in 0..fishSpecies.size
    ) invalid()
    val month = date.monthValue
    val catches = account.catches().filter { it.lat in south..north && it.lon in west..east && (mode == "all" || it.ice == (mode == "ice")) }
    // A 3 × 3 grid over the square; each cell with catches is a zone.
    fun cellOf(c: Catch) = minOf(2, ((c.lat - south) / (north - south) * 3).toInt()) to minOf(2, ((c.lon - west) / (east - west) * 3).toInt())
    val cells = catches.groupBy(::cellOf)
    fun anchor(inCell: List<Catch>) = inCell.map { it.lat }.average() to inCell.map { it.lon }.average()
    fun anchorJson(point: Pair<Double, Double>) = jsonArray(listOf(round(point.second * 1e6) / 1e6, round(point.first * 1e6) / 1e6))
    fun zoneId(cell: Pair<Int, Int>) = "zone-${cell.first}${cell.second}"
    fun place(cell: Pair<Int, Int>) = "Участок: ${sectors[cell.first][cell.second]} квадрата"
    val length = minOf(3, endHour - startHour)
    val chosen = if (species != 0) listOf(species) else catches.map { it.species }.distinct()
    val candidates = chosen.flatMap { s ->
        val habit = habits[s - 1]
        val ofSpecies = catches.filter { it.species == s }
        val hours = ofSpecies.map { it.at.hour }
        cells.mapNotNull { (cell, inCell) ->
            val own = inCell.filter { it.species == s }
            if (own.isEmpty()) return@mapNotNull null
            val evidence = when { own.size >= 5 -> 2; own.size >= 2 -> 1; else -> 0 }
            if (evidence < minEvidence) return@mapNotNull null
            val (lat, lon) = anchor(own)
            val ice = mode == "ice" || (mode == "all" && own.count { it.ice } * 2 > own.size)
            // Local clock hours of the day; hour 24 is the next midnight.
            fun at(hour: Int, minutes: Long = 0): Instant =
                date.atStartOfDay().plusHours(hour.toLong()).plusMinutes(minutes).atZone(zone).toInstant()
            val water = waterTemp(own, month, conditionsAt(lat, lon, at(12)).waterTemp)
            // The hours of the account's own catches of the species sharpen the model's active hours.
            val hourly = (startHour until endHour).map { h ->
                val t = at(h, 30)
                val personal = if (hours.isEmpty()) 0.0 else hours.count { hourGap(it, h) <= 1 }.toDouble() / hours.size
                minOf(1.0, activity(s, water, h) * weatherFactors(conditionsAt(lat, lon, t), conditionsAt(lat, lon, t.minus(Duration.ofHours(6))), ice).first * (0.75 + 0.5 * personal))
            }
            val first = (0..hourly.size - length).maxBy { i -> hourly.subList(i, i + length).sum() } + startHour
            val windowScore = hourly.subList(first - startHour, first - startHour + length).average()
            val weighted = own.sumOf { seasonWeight(it.at.monthValue, month) }
            val score = hundredth(0.5 * (1 - exp(-weighted / 3)) + 0.5 * windowScore)
            val middle = conditionsAt(lat, lon, at(first, length * 30L))
            val (_, factors) = weatherFactors(middle, conditionsAt(lat, lon, at(first, length * 30L).minus(Duration.ofHours(6))), ice)
            val window = "${at(first).atZone(zone).format(hhmm)}–${at(first + length).atZone(zone).format(hhmm)}"
            val lures = ofSpecies.filter { it.lure != null }.groupBy { it.lure!! }.entries.sortedByDescending { it.value.size }.take(2)
                .map { (lure, used) -> Triple(lure, used, false) }
                .ifEmpty { habit.lures.map { Triple(lureTypes[it - 1], emptyList(), true) } }
            val spawning = month in 4..6
            val lureJson = lures.map { (lure, used, uncertain) ->
                JSONObject().put("lure", lure).put("uncertain", uncertain)
                    .put("attractor", used.mapNotNull { it.color }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
                        ?: if (middle.cloud >= 60) "яркие, контрастные цвета" else "натуральные цвета")
                    .put("appetizer", !habit.predator)
                    .put("appetizer_type", if (habit.predator) "" else "прикормка")
                    .put("appetizer_bait", if (habit.predator) "" else "Червь")
                    .put("tactic", when {
                        !habit.predator -> if (water < 10) "Ловля со дна, прикормка малыми порциями" else "Подвижная насадка, прикормка каждые 15 минут"
                        water < 8 -> "Медленная проводка с паузами у дна"
                        water < 16 -> "Равномерная проводка средней скорости"
                        else -> "Быстрая проводка с рывками"
                    })
                    .put("private_avoidance_suitable", false)
                    .put("local_evidence", JSONObject().put("catches", used.size).put("share", if (ofSpecies.isEmpty()) 0.0 else hundredth(used.size.toDouble() / ofSpecies.size)))
                    .put("rule_risk", if (spawning) "проверьте нерестовый запрет" else "низкий")
                    .put("place", place(cell))
            }
            val depths = own.mapNotNull { it.depthCm }
            val depth = depths.takeIf { it.isNotEmpty() }?.let { listOf(it.min(), it.max()).map { cm -> (cm / 10 / 10.0).toString() } }
            val name = fishSpecies[s - 1]
            val days = ofSpecies.map { it.at.toLocalDate() }.distinct().size
            val inSeason = own.count { seasonWeight(it.at.monthValue, month) >= 0.6 }
            val reasons = listOf(
                "Ваших поимок в зоне: ${own.size}, в этот сезон: $inSeason|${levelWords[evidence]}",
                "Вода около $water °C, ${name.lowercase()} активнее около ${habit.water} °C|" +
                    levelWords[if (abs(water - habit.water) < habit.spread / 2) 2 else if (abs(water - habit.water) < habit.spread) 1 else 0],
            ) + factors.map { "${it.text}|${if (it.good) "плюс" else "минус"}" }
            JSONObject().put("id", UUID.randomUUID().toString()).put("zone_id", zoneId(cell)).put("species_id", s)
                .put("species_name", name).put("opportunity_score", score)
                .put("opportunity_level", if (score >= 0.66) "high" else if (score >= 0.4) "medium" else "low")
                .put("evidence_level", levels[evidence])
                .put("label", "$name · ${partOfDay(first)} $window · ${sectors[cell.first][cell.second]}")
                .put("confidence", confidenceWords[evidence]).put("confidence_label", "Ваших поимок в зоне: ${own.size}")
                .put("independent_days", days)
                .put("weather", middle.json().put("stale", false))
                .put("start_at", iso(at(first))).put("end_at", iso(at(first + length)))
                .apply { depth?.let { put("depth_range_m", jsonArray(it)) } }
                .put("lure_recommendations", jsonArray(lureJson))
                .put("ai_explanation", "$name: ${own.size} ваших поимок в зоне (в этот сезон $inSeason, дней с поимками на участке $days). " +
                    "Вода около $water °C, лучшее окно $window: воздух ${middle.airTemp} °C, ветер ${middle.windSpeed} м/с, " +
                    "давление ${mmHg(middle.pressure)} мм рт. ст.")
                .put("sample_size", inCell.size)
                .put("zones", jsonArray(listOf(JSONObject().put("cell_key", place(cell)).put("sample_size", own.size)
                    .put("accessibility_private", false).put("data_basis", jsonArray(listOf("ваши уловы", "модель погоды")))
                    .put("rules_notice", if (spawning) "Весной и в начале лета действуют нерестовые запреты: проверьте правила водоёма." else "Проверьте правила водоёма.")
                    .put("anchor", anchorJson(lat to lon)))))
                .put("simple_plan", "$window: ${lures.first().first} в зоне «${sectors[cell.first][cell.second]}»" +
                    (depth?.let { ", глубина ${it[0]}–${it[1]} м" } ?: "") + "; без поклёвок 20 минут — смените темп, затем приманку.")
                .put("factors", jsonArray(listOf("Вода ~$water °C", "Ветер ${middle.windSpeed} м/с", "Давление ${mmHg(middle.pressure)} мм", "Поимок: ${own.size}") +
                    factors.map { it.text }))
                .put("data_sources", jsonArray(listOf("Ваши уловы на участке: ${ofSpecies.size}", "Модель погоды сервера")))
                .put("privacy_warning", "Места рассчитаны только по вашим уловам и никому не показываются.")
                .put("reasons", jsonArray(reasons))
        }.sortedWith(compareByDescending<JSONObject> { it.getDouble("opportunity_score") }.thenBy { it.getString("id") }).take(limit)
    }
    val used = candidates.map { it.getString("zone_id") }.toSet()
    val zones = cells.filterKeys { zoneId(it) in used }.map { (cell, inCell) ->
        val (lat, lon) = anchor(inCell)
        val radius = inCell.maxOf { metres(lat, lon, it.lat, it.lon) } + 25
        JSONObject().put("id", zoneId(cell)).put("anchor", anchorJson(lat to lon)).put("radius_m", round(radius.coerceIn(60.0, 500.0)))
            .put("search_bounds", jsonArray(listOf(
                west + (east - west) * cell.second / 3, south + (north - south) * cell.first / 3,
                west + (east - west) * (cell.second + 1) / 3, south + (north - south) * (cell.first + 1) / 3,
            )))
            .put("cell_key", place(cell))
    }
    val centreLat = (south + north) / 2
    val centreLon = (west + east) / 2
    val day = (startHour until endHour).map { conditionsAt(centreLat, centreLon, date.atTime(it, 30).atZone(zone).toInstant()) }
    val water = waterTemp(catches, month, day.first().waterTemp)
    val general = listOf(
        "Погода на ${date.format(DateTimeFormatter.ofPattern("dd.MM"))} по модели: воздух ${day.minOf { it.airTemp }}…${day.maxOf { it.airTemp }} °C, " +
            "ветер до ${day.maxOf { it.windSpeed }} м/с, осадки ${round(day.sumOf { it.precipitation } * 10) / 10} мм.",
        "Вода около $water °C. По сезону активнее: ${seasonal(water, 12)}.",
        if (catches.isEmpty()) "В этом квадрате пока нет ваших поимок с координатами: места появятся после первых уловов."
        else "В квадрате ваших поимок: ${catches.size}, видов: ${catches.map { it.species }.distinct().size}.",
    )
    val run = JSONObject().put("id", UUID.randomUUID().toString()).put("created_at", iso(now()))
        .put("expires_at", iso(date.plusDays(1).atStartOfDay(zone).toInstant()))
        .put("species_label", if (species == 0) "Все виды" else fishSpecies[species - 1])
        .put("query", JSONObject().put("bbox", bboxText).put("species_id", species).put("date", date.toString())
            .put("timezone", zone.id).put("mode", mode).put("min_evidence", levels[minEvidence]).put("start_hour", startHour)
            .put("end_hour", endHour).put("limit", limit))
        .put("zones", jsonArray(zones)).put("recommendations", jsonArray(candidates))
        .put("general_advice", jsonArray(general.map { JSONObject().put("text", it) }))
    account.advisorRuns[run.getString("id")] = run
    return run
}

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
private fun JSONArray.texts() = (0 until length()).map { getString(it) }

/** A chat or explain answer composed from the stored run, its candidate and the account's catches. */
private fun StubServer.advisorAnswer(call: Call, explained: String?): Reply {
    val account = call.paidAccount()
    val body = call.body
    val id = body.optString("id")
    val question = body.optString("question").trim()
    if (!isUuid(id) || question.isEmpty() || question.length > 2000) throw ApiError(400, "validation_failed")
    // A repeated request id answers what it answered before.
    account.advisorAnswers[id]?.let { return ok(JSONObject(it.toString())) }
    val run = account.advisorRuns[body.optString("run_id")] ?: throw ApiError(404, "not_found")
    val candidates = run.getJSONArray("recommendations").objects()
    val candidateId = explained ?: (body.opt("candidate_id") as? String)
    val candidate = candidateId?.let { wanted -> candidates.firstOrNull { it.getString("id") == wanted } ?: throw ApiError(404, "not_found") }
    val focus = candidate ?: candidates.firstOrNull()
    val query = run.getJSONObject("query")
    val (west, south, east, north) = query.getString("bbox").split(',').map { it.trim().toDouble() }
    val catches = account.catches().filter { it.lat in south..north && it.lon in west..east }
    fun lures(c: JSONObject) = c.getJSONArray("lure_recommendations").objects()
    val lower = question.lowercase()
    val text = when {
        explained != null -> {
            val c = candidate!!
            val options = lures(c)
            val next = candidates.firstOrNull { it.getString("zone_id") != c.getString("zone_id") }
            val zone = ZoneId.of(query.getString("timezone"))
            fun local(field: String) = Instant.parse(c.getString(field)).atZone(zone).format(hhmm)
            "${local("start_at")}–${local("end_at")}, ${c.getJSONArray("zones").getJSONObject(0).getString("cell_key").lowercase()}: " +
                "начните с приманки «${options.first().getString("lure")}»: " +
                "${options.first().getString("tactic").lowercase()}" +
                (c.optJSONArray("depth_range_m")?.texts()?.let { ", глубина ${it.joinToString("–")} м" } ?: "") + ". " +
                "Нет поклёвок 15–20 минут — смените темп" +
                (options.getOrNull(1)?.let { ", затем поставьте «${it.getString("lure")}»" } ?: ", затем цвет приманки") +
                (next?.let { "; после этого перейдите: ${it.getString("label")}" } ?: "") + "."
        }
        focus == null -> run.getJSONArray("general_advice").objects().joinToString(" ") { it.getString("text") }
        "почему" in lower -> "${focus.getString("label")}: " + focus.getJSONArray("reasons").texts().joinToString("; ") { it.substringBefore("|") } + "."
        "приманк" in lower -> lures(focus).joinToString(" ") {
            "«${it.getString("lure")}» — поимок с ней: ${it.getJSONObject("local_evidence").getInt("catches")}; ${it.getString("tactic").lowercase()}."
        }
        "сравн" in lower -> candidates.take(3).mapIndexed { i, c ->
            "${i + 1}) ${c.getString("label")} — оценка ${(c.getDouble("opportunity_score") * 100).toInt()}"
        }.joinToString("; ") + "."
        "утр" in lower -> catches.filter { it.at.hour in 4..11 }.groupBy { it.species }
            .entries.sortedByDescending { it.value.size }.joinToString(", ") { "${fishSpecies[it.key - 1]} — ${it.value.size}" }
            .ifEmpty { "нет поимок" }.let { "Утром (4–12 ч) в этом квадрате у вас: $it." }
        "месяц" in lower -> {
            val moment = now()
            fun count(from: Long, to: Long) = catches.filter { it.at.toInstant() in moment.minus(Duration.ofDays(from))..moment.minus(Duration.ofDays(to)) }
                .groupBy { it.species }.entries.joinToString(", ") { "${fishSpecies[it.key - 1]} — ${it.value.size}" }.ifEmpty { "нет поимок" }
            "За последние 30 дней: ${count(30, 0)}. За 30 дней до этого: ${count(60, 30)}."
        }
        else -> "По вопросу «$question»: ${focus.getString("label")}, оценка ${(focus.getDouble("opportunity_score") * 100).toInt()}. " +
            focus.getString("simple_plan")
    }
    val answer = JSONObject().put("id", id).put("thread_id", body.optString("thread_id")).put("run_id", run.getString("id"))
        .put("candidate_id", candidate?.getString("id") ?: JSONObject.NULL).put("source", aiSource(body, account))
        .put("text", text).put("simple_answer", text.substringBefore(". ").removeSuffix(".") + ".")
    account.advisorAnswers[id] = answer
    return ok(answer)
}

// The app keeps answers only from its AI provider; without the request's and the account's consent the rules answer under their own name.
private fun aiSource(body: JSONObject, account: Account) =
    if (body.optBoolean("allow_external_ai") && account.externalAi.optBoolean("allowed")) "polza" else "rules"
