package com.dorvevex.app

import android.view.Choreographer
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

/**
 * Forwards every lifecycle event, with the shared frame flag, compass, choreographer and states,
 * to handleCompassLifecycleEvent. The flag is a Ref box, so writes through it are seen by every
 * holder.
 */
class CompassLifecycleObserver(
    private val frameActive: Ref.BooleanRef,
    private val compass: PhoneCompass,
    private val choreographer: Choreographer,
    private val frame: CompassFrameCallback,
    private val activeState: MutableState<Boolean>,
    private val readyState: MutableState<Boolean>,
    private val motion: CompassMotion
) : LifecycleEventObserver {

    override fun onStateChanged(
        owner: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        handleCompassLifecycleEvent(
            frameActive = frameActive,
            compass = compass,
            choreographer = choreographer,
            frame = frame,
            activeState = activeState,
            readyState = readyState,
            motion = motion,
            owner = owner,
            event = event
        )
    }
}
