/*
 * Finishes the session owner's water trip, then clears the finish flag.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState

suspend fun finishTripAndClose(app: FishingApplication, session: Session, finish: MutableState<Boolean>) {
    finishWaterTrip(app, session.owner)
    finish.value = false
}
