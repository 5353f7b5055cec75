package com.dorvevex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.Choreographer
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposeScopeImplKt
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapView

// Helpers that wire the map to device location, compass and lifecycle events, plus the
// small state getters and setters used by the map screen.
fun mapScreenLambda153Lambda152Stop147(ref: Ref.BooleanRef, manager: LocationManager, listener: MapScreenListener, filter: WaterGpsFilter) {

    // Clearing the flag and resetting the filter keeps a later restart from using an old
    // registration or stale fixes.
    if (ref.element) manager.removeUpdates(listener)

    ref.element = false

    filter.reset()

}

private fun mapScreenLambda153Lambda152Refresh(access: DeviceAccess, session: Session, context: Context, lifecycle: Lifecycle, manager: LocationManager, listener: MapScreenListener, ref: Ref.BooleanRef, filter: WaterGpsFilter, geoState: MutableState<Boolean>, ownerState: State<String>, locationState: MutableState<Location>, messageState: MutableState<String>) {

    // Stopping first keeps the listener registered at most once, so repeated refreshes never stack
    // update requests.
    mapScreenLambda153Lambda152Stop147(ref, manager, listener, filter)

    // With geolocation off in the profile, the on-screen toggle is forced off as well.
    if (!access.geoEnabled) mapScreenLambda78(geoState, false)

    // Updates are requested only if the stored owner differs from the session owner, geolocation
    // is allowed, permission is held and the screen is resumed. Otherwise the listener stays
    // stopped after the call above.
    if ((mapScreenLambda83(ownerState) != session.owner && access.geoEnabled) && GpsReader.permitted(context) && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {

        // Seeds the filter with the last known fix, because the reset during stop cleared it.
        mapScreenLambda74(locationState)?.let { location ->
            filter.location(location)
        }

        // Prefer GPS when fine location is granted and enabled, otherwise fall back to the network provider.
        val provider = if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER else return

        try {

            // Asks for a fix about once per second with no minimum distance, delivered on the main
            // thread.
            manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())

            // Set only after registration succeeds, so a later stop calls removeUpdates only for a
            // live registration.
            ref.element = true

        } catch (security: SecurityException) {

            // Permission can be revoked between the check and the request; geolocation is switched
            // off and the user is pointed to settings.
            mapScreenLambda78(geoState, false)

            mapScreenLambda72(messageState, "Разрешите геопозицию в настройках устройства")

        }

    }

}

private fun mapScreenLambda162Lambda161(lifecycle: Lifecycle, view: MapView, message: MutableState<String>, scope: DisposableEffectScope): DisposableEffectResult {

    val observer = LifecycleEventObserver { _, event ->

        when (event) {

            Lifecycle.Event.ON_START -> view.onStart()

            Lifecycle.Event.ON_RESUME -> view.onResume()

            Lifecycle.Event.ON_PAUSE -> view.onPause()

            Lifecycle.Event.ON_STOP -> view.onStop()

            else -> Unit

        }

    }

    lifecycle.addObserver(observer)

    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStart()

    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onResume()

    val style = MapView.OnDidFailLoadingMapListener { mapScreenLambda72(message, "Карта местности временно недоступна. Журнал и личные точки сохранены.") }

    view.addOnDidFailLoadingMapListener(style)

    // Both the observer and the load-failure listener are removed, so a disposed map receives no
    // lifecycle calls or messages.
    return scope.onDispose {

        lifecycle.removeObserver(observer)

        view.removeOnDidFailLoadingMapListener(style)

    }

}

fun mapScreenLambda164(state: MutableState<Boolean>): Boolean = state.value

fun mapScreenLambda165(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun mapScreenLambda204Lambda195Lambda181Lambda180Lambda179(gate: CompassCameraGate, onToggle: (Boolean) -> Unit, checked: Boolean): Unit {

    // The camera gate is paused before the toggle callback runs.
    gate.pause()

    onToggle(!checked)

    return Unit

}

private fun mapScreenLambda204Lambda195Lambda184Lambda183(access: DeviceAccess, gate: CompassCameraGate, view: MapView, message: MutableState<String>, compassOn: MutableState<Boolean>): Unit {

    // When the compass is disabled in the profile, only a message is shown and neither the gate
    // nor the compass state changes.
    if (!access.compassEnabled) {

        mapScreenLambda55(message, "Включите компас в профиле")

        return Unit

    }

    gate.resume()

    mapScreenLambda52(compassOn, !(mapScreenLambda51(compassOn)))

    mapScreenLambda55(message, if (mapScreenLambda51(compassOn)) "Компас телефона включён" else "Север сверху")

    // When the compass is turned off, only the bearing is reset to 0, so north is up. Target, zoom
    // and tilt are copied from the current camera.
    if (!mapScreenLambda51(compassOn)) view.getMapAsync { it.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(it.cameraPosition).bearing(0.0).build())) }

    return Unit

}

