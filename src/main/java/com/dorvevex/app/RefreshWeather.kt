/*
 * Shows cached weather for the boat point, or else the map point, then fetches fresh weather,
 * caches it and sets a source notice.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun refreshWeather(
    boatWeatherPoint: Pair<Double, Double>?, repo: JournalRepository,
    app: FishingApplication, session: Session, mapPoint: MutableState<Pair<Double, Double>?>,
    weather: MutableState<JSONObject?>, weatherNotice: MutableState<String>
) {
    val point = boatWeatherPoint ?: mapPoint.value ?: return
    // Cache key uses coordinates rounded to one decimal place
    val key = "water-weather:${Math.rint(point.first * 10.0) / 10.0}:" +
        Math.rint(point.second * 10.0) / 10.0
    weather.value =
        repo.dao.cache(key)?.let { text -> runCatching { JSONObject(text) }.getOrNull() }
    delay(350)
    try {
        val response = app.api.request(
            session.owner, "weather/current?lat=${point.first}&lon=${point.second}"
        )
        // Invalid JSON throws here before assignment, so the catch branch still sees the cached
        // value.
        weather.value = JSONObject(response)
        repo.dao.put(CacheEntry(key, weather.value.toString()))
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        weatherNotice.value =
            if (weather.value != null) "Сохранённая погода" else "Погода временно недоступна"
        return
    }
    // Data flagged stale is kept but labelled; otherwise the notice is cleared.
    weatherNotice.value =
        if (weather.value?.optBoolean("stale") == true) "Последние доступные данные" else ""
}
