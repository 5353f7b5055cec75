/*
 * When the effect is disposed, clears the activity window's keep-screen-on flag. Nothing happens
 * if the activity or its window is null.
 */
package com.dorvevex.app

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class WindowFlagDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
