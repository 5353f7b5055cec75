/*
 * Draws the map screen's weather card. The card has a fixed height and dark colors, and its
 * backdrop comes from the first weather item and the map point. The text content sits inside that
 * backdrop and gets the full weather, point, trip, place and notice states.
 */
package com.dorvevex.app

import android.content.res.Configuration
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Weather card on the map screen; tapping it opens the weather sheet.
@Composable
internal fun MapWeatherCard(
  sheet: MutableState<String?>,
  weather: MutableState<JSONObject?>,
  mapPoint: MutableState<Pair<Double, Double>?>,
  waterTrip: State<WaterTrip?>,
  placeName: MutableState<String>,
  weatherNotice: MutableState<String>
) {
  // Screens 360dp wide or narrower get a slightly shorter card: 232dp instead of 238dp.
  Card(onClick = { sheet.value = "weather" },
    modifier = Modifier.fillMaxWidth().height(
      if (LocalConfiguration.current.screenWidthDp <= 360) 232.dp else 238.dp
    ),
    shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(
    Color(0xFF132B49), Color(0xFFF5F5F7))) {
    // The backdrop gets only the first object in the weather JSON's items array. It is null when
    // the weather, the array or its first element is missing.
    WeatherLandscape(weather.value?.optJSONArray("items")?.optJSONObject(0),
  mapPoint.value) {
      WeatherCardContent(weather, mapPoint, waterTrip, placeName, weatherNotice)
    }
  }
}
