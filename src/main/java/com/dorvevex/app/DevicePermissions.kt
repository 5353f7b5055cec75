/*
 * Renders a device-permissions settings section with a location switch, a compass switch, a line
 * showing whether the system has granted location access, and a button to request it. Each switch
 * keeps its own Compose state, seeded once from a DeviceAccess instance and written back to it on
 * every toggle. The system grant is held in `permitted`, which is read again from
 * GpsReader.permitted after the permission dialog returns and on every resume. The request button
 * shows the system dialog only on the first request and otherwise opens the app's system settings
 * page.
 */
package com.dorvevex.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun DevicePermissions() {
    val context = LocalContext.current
    // remember keeps one DeviceAccess across recompositions, and the switch states below read it
    // only once, so later changes made elsewhere in access are not picked up while this composable
    // stays in composition.
    val access = remember { DeviceAccess(context) }
    var geo by remember { mutableStateOf(access.geoEnabled) }
    var compass by remember { mutableStateOf(access.compassEnabled) }
    var permitted by remember { mutableStateOf(GpsReader.permitted(context)) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The callback's grant map is ignored, and the grant is read again through GpsReader so
        // that the same check decides the status text as on resume.
        permitted = GpsReader.permitted(context)
    }

    // Re-read the system grant state on resume, since it may have been
    // changed outside the app.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permitted = GpsReader.permitted(context)
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle changes, stops an old observer
        // from writing to this state.
        onDispose { lifecycle.removeObserver(observer) }
    }

    SectionTitle("Разрешения устройства")

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Использовать геопозицию",
            modifier = Modifier.weight(1f),
        )
        // The local state changes first so the switch redraws, and the new value is then written
        // through to access.
        Switch(checked = geo, onCheckedChange = { geo = it; access.geoEnabled = it })
    }

    Text(
        if (permitted) "Доступ разрешён системой" else "Нет системного разрешения",
        style = MaterialTheme.typography.bodySmall,
    )
    // The button is disabled while the location switch is off. Because && short-circuits,
    // firstGeoRequest() is called only when permission is missing. For example, with no grant the
    // first press launches the dialog, and every later press opens settings.
    OutlinedButton(
        enabled = geo,
        onClick = {
            if (!permitted && access.firstGeoRequest()) {
                launcher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                )
            } else {
                // Already granted or asked before: open the app's settings page.
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}"),
                    )
                )
            }
        },
    ) { Text("Запросить доступ") }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Использовать компас",
            modifier = Modifier.weight(1f),
        )
        // This follows the same pattern as the location switch, and no system permission check is
        // tied to it.
        Switch(checked = compass, onCheckedChange = { compass = it; access.compassEnabled = it })
    }

    Text(
        "Компас включается кнопкой на карте. Android не требует системного " +
            "разрешения на этот датчик. Геопозиция запрашивается один раз; " +
            "после отказа или отзыва измените доступ в настройках приложения.",
        style = MaterialTheme.typography.bodySmall,
    )
}