private fun mapScreenLambda204Lambda198Lambda197(view: MapView, scope: CoroutineScope, repository: JournalRepository, onPoint: (Double, Double) -> Unit, onDone: () -> Unit): Unit {

    // Saves the point at the camera centre. Without a camera target nothing is saved and neither
    // callback runs.
    view.getMapAsync { map ->

        val position = map.cameraPosition.target ?: return@getMapAsync

        // onPoint and onDone run only after saveLocal returns inside the same coroutine.
        scope.launch { repository.saveLocal(position.latitude, position.longitude, "запись журнала из центра карты", "\uD83D\uDCD2 Пруд"); onPoint(position.latitude, position.longitude); onDone() }

    }

    return Unit

}

fun mapScreenLambda15(state: State<WaterTrip>): WaterTrip = state.value

fun mapScreenLambda16(state: State<String>): String = state.value

fun mapScreenLambda17(state: State<String>): String = state.value

fun mapScreenLambda19(state: State<List<WaterSample>>): List<WaterSample> = state.value

fun mapScreenLambda20(state: State<List<CacheEntry>>): List<CacheEntry> = state.value

fun mapScreenLambda32(state: MutableState<String>, value: String) { state.value = value }

fun mapScreenLambda55(state: MutableState<String>, value: String) { state.value = value }

fun mapScreenLambda72(state: MutableState<String>, value: String) { state.value = value }

fun mapScreenLambda75(state: MutableState<Location?>, location: Location?) { state.value = location }

fun mapScreenLambda81(state: MutableIntState, value: Int) { state.intValue = value }

fun mapScreenLambda83(state: State<String>): String = state.value

fun mapScreenLambda90(state: MutableState<JSONObject?>, json: JSONObject?) { state.value = json }

fun mapScreenLambda93(state: MutableState<String>, value: String) { state.value = value }

fun mapScreenLambda96(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }

fun mapScreenLambda99(state: MutableState<Pair<Double, Double>?>, pair: Pair<Double, Double>?) { state.value = pair }

fun mapScreenLambda102(state: MutableState<List<Settlement>>, list: List<Settlement>) { state.value = list }

fun mapScreenLambda106(state: MutableState<String>, value: String) { state.value = value }

fun mapScreenLambda108(state: State<String>): String = state.value

private fun mapScreenLambda109(state: State<String>): String = state.value

private fun mapScreenLambda110(state: State<String>): String = state.value

fun mapScreenLambda116(state: MutableState<Instant?>, instant: Instant?) { state.value = instant }

private fun mapScreenLambda129(state: State<String>): String = state.value

private fun mapScreenLambda130(state: State<String>): String = state.value

fun mapScreenLambda134(state: MutableState<String>, value: String) { state.value = value }

fun mapScreenLambda143(state: MutableState<String>, value: String) { state.value = value }

fun compassFrameCallback(ref: Ref.BooleanRef, compass: PhoneCompass, choreographer: Choreographer, frame: MapScreenFrame, state: MutableState<*>, state1: MutableState<*>, motion: CompassMotion, owner: LifecycleOwner, event: Lifecycle.Event) = mapScreenLambda65Lambda64Lambda62(ref, compass, choreographer, frame, state, state1, motion, owner, event)

private fun mapScreenLambda213(application: FishingApplication, session: Session, list: List<JSONObject>, repository: JournalRepository, s: String, z: Boolean, function: () -> Unit, z1: Boolean, d: Double?, d1: Double?, function1: (Double, Double) -> Unit, function2: () -> Unit, z2: Boolean, function3: (Boolean) -> Unit, function4: () -> Unit, changed: Int, changed1: Int, defaults: Int, composer: Composer, ignored: Int): Unit {

    // Re-invokes MapScreen with the same arguments when its scope recomposes. The low bit set on
    // changed marks the call as forced.
    MapScreen(application, session, list, repository, s, z, function, z1, d, d1, function1, function2, z2, function3, function4, composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1), RecomposeScopeImplKt.updateChangedFlags(changed1), defaults)

    return Unit

}
