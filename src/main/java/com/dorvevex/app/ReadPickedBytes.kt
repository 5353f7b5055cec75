/*
 * Reads a picked document fully into memory, throwing IllegalArgumentException when the URI cannot
 * be opened or the content exceeds 1 MiB.
 */
package com.dorvevex.app

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream

suspend fun readPickedBytes(context: Context, uri: Uri): ByteArray = context.contentResolver.openInputStream(uri)?.use { input ->
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = input.read(buffer)
        if (read == -1) break
        // Checked before writing, so exactly 1,048,576 bytes pass but one byte more fails.
        require(output.size() + read <= 1_048_576) { "Файл больше 1 MiB" }
        output.write(buffer, 0, read)
    }
    output.toByteArray()
} ?: throw IllegalArgumentException("Файл недоступен")
