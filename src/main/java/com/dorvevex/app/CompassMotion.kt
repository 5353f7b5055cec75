/*
 * Eases a displayed heading toward the latest sensor heading. update stores the target, normalised
 * into 0 until 360. frame is called with the angle now shown and returns the next angle, or null
 * when nothing should move: blocked, under 16 since the last frame, no target, a target older than
 * 1,500, or within 0.2 degrees.
 */
package com.dorvevex.app

import kotlin.math.abs
import kotlin.math.exp

class CompassMotion {
    private var target: Double? = null
    private var receivedAt = 0L
    private var frameAt: Long? = null

    fun clear() { target = null; frameAt = null }

    fun update(heading: Double, now: Long) {
        if (heading.isFinite()) {
            target = normalize(heading)
            receivedAt = now
        }
    }

    fun frame(current: Double, now: Long, blocked: Boolean = false): Double? {
        // With no prior frame, the previous frame is taken as 16 earlier, so the first call after
        // clear can move at once.
        val elapsed = (now - (frameAt ?: now - 16)).coerceAtLeast(0)
        if (blocked) {
            frameAt = now
            return null
        }
        if (elapsed < 16) return null
        frameAt = now
        val goal = target ?: return null
        if (!current.isFinite() || now - receivedAt > 1_500) return null

        // Picks the shorter turn. Goal 10 with current 350 gives normalize(−160) − 180 = 20, so it
        // turns +20 through north.
        val delta = normalize(goal - current + 180) - 180
        if (abs(delta) < 0.2) return null
        val milliseconds = elapsed.coerceAtMost(32).toDouble()
        val maxStep = 360 * milliseconds / 1_000
        // Exponential easing with time constant 120, capped at 360 per 1,000. At 16 the factor is
        // about 0.125, so a delta of 20 moves about 2.5, under the 5.76 cap.
        val applied = (delta * (1 - exp(-milliseconds / 120)))
            .coerceIn(-maxStep, maxStep)
        return normalize(current + applied)
    }

    private fun normalize(angle: Double) = ((angle % 360) + 360) % 360
}
