package com.dorvevex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Turns the compass off if no heading arrives within eight seconds.
suspend fun checkCompassHeading(
    compassEnabled: MutableState<Boolean>,
    headingReceived: MutableState<Boolean>,
    compassNotice: MutableState<String>,
) {
    if (!compassEnabled.value) return
    // Reset first, so only a heading that arrives during the wait counts.
    headingReceived.value = false
    delay(8_000)
    // Skipped if the coroutine is cancelled during the delay.
    if (!headingReceived.value) {
        compassEnabled.value = false
        compassNotice.value =
            "Компас не передаёт данные. Попробуйте откалибровать телефон."
    }
}
