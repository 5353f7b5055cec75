package com.dorvevex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs an account action in the screen's scope; a failure shows its text in the account message,
 * and a new action clears the previous one.
 */
internal fun accountScreenAction(scope: CoroutineScope, message: MutableState<String>, action: suspend () -> Unit) {
    message.value = ""
    scope.launch {
        try {
            action()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            message.value = errorText(error)
        }
    }
}
