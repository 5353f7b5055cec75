/*
 * Chooses raster weather icons and Russian condition labels from a forecast JSON object.
 * WeatherRasterIcon reads numeric fields from the JSON and builds an asset key:
 * weatherConditionArt handles the name "condition" and weatherMetricArt handles every other name.
 * For "wind", it appends a compass suffix from weatherWindKey, then maps the finished key to a
 * drawable, using the unknown icon for any key it does not list. weatherConditionLabel turns a
 * condition key back into display text.
 */
package com.dorvevex.app

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.floor
import org.json.JSONObject

/**
 * Keywords in the code are checked in order, so "thunder" wins over "rain" and "sleet" wins over
 * "snow". Precipitation and cloud cover are consulted only when the code matches nothing. For
 * example, a null code with precipitation 0.2 gives "rain-day", and cloud 50 at night gives
 * "partly-cloudy-night". With no usable input it returns "unknown" with no suffix.
 */
fun weatherConditionArt(cloud: Double?, precipitation: Double?, weatherCode: String?, isNight: Boolean): String {
    val code = weatherCode.orEmpty().lowercase(Locale.ROOT)
    val base = when {
        code.contains("thunder") -> "thunderstorm"
        code.contains("sleet") -> "sleet"
        code.contains("snow") -> "snow"
        code.contains("rain") -> "rain"
        code.contains("fog") -> "fog"
        code.startsWith("clearsky") -> "clear"
        code.startsWith("fair") || code.startsWith("partlycloudy") -> "partly-cloudy"
        code.startsWith("cloudy") -> "overcast"
        precipitation != null && precipitation > 0 -> "rain"
        cloud != null && cloud.isFinite() -> when {
            cloud < 20 -> "clear"
            cloud < 85 -> "partly-cloudy"
            else -> "overcast"
        }
        else -> return "unknown"
    }
    // Only the three sky states get a night variant, so rain, snow, sleet, fog and thunderstorm
    // always end in "-day", matching the drawable table.
    val suffix = if (isNight && base in listOf("clear", "partly-cloudy", "overcast")) "night" else "day"
    return "$base-$suffix"
}

/**
 * Names other than cloud, wind and rain come back unchanged, so keys such as "humidity" or
 * "sunset" reach the drawable table directly.
 */
fun weatherMetricArt(name: String, cloud: Double?, precipitation: Double?, windSpeed: Double?, weatherCode: String?, isNight: Boolean): String = when (name) {
    "cloud" -> {
        // A missing or non-finite cloud value shows as overcast. The thresholds match
        // weatherConditionArt: 19.9 gives clear, 20 gives partly cloudy and 85 gives overcast.
        val base = if (cloud == null || !cloud.isFinite()) "overcast" else when {
            cloud < 20 -> "clear"
            cloud < 85 -> "partly-cloudy"
            else -> "overcast"
        }
        val suffix = if (isNight) "night" else "day"
        "$base-$suffix"
    }
    "wind" -> when {
        // A missing speed falls back to the moderate icon. For example, 0.5 gives calm, 7.9 gives
        // moderate and 8.0 gives strong.
        windSpeed == null || !windSpeed.isFinite() -> "wind-moderate"
        windSpeed < 1.0 -> "wind-calm"
        windSpeed < 8.0 -> "wind-moderate"
        else -> "wind-strong"
    }
    "rain" -> {
        // Unknown precipitation shows the rain icon, and zero or negative amounts show "dry". A
        // positive amount takes its type from the weather code and always uses the day variant.
        if (precipitation == null || !precipitation.isFinite()) {
            "rain-day"
        } else if (precipitation <= 0) {
            "dry"
        } else {
            val code = weatherCode.orEmpty().lowercase(Locale.ROOT)
            val base = when {
                code.contains("thunder") -> "thunderstorm"
                code.contains("sleet") -> "sleet"
                code.contains("snow") -> "snow"
                else -> "rain"
            }
            "$base-day"
        }
    }
    else -> name
}

fun weatherWindKey(direction: String?, degrees: Double?): String {
    // Bearing is rounded to the nearest of eight 45° compass sectors
    val raw = direction ?: when {
        // A direction string, when present, wins over degrees. For example, 350° gives floor(7.78
        // + 0.5) = 8, and floorMod 8 gives 0, which is "С". For -30°, floor(-0.67 + 0.5) = -1, and
        // floorMod gives 7, which is "СЗ".
        degrees == null || !degrees.isFinite() -> null
        else -> listOf("С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ")[
            Math.floorMod(floor(degrees / 45.0 + 0.5).toInt(), listOf("С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ").size)
        ]
    }
    // A direction string outside the eight Cyrillic labels, or absent degrees, yields "unknown".
    return mapOf("С" to "n", "СВ" to "ne", "В" to "e", "ЮВ" to "se", "Ю" to "s", "ЮЗ" to "sw", "З" to "w", "СЗ" to "nw")[raw] ?: "unknown"
}

