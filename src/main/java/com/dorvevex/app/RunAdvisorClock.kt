/*
 * Keeps advisorClock near the current time, recomputing the plan's current run each pass and
 * sleeping until that run expires, at most 30 seconds.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

internal suspend fun runAdvisorClock(
    advisorClock: MutableState<Instant>,
    advisorPlan: State<String?>,
) {
    while (true) {
        advisorClock.value = Instant.now()
        val run = currentAdvisorMapRun(advisorPlan.value, advisorClock.value)
        val end = run?.optString("expires_at")?.takeIf { it.isNotEmpty() }
        // Example: an expiry 5 s ahead gives 5000 ms; one already passed gives a negative value,
        // coerced to 1 ms; an unparseable one falls back to 30000.
        val endMs = end?.let {
            runCatching {
                Duration.between(
                    advisorClock.value,
                    Instant.parse(it),
                ).toMillis()
            }.getOrNull()
        }
        // Wake up when the current run expires, but at least every 30 seconds.
        delay((endMs ?: 30000L).coerceIn(1L, 30000L))
    }
}
