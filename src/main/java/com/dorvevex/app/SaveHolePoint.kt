/*
 * Saves a marked point as a waypoint for the session's device. It then schedules work for the
 * session owner and resets the hole form. Failures go to the notice, and the saving flag is
 * cleared in every case.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.util.concurrent.CancellationException

suspend fun saveHolePoint(
    repository: JournalRepository,
    session: Session,
    point: Pair<Double, Double>,
    app: FishingApplication,
    haptic: HapticFeedback,
    kind: MutableState<Int>,
    holeName: MutableState<String>,
    showPoints: MutableState<Boolean>,
    showHole: MutableState<Boolean>,
    notice: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        val device = session.device
        // Kind 0 is a plain hole; other kinds prefix the name with their label.
        val name = if (kind.value == 0) holeName.value.trim()
            else "${pointKinds[kind.value]}: ${holeName.value.trim()}"
        repository.saveWaypoint(device, name, point.first, point.second)
        // This scheduling and the form reset below happen only when the save returns without
        // throwing.
        app.schedule(session.owner)
        showPoints.value = true
        holeName.value = ""
        showHole.value = false
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    } catch (error: Exception) {
        // Cancellation is rethrown so it ends the coroutine instead of showing up as an error
        // notice.
        if (error is CancellationException) throw error
        notice.value = errorText(error)
    } finally {
        // The finally block also runs on cancellation, so the saving flag never stays set.
        saving.value = false
    }
}
