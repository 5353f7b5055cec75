/*
 * Copies the water trip payload's stored fix into current, only while this session's owner is
 * tracking and waterFixValid accepts it.
 */
package com.dorvevex.app

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

fun syncNavigationFix(
    session: Session, waterTrip: State<WaterTrip?>, trackingOwner: State<String?>,
    current: MutableState<Location?>
) {
    val payload = waterTrip.value?.let { JSONObject(it.payload) }
    // A payload without fix_lat is ignored; a missing fix_lon or accuracy reaches waterFixValid as
    // NaN, and a missing fix_at as zero.
    if (trackingOwner.value != session.owner || payload == null
        || !payload.has("fix_lat") || !waterFixValid(
            payload.optDouble("fix_lat"), payload.optDouble("fix_lon"), payload.optLong("fix_at"),
            payload.optDouble("accuracy").toFloat(), System.currentTimeMillis()
        )
    ) return
    current.value = Location("navigation").apply {
        latitude = payload.getDouble("fix_lat")
        longitude = payload.getDouble("fix_lon")
        time = payload.getLong("fix_at")
        accuracy = payload.getDouble("accuracy").toFloat()
        // A null course leaves bearing unset.
        if (!payload.isNull("course")) bearing = payload.getDouble("course").toFloat()
    }
}
