/*
 * Undoes a Compose DisposableEffect that drives compass frames: on dispose it detaches the
 * lifecycle observer, then passes the shared running flag, choreographer, frame callback, compass
 * and motion to stopCompassFrames.
 */
package com.dorvevex.app

import android.view.Choreographer
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref

internal class CompassFrameDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val running: Ref.BooleanRef,
    private val choreographer: Choreographer,
    private val frame: Choreographer.FrameCallback,
    private val phoneCompass: PhoneCompass,
    private val headingMotion: CompassMotion,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        stopCompassFrames(running, choreographer, frame, phoneCompass, headingMotion)
    }
}
