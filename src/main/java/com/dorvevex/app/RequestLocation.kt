/*
 * Handles a location request one of three ways: with permission it increments locationEpoch;
 * otherwise, if access.firstGeoRequest() is true, it asks for fine and coarse location; otherwise
 * it only sets a notice.
 */
package com.dorvevex.app

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

fun requestLocation(
    context: Context, access: DeviceAccess,
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationEpoch: MutableIntState, notice: MutableState<String>
) {
    if (GpsReader.permitted(context)) locationEpoch.intValue =
        locationEpoch.intValue + 1
    else if (access.firstGeoRequest()) permission.launch(arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ))
    else notice.value = "Настройте геопозицию в профиле"
}
