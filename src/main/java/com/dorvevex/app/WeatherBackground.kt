/*
 * Picks a weather backdrop image and matching text colours from a weather JSON object and an
 * optional latitude/longitude pair. WeatherLandscape refreshes the current time each minute,
 * decides day or night from the sunrise and sunset returned by skyAt (falling back to a "_night"
 * suffix on the weather code), and passes the code, cloud and precipitation values to
 * weatherScene. The resulting scene is crossfaded behind a tinted scrim, and the chosen palette is
 * provided to the content lambda through LocalWeatherPalette and LocalContentColor.
 */
package com.dorvevex.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import java.time.Instant
import kotlinx.coroutines.delay
import org.json.JSONObject

data class WeatherPalette(
    val text: Color,
    val muted: Color,
    val panel: Color,
)

/**
 * The default matches the night palette, so readers outside any provider get light text on dark
 * panels.
 */
val LocalWeatherPalette = staticCompositionLocalOf {
    WeatherPalette(
        text = Color(0xFFF5F5F7),
        muted = Color(0xFFB9CDE6),
        panel = Color(0xFF39516C),
    )
}

fun weatherPalette(night: Boolean) = if (night) {
    WeatherPalette(
        text = Color(0xFFF5F5F7),
        muted = Color(0xFFB9CDE6),
        panel = Color(0xFF39516C),
    )
} else {
    WeatherPalette(
        text = Color(0xFF132B49),
        muted = Color(0xFF354F66),
        panel = Color(0xFF132B49).copy(alpha = .18f),
    )
}

data class WeatherScene(val resource: Int, val dim: Boolean, val night: Boolean)

fun weatherScene(code: String?, cloud: Double?, rain: Double?, night: Boolean): WeatherScene? {
    val normalized = code.orEmpty().lowercase()
    /**
     * Keyword checks run in order, so "heavysnowandthunder" becomes thunderstorm and
     * "lightrainshowers_night" becomes rain. Numeric fields are used only when the code matches
     * nothing: precipitation 0.3 gives rain, and otherwise cloud 50 gives partly. With no usable
     * code, no rain and a missing or non-finite cloud value, the function returns null.
     */
    val tier = when {
        "thunder" in normalized -> "thunderstorm"
        "sleet" in normalized -> "sleet"
        "snow" in normalized -> "snow"
        "rain" in normalized -> "rain"
        "fog" in normalized -> "fog"
        normalized.startsWith("clearsky") -> "clear"
        normalized.startsWith("fair") || normalized.startsWith("partlycloudy") -> "partly"
        normalized.startsWith("cloudy") -> "overcast"
        (rain ?: 0.0) > 0.0 -> "rain"
        cloud?.isFinite() == true -> when {
            cloud < 20.0 -> "clear"
            cloud < 85.0 -> "partly"
            else -> "overcast"
        }
        else -> return null
    }
    /**
     * Only clear, partly and overcast have night images; every other tier uses its day image in
     * both cases.
     */
    val resource = when (tier) {
        "clear" -> if (night) R.drawable.weather_clear_night else R.drawable.weather_clear_day
        "partly" -> if (night) R.drawable.weather_partly_cloudy_night else R.drawable.weather_partly_cloudy_day
        "overcast" -> if (night) R.drawable.weather_overcast_night else R.drawable.weather_overcast_day
        "fog" -> R.drawable.weather_fog_day
        "snow" -> R.drawable.weather_snow_day
        "sleet" -> R.drawable.weather_sleet_day
        "thunderstorm" -> R.drawable.weather_thunderstorm_day
        else -> R.drawable.weather_rain_day
    }
    return WeatherScene(
        resource = resource,
        dim = night && tier !in listOf("clear", "partly", "overcast"),
        night = night,
    )
}

@Composable
fun WeatherLandscape(
    weather: JSONObject?,
    coordinates: Pair<Double, Double>?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The minute loop changes now, which is a remember key for sky, so sunrise and sunset are
    // recomputed as time passes.
    var now by remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            now = Instant.now()
            delay(60_000)
        }
    }
    val sky = remember(coordinates, now) {
        coordinates?.let { (latitude, longitude) -> skyAt(latitude, longitude, now) }
    }
    val sunrise = sky?.sunrise
    val sunset = sky?.sunset
    val solarNight = if (sunrise != null && sunset != null) {
        // It is night when now is before sunrise or at or after sunset. For example, with sunrise
        // 06:00 and sunset 18:00, 18:00 counts as night and 06:00 as day.
        !(!now.isBefore(sunrise) && now.isBefore(sunset))
    } else {
        null
    }
    // Solar times take precedence; the code suffix is consulted only when there are no coordinates
    // or skyAt yields no sunrise or sunset.
    val night = solarNight ?: weather?.optString("weather_code")?.endsWith("_night") == true
    val target = weatherScene(
        code = weather?.optString("weather_code"),
        cloud = weather?.numberOf("cloud_pct"),
        rain = weather?.numberOf("precipitation_mm"),
        night = night,
    )
    val retained = remember { mutableStateOf<WeatherScene?>(null) }
    // Keep the last known scene so the landscape stays visible when no scene can be derived.
    SideEffect { target?.let { retained.value = it } }
    val visibleScene = target ?: retained.value
    // When no scene has ever been derived, the night palette is used, matching the dark box
    // background.
    val palette = weatherPalette(visibleScene?.night ?: true)

    Box(modifier.fillMaxWidth().background(Color(0xFF132B49)), contentAlignment = Alignment.TopStart) {
        // Crossfade compares data-class equality, so it animates only when resource, dim or night
        // actually change.
        visibleScene?.let { scene ->
            Crossfade(
                targetState = scene,
                modifier = Modifier.matchParentSize(),
                animationSpec = tween(420),
                label = "Weather landscape",
            ) { value ->
                Image(
                    painter = painterResource(value.resource),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Scrim over the photo keeps text readable: dark at night, light by day.
            val scrim = if (scene.night && scene.dim) {
                Brush.verticalGradient(listOf(Color(0xFF071628).copy(alpha = .66f), Color(0xFF071628).copy(alpha = .83f)))
            } else if (scene.night) {
                Brush.verticalGradient(listOf(Color(0xFF071628).copy(alpha = .24f), Color(0xFF071628).copy(alpha = .62f)))
            } else {
                Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to Color(0xFFF5F9FC).copy(alpha = .60f),
                        .3f to Color(0xFFF5F9FC).copy(alpha = .40f),
                        .55f to Color(0xFFF5F9FC).copy(alpha = .84f),
                        1f to Color(0xFFF5F9FC).copy(alpha = .94f),
                    ),
                )
            }
            Box(Modifier.matchParentSize().background(scrim))
        }
        // The palette is provided even when no image is shown, so content always receives
        // consistent colours.
        CompositionLocalProvider(
            LocalWeatherPalette provides palette,
            LocalContentColor provides palette.text,
        ) {
            content()
        }
    }
}

/**
 * isNull is true for missing keys and JSON null, and optDouble gives NaN for non-numeric values,
 * which the finiteness check turns into null.
 */
private fun JSONObject.numberOf(key: String): Double? =
    takeUnless { isNull(key) }?.optDouble(key)?.takeIf { it.isFinite() }
