/*
 * Returns one location fix to a suspending caller. It returns null when no location permission is
 * held, when no usable provider is enabled, when the provider is turned off mid-wait, or after 15
 * seconds. permitted gates locate. locate then picks a provider, registers a listener on the main
 * looper and turns its callbacks into the coroutine's result. The listener is removed on every
 * exit: on a fix, on provider disable, and on cancellation, including the timeout.
 */
package com.dorvevex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

object GpsReader {
    /**
     * True when either coarse or fine location is granted; one is enough for locate to go on, and
     * it then picks the provider by which of the two is held.
     */
    fun permitted(context: Context): Boolean = listOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    ).any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * The lint suppression rests on the permitted check at the top of locate, which returns null
     * before any location call is made.
     */
    @SuppressLint("MissingPermission")
    suspend fun locate(context: Context): Location? {
        if (!permitted(context)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is chosen only when fine permission is granted and GPS is enabled; otherwise the
        // network provider is used, e.g. fine granted but GPS switched off falls back to network.
        val provider = if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && manager.isProviderEnabled(
                LocationManager.GPS_PROVIDER
            )
        ) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        // GPS is already known enabled when chosen, so only the network fallback needs this check;
        // if it is off, the call returns null at once instead of waiting out the timeout.
        if (provider == LocationManager.NETWORK_PROVIDER && !manager.isProviderEnabled(provider)) return null
        // After 15000 ms the inner suspension is cancelled, which runs invokeOnCancellation to
        // remove the listener, and the whole call yields null.
        return withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine { continuation ->
                lateinit var listener: LocationListener
                listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Updates are requested with zero interval and zero distance, so removing
                        // the listener on the first fix is what makes this a single reading.
                        manager.removeUpdates(this)
                        // The isActive guard stops a second resume if cancellation or another
                        // callback has already completed the continuation.
                        if (continuation.isActive) continuation.resume(location)
                    }

                    @Deprecated("Android legacy callback")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                    override fun onProviderEnabled(provider: String) = Unit
                    // A provider turned off while waiting ends the wait with null instead of
                    // running on until the timeout.
                    override fun onProviderDisabled(provider: String) {
                        manager.removeUpdates(this)
                        if (continuation.isActive) continuation.resume(null)
                    }
                }
                // Registered before updates are requested, so a cancellation at any later point
                // still unregisters the listener.
                continuation.invokeOnCancellation { manager.removeUpdates(listener) }
                // Callbacks are delivered on the main looper, so the calling coroutine's thread
                // does not need a looper of its own.
                manager.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper())
            }
        }
    }
}
