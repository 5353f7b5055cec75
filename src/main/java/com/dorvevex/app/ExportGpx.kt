/*
 * Writes GPX text as UTF-8 to a user-chosen URI on the IO dispatcher, reporting failure through
 * the notice state instead of throwing.
 */
package com.dorvevex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cancellation is rethrown so the caller's coroutine still stops; any other exception, including a
 * null stream from checkNotNull, only sets the notice.
 */
suspend fun exportGpx(context: Context, uri: Uri, data: String, notice: MutableState<String>) = try {
    withContext(Dispatchers.IO) {
        val stream = checkNotNull(context.contentResolver.openOutputStream(uri)) { "Файл недоступен" }
        stream.use { it.write(data.toByteArray(Charsets.UTF_8)) }
    }
} catch (problem: Exception) { if (problem is CancellationException) throw problem; notice.value = "Не удалось сохранить GPX. Выберите файл снова." }
