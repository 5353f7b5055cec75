/*
 * Compose building blocks for the app's weather screens: a header with a live online status,
 * compact weather facts, a labelled switch row, and a bottom sheet with current conditions and an
 * hourly forecast. The header runs its own polling coroutine for as long as it is composed. The
 * sheet reads current conditions from the weather JSON its caller passes in, and fetches the
 * hourly forecast itself through app.api for the chosen point. The two private JSONObject
 * extensions format optional numeric fields, so any absent value shows as a dash.
 */
package com.dorvevex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Shows the brand logo and an Онлайн/Офлайн label. The status counts as online only when the
 * active network reports a validated capability and probeOnline also succeeds.
 */
@Composable
fun VodoHeader() {
    val context = LocalContext.current
    // The manager is remembered per context, so the service is not looked up again on every
    // recomposition.
    val manager = remember(context) { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    // One client is kept for the header's lifetime: calls give up after 5 seconds, and redirects
    // are returned instead of followed.
    val client = remember { OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).followRedirects(false).build() }
    // Re-checks connectivity every 15 seconds while the header is shown.
    val online by produceState(initialValue = false, manager) {
        // The loop stops only when produceState cancels its coroutine as the header leaves
        // composition. Until the first pass finishes, the status stays at its initial false and
        // reads Офлайн.
        while (true) {
            val network = manager.activeNetwork
            val capabilities = manager.getNetworkCapabilities(network)
            // Because && short-circuits, the network probe runs only when the system already
            // reports a validated network. It runs on the IO dispatcher so the blocking call stays
            // off the main thread.
            value = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true &&
                withContext(Dispatchers.IO) { probeOnline(client) }
            delay(15_000)
        }
    }
    val dark = LocalVodoDark.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Image(
            painter = painterResource(R.drawable.brand_logo),
            contentDescription = "Код Водоёма / VodoCode",
            modifier = Modifier.weight(1f).widthIn(max = 280.dp).height(57.dp),
        )
        // The text and its colour both switch on online, and the colour is taken from the dark or
        // light palette to match LocalVodoDark.
        Text(
            if (online) "Онлайн" else "Офлайн",
            color = if (online) {
                if (dark) DarkPalette.success else LightPalette.success
            } else {
                if (dark) DarkPalette.offline else LightPalette.offline
            },
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}

/**
 * Stacks a label, an icon and a value. The whole column is exposed to accessibility services as
 * one combined description.
 */
@Composable
fun VodoWeatherFact(
    label: String,
    value: String,
    icon: String,
    modifier: Modifier = Modifier,
    weather: JSONObject? = null,
    night: Boolean = false,
    desc: String? = null,
    compact: Boolean = false,
) {
    // Screens 360dp wide or narrower get smaller text and icons. The compact flag overrides this
    // wherever both apply.
    val compactText = LocalConfiguration.current.screenWidthDp <= 360
    Column(
        modifier.clearAndSetSemantics {
            contentDescription = buildString {
                append("$label: $value")
                if (desc != null) append(", направление ветра: $desc")
            }
        },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (compact) 0.dp else 2.dp),
    ) {
        // Only the visible label shortens "Осадки за час" to "Осадки"; the spoken description
        // keeps the full label.
        Text(
            if (label == "Осадки за час") "Осадки" else label,
            color = LocalWeatherPalette.current.muted,
            fontSize = if (compactText || compact) 11.sp else 12.sp,
            lineHeight = 14.sp,
            maxLines = 1,
        )
        // The icon is 24dp when compact, otherwise 30dp on narrow screens and 32dp elsewhere.
        WeatherRasterIcon(
            icon,
            weather,
            night,
            if (compact) 24.dp else if (compactText) 30.dp else 32.dp,
            desc,
        )
        Text(
            value,
            color = LocalWeatherPalette.current.text,
            fontSize = if (compactText || compact) 13.sp else 14.sp,
            lineHeight = if (compact) 16.sp else 18.sp,
            maxLines = 1,
        )
    }
}

/**
 * Holds no state of its own: choose receives the switch's new value, and the caller must pass it
 * back as checked for the switch to move.
 */
@Composable
fun VodoLayerToggle(label: String, checked: Boolean, choose: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = choose)
    }
}

