/*
 * Polls the API's "me" request every 30 seconds until cancelled, mirroring each outcome into
 * connected.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

suspend fun pollConnection(app: FishingApplication, session: Session, connected: MutableState<Boolean>) {
    while (true) {
        try {
            app.api.request(session.owner, "me")
            connected.value = true
        } catch (error: Exception) {
            // Rethrowing lets cancellation end the loop; other errors only mark it disconnected.
            if (error is CancellationException) throw error
            connected.value = false
        }
        delay(30_000)
    }
}
