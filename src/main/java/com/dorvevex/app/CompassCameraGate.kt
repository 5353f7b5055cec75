/*
 * Decides whether a new compass heading may move the camera. It blocks while an overlay is open,
 * during a gesture, and until clock() reaches 1,200 past the last pause. endGesture does not clear
 * that delay.
 */
package com.dorvevex.app

import kotlin.math.abs

class CompassCameraGate(private val clock: () -> Long) {
    private var busyUntil = 0L
    private var gestureMoving = false

    fun pause() { busyUntil = clock() + 1_200 }
    fun resume() { busyUntil = 0L }
    fun beginGesture() { gestureMoving = true; pause() }
    fun endGesture() { gestureMoving = false }
    fun available(overlayOpen: Boolean) =
        !overlayOpen && !gestureMoving && clock() >= busyUntil
    /**
     * The change is measured around the circle: 359.995 to 0.005 gives (0.01 + 540) % 360 − 180 =
     * 0.01, which passes.
     */
    fun accept(overlayOpen: Boolean, previous: Double, next: Double) =
        available(overlayOpen) && previous.isFinite() && next.isFinite() &&
            abs((next - previous + 540) % 360 - 180) >= 0.01
}