@Composable
fun WeatherRasterIcon(
    name: String,
    weather: JSONObject? = null,
    isNight: Boolean = false,
    size: Dp = 28.dp,
    windDirection: String? = null,
) {
    // org.json optDouble returns NaN for missing or unparsable values, so takeIf turns those into
    // null, the same as a JSON null or a missing weather object.
    fun num(key: String): Double? = if (weather == null || weather.isNull(key)) null else weather.optDouble(key).takeIf { it.isFinite() }
    var asset = if (name == "condition") {
        // optString returns an empty string for a missing key, so the condition then falls through
        // to the cloud and precipitation checks.
        weatherConditionArt(num("cloud_pct"), num("precipitation_mm"), weather?.optString("weather_code"), isNight)
    } else {
        weatherMetricArt(name, num("cloud_pct"), num("precipitation_mm"), num("wind_speed_mps"), weather?.optString("weather_code"), isNight)
    }
    // Only wind gets a direction, giving keys like "wind-strong-ne" or "wind-moderate-unknown".
    if (name == "wind") {
        val direction = weatherWindKey(windDirection, num("wind_direction_deg"))
        asset = "$asset-$direction"
    }
    // Keys not listed here, including "unknown" and any pass-through metric name without a
    // drawable, use the generic unknown icon.
    @DrawableRes val resId = when (asset) {
        "clear-day" -> R.drawable.weather_icon_clear_day
        "partly-cloudy-day" -> R.drawable.weather_icon_partly_cloudy_day
        "overcast-day" -> R.drawable.weather_icon_overcast_day
        "rain-day" -> R.drawable.weather_icon_rain_day
        "thunderstorm-day" -> R.drawable.weather_icon_thunderstorm_day
        "snow-day" -> R.drawable.weather_icon_snow_day
        "sleet-day" -> R.drawable.weather_icon_sleet_day
        "fog-day" -> R.drawable.weather_icon_fog_day
        "clear-night" -> R.drawable.weather_icon_clear_night
        "partly-cloudy-night" -> R.drawable.weather_icon_partly_cloudy_night
        "overcast-night" -> R.drawable.weather_icon_overcast_night
        "moon" -> R.drawable.weather_icon_moon
        "sunrise" -> R.drawable.weather_icon_sunrise
        "sunset" -> R.drawable.weather_icon_sunset
        "humidity" -> R.drawable.weather_icon_humidity
        "pressure" -> R.drawable.weather_icon_pressure
        "thermometer" -> R.drawable.weather_icon_thermometer
        "wind-calm" -> R.drawable.weather_icon_wind_calm
        "wind-moderate" -> R.drawable.weather_icon_wind_moderate
        "wind-strong" -> R.drawable.weather_icon_wind_strong
        "dry" -> R.drawable.weather_icon_dry
        "wind-calm-n" -> R.drawable.wind_calm_n
        "wind-calm-ne" -> R.drawable.wind_calm_ne
        "wind-calm-e" -> R.drawable.wind_calm_e
        "wind-calm-se" -> R.drawable.wind_calm_se
        "wind-calm-s" -> R.drawable.wind_calm_s
        "wind-calm-sw" -> R.drawable.wind_calm_sw
        "wind-calm-w" -> R.drawable.wind_calm_w
        "wind-calm-nw" -> R.drawable.wind_calm_nw
        "wind-calm-unknown" -> R.drawable.wind_calm_unknown
        "wind-moderate-n" -> R.drawable.wind_moderate_n
        "wind-moderate-ne" -> R.drawable.wind_moderate_ne
        "wind-moderate-e" -> R.drawable.wind_moderate_e
        "wind-moderate-se" -> R.drawable.wind_moderate_se
        "wind-moderate-s" -> R.drawable.wind_moderate_s
        "wind-moderate-sw" -> R.drawable.wind_moderate_sw
        "wind-moderate-w" -> R.drawable.wind_moderate_w
        "wind-moderate-nw" -> R.drawable.wind_moderate_nw
        "wind-moderate-unknown" -> R.drawable.wind_moderate_unknown
        "wind-strong-n" -> R.drawable.wind_strong_n
        "wind-strong-ne" -> R.drawable.wind_strong_ne
        "wind-strong-e" -> R.drawable.wind_strong_e
        "wind-strong-se" -> R.drawable.wind_strong_se
        "wind-strong-s" -> R.drawable.wind_strong_s
        "wind-strong-sw" -> R.drawable.wind_strong_sw
        "wind-strong-w" -> R.drawable.wind_strong_w
        "wind-strong-nw" -> R.drawable.wind_strong_nw
        "wind-strong-unknown" -> R.drawable.wind_strong_unknown
        else -> R.drawable.weather_icon_unknown
    }
    // A null content description leaves the icon without accessibility text.
    Image(painter = painterResource(resId), contentDescription = null, modifier = Modifier.size(size))
}

/**
 * Both suffixes are stripped, so day and night keys share a label. Any other key, including
 * "unknown", gets the unavailable-weather text.
 */
fun weatherConditionLabel(asset: String): String = when (asset.removeSuffix("-day").removeSuffix("-night")) {
    "clear" -> "Ясно"
    "partly-cloudy" -> "Переменная облачность"
    "overcast" -> "Пасмурно"
    "rain" -> "Дождь"
    "thunderstorm" -> "Гроза"
    "snow" -> "Снег"
    "sleet" -> "Дождь со снегом"
    "fog" -> "Туман"
    else -> "Погода пока недоступна"
}
