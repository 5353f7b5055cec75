/*
 * Keeps the compass-driven map bearing updated on every display frame until stopped. Each frame
 * reads the map's current bearing and asks the motion object for a target bearing. The camera
 * moves only when a map exists, a target came back and the gate accepts it.
 */
package com.dorvevex.app

import android.os.SystemClock
import android.view.Choreographer
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap

class CompassFrameCallback(
    private val running: Ref.BooleanRef,
    private val compassMap: Array<MapLibreMap?>,
    private val headingMotion: CompassMotion,
    private val cameraGate: CompassCameraGate,
    private val overlayOpen: State<Boolean>,
    private val choreographer: Choreographer,
) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        // Returning here without reposting is what ends the per-frame loop.
        if (!running.element) return
        val map = compassMap[0]
        val currentBearing = map?.cameraPosition?.bearing ?: 0.0
        // The third argument is true when there is no map or the gate reports the camera
        // unavailable for the current overlay state.
        val bearing = headingMotion.frame(
            currentBearing,
            SystemClock.uptimeMillis(),
            map == null || !cameraGate.available(overlayOpen.value),
        )
        if (map != null && bearing != null && cameraGate.accept(
                overlayOpen.value,
                currentBearing,
                bearing,
            )
        ) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder(map.cameraPosition).bearing(bearing).build(),
            ))
        }
        // Reposting at the end keeps this callback running every frame, including frames where the
        // camera did not move.
        choreographer.postFrameCallback(this)
    }
}