/**
 * Bottom sheet for one map point. Current conditions come from the weather argument, while the
 * hourly forecast is requested when the sheet opens and again whenever point changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VodoWeatherSheet(app: FishingApplication, session: Session, point: Pair<Double, Double>?, weather: JSONObject?, close: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    var showProvider by remember { mutableStateOf(false) }
    // This state and the two below are keyed by point, so a new point clears the old forecast and
    // any error. Loading starts true only when there is a point to fetch for.
    var forecast by remember(point) { mutableStateOf<JSONObject?>(null) }
    var loading by remember(point) { mutableStateOf(point != null) }
    var error by remember(point) { mutableStateOf("") }
    // When point changes, the previous request is cancelled and a new one starts. With a null
    // point nothing is requested, and finally still clears loading.
    LaunchedEffect(point) {
        try { if (point != null) forecast = JSONObject(app.api.request(session.owner, "weather/forecast?lat=${point.first}&lon=${point.second}")) }
        catch (e: Exception) { if (e is CancellationException) throw e; error = "Почасовой прогноз недоступен. Проверьте подключение." }
        finally { loading = false }
    }
    ModalBottomSheet(onDismissRequest = close, containerColor = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Current conditions are the first element of the weather "items" array. This is null
            // when weather is missing or the array is empty, and the fields then show "—".
            val current = weather?.optJSONArray("items")?.optJSONObject(0)
            Text("Погода", style = MaterialTheme.typography.headlineSmall)
            Text("Выбранное место · центр карты", style = MaterialTheme.typography.bodySmall)
            WeatherLandscape(current, point, Modifier.clip(MaterialTheme.shapes.large)) {
                Text(current?.optString("weather_code").orEmpty(), color = LocalWeatherPalette.current.text)
            }
            // Values are truncated, not rounded: a wind_speed_mps of 4.7 is shown as "4 м/с".
            Text("Ветер ${current.intValue("wind_speed_mps", " м/с")} · Влажность ${current.intValue("humidity_pct", "%")}")
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                VodoWeatherDetail("Облачность", current.intValue("cloud_pct", "%"), "cloud", Modifier.weight(1f), current)
                VodoWeatherDetail(
                    "Осадки за час",
                    if (current != null && !current.isNull("precipitation_mm")) "${current.optDouble("precipitation_mm")} мм" else "—",
                    "rain",
                    Modifier.weight(1f),
                    current,
                )
            }
            Text("Почасовой прогноз", style = MaterialTheme.typography.titleMedium)
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            val items = forecast?.optJSONArray("items")
            // Forecast times are shown in the device's time zone.
            val timeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // When items is null the loop count is 0, so the !! below is reached only with a
                // non-null array.
                for (i in 0 until (items?.length() ?: 0)) {
                    val item = items!!.getJSONObject(i)
                    VodoCard {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                            Text(timeFormatter.format(Instant.parse(item.getString("valid_at"))), style = MaterialTheme.typography.labelMedium)
                            // The night variant of the icon is used when weather_code ends with
                            // "_night".
                            WeatherRasterIcon(item.optString("icon"), item, item.optString("weather_code").endsWith("_night"), 30.dp)
                            val temperature = item.optJSONObject("temperature_c")
                            // Both bounds are truncated toward zero: a min of -2.8 and a max of
                            // 5.6 are shown as "-2…5°".
                            Text(temperature?.let { "${it.optDouble("min").toInt()}…${it.optDouble("max").toInt()}°" } ?: "—", style = MaterialTheme.typography.titleMedium)
                            Text(item.precipitationChance()?.let { "$it%" } ?: "—", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            // Each tap shows or hides the source and licence section below.
            TextButton(onClick = { showProvider = !showProvider }) { Text("Источник погоды") }
            if (showProvider) {
                // MET Norway is recognised either by the provider id or by an attribution text
                // starting with "MET Norway".
                val norway = weather?.optString("provider") == "met-norway" ||
                    weather?.optString("attribution")?.startsWith("MET Norway") == true
                if (norway) {
                    TextButton(onClick = { uriHandler.openUri("https://www.met.no/") }) { Text("MET Norway") }
                    Text("Данные округлены", style = MaterialTheme.typography.bodySmall)
                } else {
                    // A blank or missing attribution falls back to a placeholder. Below it, an
                    // observed_at that cannot be parsed is shown as "—" instead of failing the
                    // sheet.
                    Text(weather?.optString("attribution").takeUnless { it.isNullOrBlank() } ?: "Источник погоды пока недоступен", style = MaterialTheme.typography.bodySmall)
                }
                (current?.optString("observed_at") ?: "").takeIf { it.isNotBlank() }?.let { observed ->
                    "Прогноз на " + runCatching { DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(observed)) }.getOrElse { "—" }
                }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // The GeoNames and CC BY 4.0 links appear whenever the section is open, whatever
                // the weather provider.
                TextButton(onClick = { uriHandler.openUri("https://www.geonames.org/") }) { Text("Gazetteer data GeoNames") }
                TextButton(onClick = { uriHandler.openUri("https://creativecommons.org/licenses/by/4.0/") }) { Text("CC BY 4.0") }
            }
        }
    }
}

/**
 * org.json's isNull is true for both a missing key and an explicit null, and either case gives
 * "—". For example, humidity_pct 81.9 becomes "81%".
 */
private fun JSONObject?.intValue(field: String, suffix: String) =
    if (this == null || isNull(field)) "—" else "${optDouble(field).toInt()}$suffix"

/**
 * Returns null for a missing or null field, which the caller turns into "—". Otherwise the value
 * is truncated, so 35.9 becomes 35.
 */
private fun JSONObject?.precipitationChance(): Int? =
    if (this == null || isNull("precipitation_probability_pct")) null else optDouble("precipitation_probability_pct").toInt()

/**
 * Card with an icon on the left and a label over a value. The icon uses its night form when the
 * weather_code of the given JSON ends with "_night".
 */
@Composable
private fun VodoWeatherDetail(label: String, value: String, icon: String, modifier: Modifier = Modifier, weather: JSONObject? = null) {
    Surface(modifier, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainer) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val night = weather?.optString("weather_code")?.endsWith("_night") == true
            WeatherRasterIcon(icon, weather, night)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Text(value, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
